package com.valronor.vtool.resources;

import org.json.JSONObject;

/**
 * This enum represents the possible grant id types that can be found in funding metadata.
 * <p>
 * The possible values were have seen in metadata are the below.
 * Opportunity grantOpportunityId
 * FundingBody 	fundingBodyId
 * Publisher 	publicationOutputId
 * Award		grantAwardId
 */

public enum GrantIdType 
{
	Opportunity("grantOpportunityId"), //!< Enum Opportunity.
	FundingBody("fundingBodyId"), //!< Enum FundingBody.
	Publisher("publicationOutputId"), //!< Enum Publisher.
	Award("grantAwardId"); //!< Enum Award.
			

	/** string field contains the value as written in metadata */
	private String fieldName; //!< field name of grant id

	/**
	 * Constructor.
	 * @param fieldName, actual string value. 
	 */
	GrantIdType(final String fieldName){ 
		this.fieldName = fieldName;	
	}

	/**
	 * Get field name
	 * @return the field name
	 */
	public final String getFieldName() { return this.fieldName; }
	
	/**
	 * Search the JSON for what field names are present.
	 * @param grantInfo, JSON from grantInfo field of JSON.
	 * @return first field name found or null. 
	 */
	public static GrantIdType findPresentKey(JSONObject grantInfo) {		
		for (GrantIdType idType : GrantIdType.values()) {				
			if (grantInfo.keySet().contains(idType.fieldName)) {
				return idType;
			}
		}
		return null;
	}
}
