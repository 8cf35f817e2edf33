package com.ibm.autopd.knowledge;

import java.util.Vector;

/**
 * A search URL contains the search string and other information.
 */
public class SearchUrl {
	
	private static final String Copyright =            
	"(C) COPYRIGHT Example Vendor Corp., 2007."
	+ " All Rights Reserved"
	+ " * Licensed Materials - Property of Example Vendor"
	+ " US Government Users Restricted Rights - Use, duplication or disclosure"
	+ " restricted by GSA ADP Schedule Contract with Example Vendor Corp.";
	
	// Placeholder in the URL terms where the search string goes.
	static String SEARCH_STRING_INSERTION_POINT = "!!SearchString!!";	
	
	// the constructed search URL for this site
	private String url = null;
	// the presentation name of the search site
	private String presentationString;
	// local reference to the spec for this URL
	private SearchUrlSpec spec;
	// the search string that should be put into the SEARCH_STRING_INSERTION_POINT
	private String searchString;
	
	/**
	 * Builds the full URL once; getUrl returns this fixed string. The spec's trailing terms become
	 * the query, joined by "&", and every insertion-point placeholder is replaced by the search
	 * string, which is inserted as given without URL encoding.
	 */
	public SearchUrl(SearchUrlSpec specRef, String ss){
		spec = specRef;
		searchString=ss;
		presentationString=spec.getPresentationString();
		StringBuffer sb = new StringBuffer("");
		sb.append("http://" + spec.getHostName() + "/" + spec.getHostPage() + "?");
		boolean first = true;
		// each trailing term is "name$$!!$$value"
		for (String pair : (Vector<String>) spec.getTrailingTerms()){
			// Splits at the first "$$!!$$"; the value starts 6 characters later, past the
			// separator. A term without the separator makes indexOf return -1 and substring throw.
			String aRe = pair.substring(0,pair.indexOf("$$!!$$"));
			String aRepl = pair.substring(pair.indexOf("$$!!$$")+6);
			// Only the first pair omits the leading "&", so an empty term list leaves the URL
			// ending in "?".
			if (first){
				sb.append(aRe + "=" + aRepl);
				first=false;
			} else {
				sb.append("&" + aRe + "=" + aRepl);
			}			
		}
		// put the specific search string into the fixed insertion point
		while (-1 != sb.indexOf(SEARCH_STRING_INSERTION_POINT)){
			// each pass replaces just one occurrence
			sb.replace(sb.indexOf(SEARCH_STRING_INSERTION_POINT), 
				(sb.indexOf(SEARCH_STRING_INSERTION_POINT) + SEARCH_STRING_INSERTION_POINT.length()), searchString);
		}
		// If the search string itself contained the placeholder, the replacement loop above would
		// never end.
		url=sb.toString();
	}
	
	public String getUrl(){
		return url;
	}
	
	public String getPresentationString(){
		return presentationString;
	}
}
