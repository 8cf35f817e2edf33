/*
 * Evaluates single filter atoms: numeric comparisons of decoded integers and regular-expression
 * searches, each with optional negation. Both methods return false on an integer parse failure or
 * any exception in the string search, and negation inverts that to true.
 */
package com.ibm.autopd.xmldoc;

import com.ibm.autopd.utils.RegExpUtils;

import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcher;

/**
 * Contains the regular expression and numeric string matching functionality used by XML filters.
 * 
 */
public class XMLMatch {
    
    /**
     * Both strings go through Integer.decode, so "0x10", "#10" and "-5" are accepted. For example,
     * value "0x10", target "15" and greaterThan give 16 > 15, which is true. An unrecognised
     * operator leaves false before negation.
     */
    public static boolean xmlNumericMatch(String target, String value, String operator, boolean negated){
        boolean isFiltered = false;
        try {
            int indicator = Integer.decode(value).intValue();
            int yardstick = Integer.decode(target).intValue(); 
            if (operator.equalsIgnoreCase("equalTo")){ 
                isFiltered = indicator == yardstick;}
            if (operator.equalsIgnoreCase("lessThan")){ 
                isFiltered = indicator < yardstick;}
            if (operator.equalsIgnoreCase("lessThanOrEqualTo")){ 
                isFiltered = (indicator <= yardstick); }
            if (operator.equalsIgnoreCase("greaterThan")){ 
                isFiltered = (indicator > yardstick); }
            if (operator.equalsIgnoreCase("greaterThanOrEqualTo")){ 
                isFiltered = (indicator >= yardstick);}
            if (negated){
                isFiltered = !isFiltered; }
            return(isFiltered); 
         }
        catch (NumberFormatException e) { 
        	 isFiltered = false;
        	 if (negated){
        	 	isFiltered = !isFiltered; }
        	 return(isFiltered); }
  
    }
    
    public static boolean xmlStringMatch(String matchString, String string, boolean negated){
        boolean isFiltered = false;
        try {
            Pattern pattern = RegExpUtils.getPattern(matchString);
            PatternMatcher patternMatcher = RegExpUtils.getPatternMatcher();
            // contains succeeds when the pattern occurs anywhere in the string, not only when it
            // matches the whole value.
            isFiltered = patternMatcher.contains(string, pattern);
            if (negated){
                return(!isFiltered);
            } else {
                return(isFiltered); }
        }
        catch (Exception e){
            if (negated){
                isFiltered = !isFiltered; }
            return(isFiltered); }
    }
    
}
