package com.ibm.autopd.extract.sharedelements;

/**
 * The analysis output of a problem; a report fragment holding NO_DATA_MESSAGE has nothing to show.
 */
public class ProblemAnalysisOutput_V2 {
	/**
	 * A literal, untranslated text, so checks for it need this exact wording.
	 */
	public static final String NO_DATA_MESSAGE = "No data was found for this analysis.";
}
