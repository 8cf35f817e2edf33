package com.ibm.autopd.extract.sharedelements;

/**
 * The kinds of additional analysis; each kind's analysis files start with its name.
 */
public class AdditionalProcessingInfo_V2 {
	/**
	 * Changing a value stops matching analysis files already named with it.
	 */
	public static final String SEARCH_TYPE = "search";
	public static final String LTA_SYMPTOM_TYPE = "ltaSymptom";
	public static final String AD_HOC_SYMPTOM_TYPE = "adHocSymptom";
}
