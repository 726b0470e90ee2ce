package com.valronor.vtool.resources;

/** Enums for season grant and their start/end months */
public enum Season {
	
	SPRING("21","03","05"), //!< Enum Spring_Grant.
	SUMMER("22","06","08"), //!< Enum Summer_Grant.
	AUTUMN("23","09","11"), //!< Enum Autumn_Grant.
	WINTER("24","12","02"); //!< Enum Winter_Grant.
	
	/** string field contains the value as written in metadata */
	private String code; //!< field name of season
	private String startMonth; //!< start month of season
	private String endMonth; //!< end month of season

	/**
	 * Constructor.
	 * @param code, actual string value as written in metadata.
	 * @param startMonth, two digit start month for season.
	 * @param endMonth, two digit end month for season.
	 */
	private Season(final String code, final String startMonth, final String endMonth) { 
		this.code = code;
		this.startMonth = startMonth;
		this.endMonth = endMonth;
	}
	
	/**
	 * Get start month of season
	 * @return the start month
	 */
	public final String getStartMonth() { return this.startMonth; }
	/**
	 * Get end month of season
	 * @return the end month
	 */
	public final String getEndMonth() { return this.endMonth; }
	
	/** Looks up string from metadata. 
	 * @param code, actual string value as written in metadata.	 
	 * @return one of SPRING, SUMMER, AUTUMN or WINTER defaults tp SPRING.
	 */
	public static Season fromCode(String code) {
		for (Season seasons : Season.values()) {
			if (seasons.code.equals(code)) {
				return seasons;
			}
		}
		return SPRING;
	}
}
