package com.valronor.vtool.resources;

/** Enums for quarter grant and their start/end months */
public enum Quarter{
	
	Q1("31","01","03"), //!< Enum Q1_Grant.
	Q2("32","04","06"), //!< Enum Q2_Grant.
	Q3("33","07","09"), //!< Enum Q3_Grant.
	Q4("34","10","12"); //!< Enum Q4_Grant.	
	
	/** string field contains the value as written in metadata */
	private String code;		//!< field name of quarter
	private String startMonth;	//!< start month of quarter
	private String endMonth;	//!< end month of quarter
	/**
	 * Constructor.
	 * @param code, actual string value as written in metadata.
	 * @param startMonth, two digit start month for quarter.
	 * @param endMonth, two digit end month for quarter.
	 */
	private Quarter(final String code, final String startMonth, final String endMonth) { 
		this.code = code;
		this.startMonth = startMonth;
		this.endMonth = endMonth;
	}
	/**
	 * Get start month of quarter
	 * @return the start month
	 */
	public final String getStartMonth() { return this.startMonth; }
	/**
	 * Get end month of quarter
	 * @return the end month
	 */
	public final String getEndMonth() { return this.endMonth; }

	/** Looks up string from metadata. 
	 * @param code, actual string value as written in metadata.	 
	 * @return one of Q1 - Q4 or defaults to Q1.
	 */
	public static Quarter fromCode(String code) {
		for (Quarter quarter : Quarter.values()) {
			if (quarter.code.equals(code)) {
				return quarter;
			}
		}
		return Q1;
	}
}
