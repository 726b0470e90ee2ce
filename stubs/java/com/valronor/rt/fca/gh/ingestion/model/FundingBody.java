/*
 * Stand-in for com.valronor.rt.fca.gh.ingestion.model.FundingBody of the maker's grant ingestion model,
 * which no registry serves: a funding body record as vtool binds and validates it. Properties other
 * than the id are not modelled.
 */
package com.valronor.rt.fca.gh.ingestion.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.validation.constraints.NotBlank;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FundingBody {

  @NotBlank
  private String fundingBodyId;

  public String getFundingBodyId() {
    return fundingBodyId;
  }
}
