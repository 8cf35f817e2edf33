package com.ibm.autopd.utils.sharedelements;

import java.text.BreakIterator;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The description and sample impl. for hyperlink support for problem and remediation text descriptions. It provides the following functionalities:
 * <br>
 * 	1. Parse the input text into several tokens
 * <br>
 *  2. Generate user friendly label for UI usage
 * <br>
 *  3. Break the UI label into substrings
 * <br>
 *  4. Generate sub tokens based upon substring
 * <br>
 */
public class HyperLinkTextUtils
{
	  private static final String Copyright = "(C) COPYRIGHT Sample Vendor Co., 2004, 2006. All Rights Reserved * Licensed Materials - Property of Sample Vendor Co. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Co."; 
	
    /**
     * Inside brackets "|" is a literal, so "[a|A]" also matches "|"; ".*?" does not cross line
     * breaks, so anchors spanning lines are not found.
     */
    public static String AnchorPattern = "<[a|A].*?href=['|\"](.*?)['|\"].*?>(.*?)</[a|A]>";
    
    /**
     * The hyperlink function simply takes an input string and tolkenize it based
     * upon url detected.
     * 
     * @param text
     *            the original input text
     * @return Vector of HyperLinkTextToken objects
     */
    public static Vector getHyperLinkTextTokens(String text)
    {
        Vector results = new Vector();
        String urlPatternString = AnchorPattern;
        Pattern pattern = Pattern.compile(urlPatternString);
        String source = text;
        Matcher matcher = pattern.matcher(source);

        boolean matched = false;
        int anchorEndPosition = 0;
        int start = 0;
        int end = source.length();

        while (matcher.find())
        {
            matched = true;
            start = matcher.start();
            // Text between the previous anchor and this one becomes a TEXT token; adjacent anchors
            // add none.
            if (start != anchorEndPosition)
            {
                HyperLinkTextToken hyperLinkToken = new HyperLinkTextToken(HyperLinkTextToken.TEXT, source.substring(
                        anchorEndPosition, start), null);
                results.add(hyperLinkToken);
            }
            anchorEndPosition = matcher.end();
            // Group 2 is the anchor text and group 1 is the href value, quoted with either ' or ".
            HyperLinkTextToken hyperLinkAnchorToken = new HyperLinkTextToken(HyperLinkTextToken.HYPERLINK, matcher
                    .group(2), matcher.group(1));
            results.add(hyperLinkAnchorToken);
            // Check if we reached end of source
            if (anchorEndPosition != source.length())
            {
                start = anchorEndPosition;
            }
        }

        // If no hyperlink found, return the original
        if (!matched)
        {
            HyperLinkTextToken textToken = new HyperLinkTextToken(HyperLinkTextToken.TEXT, source, null);
            results.add(textToken);
        }
        // Text after the last hyperlink
        else if (anchorEndPosition < source.length())
        {
            HyperLinkTextToken textToken = new HyperLinkTextToken(HyperLinkTextToken.TEXT, source
                    .substring(anchorEndPosition), null);
            results.add(textToken);
        }

        return results;
    }

    /**
     * Generate the correct sub-token for the given substring
     * 
     * @param tokens
     *            hyperlink text tokens for given problem text
     * @param start
     *            the offset of start position
     * @param end
     *            the offset of end position
     * @return sub tokens for the substring that defined by given start and end position
     */
    public static Vector getHyperLinkTextSubTokens(Vector tokens, int start, int end)
    {
        Vector results = new Vector();
        Enumeration tokenEnumeration = tokens.elements();
        StringBuffer offsetBuffer = new StringBuffer();
        boolean beginToken = false;

        while (tokenEnumeration.hasMoreElements())
        {
            HyperLinkTextToken token = (HyperLinkTextToken) tokenEnumeration.nextElement();
            if (HyperLinkTextUtils.containsStartToken(offsetBuffer.toString(), token.getText(), start)
                    && HyperLinkTextUtils.containsEndToken(offsetBuffer.toString(), token.getText(), end))
            {
                HyperLinkTextToken subToken = null;
                // Offsets are in the UI label, the concatenated token texts; subtracting the
                // length already passed gives the position inside this token.
                subToken = new HyperLinkTextToken(token.getType(), token.getText().substring(start - offsetBuffer.toString().length(), end - offsetBuffer.toString().length()),
                        token.getLink());
                results.add(subToken);
                break;

            }
            // A start falling exactly at a token's end also matches here, so an empty sub-token
            // can be added before the next token.
            if (HyperLinkTextUtils.containsStartToken(offsetBuffer.toString(), token.getText(), start))
            {
                HyperLinkTextToken subToken = null;
                subToken = new HyperLinkTextToken(token.getType(), token.getText().substring(start
                        - offsetBuffer.toString().length()), token.getLink());
                results.add(subToken);
                beginToken = true;
            }
            else if (HyperLinkTextUtils.containsEndToken(offsetBuffer.toString(), token.getText(), end))
            {
                HyperLinkTextToken subToken = null;
                subToken = new HyperLinkTextToken(token.getType(), token.getText().substring(0, end - offsetBuffer.toString().length()), token.getLink());
                results.add(subToken);
                break;
            }
            else
            {
                if (beginToken)
                {
                    // Tokens fully inside the range are kept whole once the start token has been
                    // seen.
                    results.add(token);
                }
            }

            offsetBuffer.append(token.getText());
        }
        return results;
    }

