/*
 * Stand-in for com.valronor.rt.fca.gh.ingestion.model.Publication of the maker's grant ingestion model,
 * which no registry serves: a publication output record as vtool binds and validates it. Properties other
 * than the id are not modelled.
 */
package com.valronor.rt.fca.gh.ingestion.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.validation.constraints.NotBlank;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Publication {

  @NotBlank
  private String publicationOutputId;

  public String getPublicationOutputId() {
    return publicationOutputId;
  }
}