    /**
     * a helper function detect if a token contains start offset
     * 
     * @param preOffsetString
     *            string before the given start offset
     * @param tokenString
     *            the text for given token
     * @param offset
     *            the given start offset
     * @return true if the offset lies within the token, both ends included
     */
    public static boolean containsStartToken(String preOffsetString, String tokenString, int offset)
    {
        // Both ends are inclusive: with 10 characters before a 5-character token, offsets 10 to 15
        // match.
        if (preOffsetString.length() <= offset && (preOffsetString.length() + tokenString.length() >= offset))
        {
            return true;
        }
        return false;
    }

    /**
     * a helper function detect if a token contains an end offset
     * 
     * @param preOffsetString
     *            string before the given end offset
     * @param tokenString
     *            the text for given token
     * @param offset
     *            the given end offset
     * @return true if the offset lies after the token's start and not after its end
     */

    public static boolean containsEndToken(String preOffsetString, String tokenString, int offset)
    {
        // The lower bound is exclusive, so an end offset of 10 belongs to the previous token, not
        // one starting at 10.
        if ((preOffsetString.length() < offset) && (preOffsetString.length() + tokenString.length() >= offset))
        {
            return true;
        }
        return false;
    }

    /**
     * Generate the synthesized label from the HyperLinkTextTokens
     * 
     * @param results
     *            vector of HyperLinkTextToken objects
     * @return the synthesized label
     */
    public static String generateLabel(Vector results)
    {
        StringBuffer labelBuffer = new StringBuffer();
        Enumeration tokenEnumeration = results.elements();
        while (tokenEnumeration.hasMoreElements())
        {
            labelBuffer.append(tokenEnumeration.nextElement().toString());
        }
        return labelBuffer.toString();
    }

    /**
     * generate the label for UI usage
     * 
     * @param results
     *            vector of HyperLinkTextToken objects
     * @return the UI label
     */
    public static String generateUILabel(Vector results)
    {
        StringBuffer labelBuffer = new StringBuffer();
        Enumeration tokenEnumeration = results.elements();
        while (tokenEnumeration.hasMoreElements())
        {
            HyperLinkTextToken token = (HyperLinkTextToken) tokenEnumeration.nextElement();
            labelBuffer.append(token.getText());
        }
        return labelBuffer.toString();
    }

    /**
     * Breaks the label into lines at line break opportunities, each line being
     * cut before the break that would reach the given length
     * 
     * @param text
     *            the label to break
     * @param length
     *            the maximum line length
     * @return vector of HyperLinkBreakObject objects
     */
    public static Vector breakLabel(String text, int length)
    {
        int maxLength = length;
        int breakPointer = 0;

        Vector breakResults = new Vector();

        BreakIterator iterator = BreakIterator.getLineInstance();
        String source = new String(text);
        iterator.setText(source);

        int start = iterator.first();
        int end = 0;
        while (start != BreakIterator.DONE)
        {
            end = iterator.next();
            // A line is cut at the previous break once the next break would bring it to maxLength
            // or more; with 40, a break at 42 cuts at the prior one, say 35.
            if (breakPointer + maxLength <= end)
            {
                String line = source.substring(breakPointer, start);
                HyperLinkBreakObject breakObject = new HyperLinkBreakObject(line, breakPointer, start);
                breakResults.add(breakObject);
                breakPointer = start;
            }
            start = end;
        }
        String remaining = source.substring(breakPointer);

        // The remainder is added unless it is empty; an empty text still yields one empty line.
        if (breakPointer != text.length() || breakPointer == 0)
        {
            HyperLinkBreakObject breakObject = new HyperLinkBreakObject(remaining, breakPointer, text.length());
            breakResults.add(breakObject);
        }

        return breakResults;
    }

    public static void main(String[] args)
    {
        String testString = "For still more information, look"
                + "<A href=\"http://www.vendor.example/support/item_100_b_part_1.html\">here</a> first and then look <a href=\"http://www.vendor.example/support/item_100_b_part_2.html\">here</a>";
        Vector results = getHyperLinkTextTokens(testString);
        Enumeration e = results.elements();
        while (e.hasMoreElements())
        {
            System.out.println("********************");
            System.out.println(e.nextElement().toString());
        }
        String label = generateLabel(results);
        System.out.println(label.toString());
        String uiLabel = generateUILabel(results);
        System.out.println("UI label: " + uiLabel.toString());
        // Break the label test
        Vector breakResults = breakLabel(uiLabel, 40);
        e = breakResults.elements();
        while (e.hasMoreElements())
        {
            System.out.println("######################");
            HyperLinkBreakObject breakObject = (HyperLinkBreakObject) e.nextElement();
            System.out.println(breakObject.getText());
            System.out.println(breakObject.getStart());
            System.out.println(breakObject.getEnd());
            Vector tokens = getHyperLinkTextSubTokens(results, breakObject.getStart(), breakObject.getEnd());
            Enumeration tokenEnum = tokens.elements();
            while (tokenEnum.hasMoreElements())
            {
                System.out.println("********************");
                System.out.println(tokenEnum.nextElement().toString());
            }
        }

        String testString2 = "aString";
        String substite = testString2.substring(1, 4);
        System.out.println("Test: " + substite);
        System.out.println(testString2.substring(4));
    }

}
