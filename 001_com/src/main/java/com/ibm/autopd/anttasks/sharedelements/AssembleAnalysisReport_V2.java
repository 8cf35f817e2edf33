/*
 * Builds an HTML analysis report at the path given by autopdreport, plus a second HTML page
 * holding the full log records that the report links to. execute calls generateHTML, which writes
 * a header table from the task attributes and project properties. It then calls
 * addMoreAnalysisHTML, which renders the XML analysis files found in analysis.file.directory,
 * grouped by file-name prefix. Last, it calls assembleHTML, which adds each fragment file from
 * analysis.fragment.directory either inline or as a linked copy. addMoreAnalysisHTML must open
 * html2 and set logRecFile before the three render methods run, because they share html2 and the
 * logRecAnchor counter to write records and matching links; it closes html2 once all three are
 * done.
 */
package com.ibm.autopd.anttasks.sharedelements;

import com.ibm.autopd.common.AutoPDConstants;
import com.ibm.autopd.extract.sharedelements.AdditionalProcessingInfo_V2;
import com.ibm.autopd.extract.sharedelements.ProblemAnalysisOutput_V2;
import com.ibm.autopd.internal.shared.nls.Messages;
import com.ibm.autopd.knowledge.KnowledgeUtils;
import com.ibm.autopd.shared.core.SharedLogger;
import com.ibm.autopd.utils.LanguageSupport;
import com.ibm.autopd.utils.RegExpUtils;
import com.ibm.autopd.utils.sharedelements.XMLUtils_V2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.sql.Time;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Ant sets autopdreport, autopdname and autopdversion through the setters before execute runs; the
 * other state comes from project properties while the report is written.
 */
public class AssembleAnalysisReport_V2 extends Task
{
	private final static String Copyright = 
		"(C) COPYRIGHT International Business Machines Corp., 2004, 2007. " +
		"All Rights Reserved * Licensed Materials - Property of IBM US Government Users " +
		"Restricted Rights - Use, duplication or disclosure restricted by GSA ADP " +
		"Schedule Contract with IBM Corp.";
	
	
	/**
	 * Class name passed to every entering, exiting and logp call for tracing.
	 */
	private static String sourceClass ;
	
	private static Logger
	logger ;
	
    private static Class cachedClass;

	/**
	 * Resolves this class by name once and caches it; if the lookup fails, NoClassDefFoundError is
	 * thrown and class initialization fails.
	 */
	static	// ensure sourceClass has a default value
    {
        Class      clazz = cachedClass;
        if ( clazz == null ) {
            try { clazz = Class.forName( "com.ibm.autopd.anttasks.sharedelements.AssembleAnalysisReport_V2" ); }
            catch (ClassNotFoundException e) {
                throw new java.lang.NoClassDefFoundError( e.getMessage() );
            }
            cachedClass = clazz;
        }
        sourceClass = clazz.getName();
    }
	
	/**
	 * Uses the logger held by SharedLogger, so trace output goes wherever that logger is set up.
	 */
	static	// ensure logger has a default value
    { logger = SharedLogger.logger; }

	String autopdreport;
    String autopdname;
    String autopdversion;
     
    /**
     * One of the first two titles is picked in generateHTML, depending on the collector
     * properties.
     */
    String title_lite = "IBM Support Assistant Lite Analysis Information Report";
    String title_full = "IBM Support Assistant Analysis Information Report";
    String title2 = "Log Records Referenced from the Analysis Information Report";

    /**
     * Writer for the log-record page. addMoreAnalysisHTML opens it and closes it; writeLogRec
     * writes nothing while it is null.
     */
    PrintWriter html2 = null;
    /**
     * Short file name of the log-record page, used as the relative href target in report links.
     */
    private String logRecFile = null;
    private String fullName = null;
    /**
     * Anchor counter shared by writeLogRec and its callers. writeLogRec names the anchor with the
     * current value, then the caller prints the link with the same value and increments it. For
     * example, the first record gets name="0" and link "#0", and the counter moves to 1.
     */
    private int logRecAnchor = 0;
    
    public void execute() throws BuildException  {
    	final 	String methodName = "execute";
    	logger.entering(sourceClass, methodName);
    	
    	// Runs the base Task execute before any output is written.
    	super.execute();
    	
    	// Exceptions from report generation are logged as SEVERE and not rethrown, so the Ant
    	// build goes on.
    	try{
    		generateHTML();
    	}catch(Exception exc){
    		logger.logp(Level.SEVERE, sourceClass, methodName, Messages.getString("ASSEMBLE_REPORT_EX"), exc);
    	}
    	logger.exiting(methodName, methodName);
    }
    
    void generateHTML() throws Exception	{
        String traceString;
        
    	String title;
    	// Full title if useISAGuiCollector is "true" in any case; otherwise full if isa.collector
    	// is "true"; otherwise lite. Calling equalsIgnoreCase on the literal means a missing
    	// property simply counts as false.
    	if ("true".equalsIgnoreCase(getProject().getProperty("useISAGuiCollector"))) {
    		title = title_full;
    	} else {
    		title = "true".equalsIgnoreCase(getProject().getProperty("isa.collector"))
    					? title_full : title_lite;
    	}
        PrintWriter html = null;

        // FileOutputStream replaces any existing report file at this path.
        html = new PrintWriter(new FileOutputStream(autopdreport));

        html.println("");
        html.println("<HTML>");
        html.println("<HEAD>");
        html.println("<TITLE>" + title + "</TITLE>");
        html.println("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\" >");
        html.println("</HEAD>");
        html.println("<BODY>");
        html.println("<H1>" + title + "</H1>");
        html.println("<BR>");

        html.println("<TABLE WIDTH=\"100%\">");
        html.println("<TR><TD WIDTH=\"0%\"></TD>");
            html.println("\t<TD WIDTH=\"100%\">Tool name: " + autopdname);
            html.println("</TD>");
            html.println("</TR>");
            html.println("<TR><TD WIDTH=\"0%\"></TD>");
            html.println("\t<TD WIDTH=\"100%\">Tool version: " + autopdversion);
            html.println("</TD>");
            html.println("</TR>");

            html.println("<TR><TD WIDTH=\"0%\"></TD>");
            html.println("\t<TD WIDTH=\"100%\">Report at date and time: " + getCurrentTimeStamp());
            html.println("</TD>");
            html.println("</TR>");
            
        // The CCSID row is written only when has.CCSID is "true", ignoring case.
        if(getProject() != null && "true".equalsIgnoreCase(getProject().getProperty("has.CCSID")))
            {  

                html.println("<TR><TD WIDTH=\"0%\"></TD>");
                html.println("\t<TD WIDTH=\"100%\">System CCSID: " + getProject().getProperty("extracted.ccsid"));
                html.println("</TD>");
                html.println("</TR>");

            }
            
        // The administrator CCSID row uses its own flag, so either CCSID row can appear without
        // the other.
        if(getProject() != null && "true".equalsIgnoreCase(getProject().getProperty("has.user.CCSID")))
            {  

                html.println("<TR><TD WIDTH=\"0%\"></TD>");
                html.println("\t<TD WIDTH=\"100%\">Database Administrator CCSID: " + getProject().getProperty("extracted.user.ccsid"));
                html.println("</TD>");
                html.println("</TR>");

            }
            
        if(getProject() != null && getProject().getProperty("overall.trace.string") != null )
	    {  	    	
	    	// The two replacements go through a placeholder token and end up adding a <br> after
	    	// every colon, so each colon-separated part of the trace string starts on a new line.
	    	// For example, "a=info:b=fine" becomes "a=info:<br>b=fine".
	    	traceString = RegExpUtils.replaceAll(getProject().getProperty("overall.trace.string"), ":", "TEMP-sTRING");
	    	traceString = RegExpUtils.replaceAll(traceString,"TEMP-sTRING",":<br>");
	    	
                html.println("<TR><TD WIDTH=\"0%\"></TD>");
                html.println("\t<TD WIDTH=\"100%\">Trace string used for the collection:<br>traceString=" + traceString);
                html.println("</TD>");
                html.println("</TR>");
    		
	    }
      

        html.println("</TABLE>");
        
    	// The problem name is translated through the bundle named by autopdProblem_nlsbundle,
    	// always into English.
    	String autopdProblem = LanguageSupport.getTranslatedStr(getProject().getProperty("autopdProblem"), getProject().getProperty("autopdProblem_nlsbundle"), Locale.ENGLISH);
    	html.println("<H2>" + autopdProblem + "</H2>");
    	
        // Analysis sections come before the fragment sections; addMoreAnalysisHTML also creates
        // and closes the log-record page.
        addMoreAnalysisHTML(html);
        
        assembleHTML(html);

        html.println("<BR>");
        html.println("</BODY>");
        html.println("</HTML>");
        html.close();
        
    }
    
    private void addMoreAnalysisHTML(PrintWriter html) throws Exception {
    	final String 
    		methodName = "addMoreAnalysisHTML";
    	logger.entering(sourceClass, methodName);
    	 
    	// The file name carries a timestamp from getLogRecFilename, so each run writes a new
    	// log-record page.
    	logRecFile = getLogRecFilename();  	
     	String tmpDir = getProject().getProperty("autopdtmp");
    	// The page is written to <autopdtmp>/autopd/analysis_report/<logRecFile>. Report links use
    	// only the bare name, so they resolve relative to the report's own directory.
    	fullName = tmpDir + File.separator + "autopd" + File.separator + "analysis_report" + File.separator + logRecFile;    		
    	// If opening fails, the error is logged and html2 keeps its previous value, normally null.
    	// writeLogRec then writes nothing, but links to the records are still printed.
    	try {
	    	html2 = new PrintWriter(new FileOutputStream(fullName));

	        html2.println("");
	        html2.println("<HTML>");
	        html2.println("<HEAD>");
	        html2.println("<TITLE>" + title2 + "</TITLE>");
	        html2.println("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\" >");
	        html2.println("</HEAD>");
	        html2.println("<BODY>");
	        html2.println("<H1>" + title2 + "</H1>");

	        html2.println("<TABLE WIDTH=\"100%\">");
    	} catch (Exception exc) {
    		logger.logp(Level.SEVERE, sourceClass, methodName, Messages.getString("ASSEMBLE_REPORT_ADD_EX"), exc);
    	}
    	html.println("<HR>");
    	
    	Vector v = null;    	
    	// First group: files whose names start with the search-type prefix, rendered by
    	// addSearchInfo.
    	v = getAnalysisFileList(AdditionalProcessingInfo_V2.SEARCH_TYPE);
        Enumeration e;
        
        // Any file name containing "-ts-" selects the intro text about time stamps; otherwise the
        // text says records are in chronological order.
        if (v.size() > 0) {
	    	boolean hasDate = false;
	    	e = v.elements();
	        while(e.hasMoreElements()){
	        	String s = (String) e.nextElement();
	        	if (s.indexOf("-ts-") != -1) {
	        		hasDate = true;
	        		break;
	        	}
	        }	        
	        
		    html.println("<H3>Hyperlinks to Additional Problem Information</H3>");
		    html.println("<P>The following sections contain hyperlinks to additional information, based on error codes found in the logs.  ");
	        if (hasDate) {
	        	html.println("Use the time stamps to determine whether the log records that led to the hyperlink are likely to be related to the current problem.</P>");
        	} else {
	        	html.println("Matched log records appear in chronological order.</P>");
	        }
        }
        
        Document doc = null;
    	// Each file is parsed and passed on; the render methods skip a null document.
    	e = v.elements();
        while(e.hasMoreElements()){
        	String filename = (String) e.nextElement();
        	doc = XMLUtils_V2.getDocumentFromFile(filename);
        	addSearchInfo(doc, html);
        }
        
        // The closing rule is written only when the group had at least one file, matching the
        // heading above.
        if (v.size() > 0) {
        	html.println("<HR>");
        }
        
    	// Second group: LTA symptom files, same pattern, rendered by addLtaRecommendationInfo.
    	v = getAnalysisFileList(AdditionalProcessingInfo_V2.LTA_SYMPTOM_TYPE);
        
        if (v.size() > 0) {
	    	boolean hasDate = false;
	    	e = v.elements();
	        while(e.hasMoreElements()){
	        	String s = (String) e.nextElement();
	        	if (s.indexOf("-ts-") != -1) {
	        		hasDate = true;
	        		break;
	        	}
	        }	        

	    	html.println("<H3>Recommendations to Resolve the Problem (LTA)</H3>");
	        html.println("<P>The following sections contain recommendations that may possibly resolve the problem you are currently experiencing.  ");
		    if (hasDate) {
		    	html.println("Use the most recent occurrence information to determine whether the log record that led to the hyperlink is likely to be related to the current problem.</P>");
	    	} else {
	        	html.println("Matched log records appear in chronological order.</P>");
	        }
	    }
        
        doc = null;
    	e = v.elements();
        while(e.hasMoreElements()){
        	String filename = (String) e.nextElement();
        	doc = XMLUtils_V2.getDocumentFromFile(filename);
        	addLtaRecommendationInfo(doc, html);
        }

        if (v.size() > 0) {
        	html.println("<HR>");
        }
        
        // Third group: ad hoc symptom files, same pattern, rendered by addAdHocRecommendationInfo.
        v = getAnalysisFileList(AdditionalProcessingInfo_V2.AD_HOC_SYMPTOM_TYPE);
        
        if (v.size() > 0) {
	    	boolean hasDate = false;
	    	e = v.elements();
	        while(e.hasMoreElements()){
	        	String s = (String) e.nextElement();
	        	if (s.indexOf("-ts-") != -1) {
	        		hasDate = true;
	        		break;
	        	}
	        }	        

	    	html.println("<H3>Recommendations to Resolve the Problem (Ad Hoc)</H3>");
	        html.println("<P>The following sections contain recommendations that may possibly resolve the problem you are currently experiencing.  ");
		    if (hasDate) {
		    	html.println("Use the most recent occurrence information to determine whether the log record that led to the hyperlink is likely to be related to the current problem.</P>");
	    	} else {
	        	html.println("Matched log records appear in chronological order.</P>");
	        }
	    }
        
        doc = null;
    	e = v.elements();
        while(e.hasMoreElements()){
        	String filename = (String) e.nextElement();
        	doc = XMLUtils_V2.getDocumentFromFile(filename);
        	addAdHocRecommendationInfo(doc, html);
        }

        if (v.size() > 0) {
        	html.println("<HR>");
        }        

        // html2 is closed only after all three groups have written their log records.
        if (html2 != null) {
	        html2.println("</TABLE>");
	        html2.println("<BR>");
	        html2.println("</BODY>");
	        html2.println("</HTML>");
	        html2.close();
        }
        
        logger.exiting(methodName, methodName);
    }

    /**
     * For each resultsForLog element it prints a log-name heading. Then, for each
     * recommendationInfo child, it prints an optional record link, an optional timestamp and an
     * ordered list of recommendation texts.
     */
    private void addLtaRecommendationInfo(Document doc, PrintWriter html) {
    	
        
    	if (doc != null) {
    		
    		NodeList resultsForLog = doc.getElementsByTagName("resultsForLog");
	        for (int j = 0; j < resultsForLog.getLength(); j++) {
		        Element resultsForLogElement = (Element) resultsForLog.item(j);
		        NodeList children = resultsForLogElement.getChildNodes();	            	        
		        // The child count includes whitespace text nodes, so the heading can appear even
		        // when there is no recommendationInfo element.
		        if (children.getLength() > 0) {
		        	html.println("<B>" + "Results for log: " + resultsForLogElement.getAttribute("logName") + "</B><BR><BR>");
		        }
		        
		        for (int k = 0; k < children.getLength(); k++)
		        {
		            if (children.item(k).getNodeType() == Node.ELEMENT_NODE) {
		                Element currElement = (Element) children.item(k);

		                if (currElement.getTagName() == "recommendationInfo") {
		                	
			            	// writeLogRec runs before the link is printed so both use the same
			            	// logRecAnchor value; the post-increment then moves the counter on for
			            	// the next record.
			            	if("" != currElement.getAttribute("logRecord")) {	
			            		writeLogRec(currElement.getAttribute("logRecord"));
			            		html.println("<A href=\"" + logRecFile + "#" + logRecAnchor++ + "\">Complete log record</A><BR>");
			            	}
			            	
			            	if(!"" .equals(currElement.getAttribute("timestamp"))) {			                	
			                	html.println("Most recent occurrence in the log: " + currElement.getAttribute("timestamp") + "<BR>");
			            	}
			            	
	                		NodeList children2 = currElement.getChildNodes();
	                		html.println("Recommendations:<BR>");
	                		html.println("<OL>");
	                		for (int k2 = 0; k2 < children2.getLength(); k2++)
	                		{
	                			if (children2.item(k2).getNodeType() == Node.ELEMENT_NODE) {
	                				Element currElement2 = (Element) children2.item(k2);
	                				if (currElement2.getTagName() == "recommendation") {
	                					// The first child node of each recommendation element is
	                					// taken as its text.
	                					html.println("<LI>" + currElement2.getFirstChild().getNodeValue() + "</LI>");
	                				}
	                			}
	                		}	                			
	                		html.println("</OL>");

		                }
		            }
		        }
	        }	            
        }
    }

    /**
     * Renders ad hoc symptom files with the same markup and rules as addLtaRecommendationInfo.
     */
    private void addAdHocRecommendationInfo(Document doc, PrintWriter html) {
    	if (doc != null) {
    		
    		NodeList resultsForLog = doc.getElementsByTagName("resultsForLog");
	        for (int j = 0; j < resultsForLog.getLength(); j++) {
		        Element resultsForLogElement = (Element) resultsForLog.item(j);
		        NodeList children = resultsForLogElement.getChildNodes();	            	        
		        if (children.getLength() > 0) {
		        	html.println("<B>" + "Results for log: " + resultsForLogElement.getAttribute("logName") + "</B><BR><BR>");
		        }
		        
		        for (int k = 0; k < children.getLength(); k++)
		        {
		            if (children.item(k).getNodeType() == Node.ELEMENT_NODE) {
		                Element currElement = (Element) children.item(k);

		                if (currElement.getTagName() == "recommendationInfo") {
		                	
			            	if("" != currElement.getAttribute("logRecord")) {	
			            		writeLogRec(currElement.getAttribute("logRecord"));
			            		html.println("<A href=\"" + logRecFile + "#" + logRecAnchor++ + "\">Complete log record</A><BR>");
			            	}
			            	
			            	if(!"" .equals(currElement.getAttribute("timestamp"))) {			                	
			                	html.println("Most recent occurrence in the log: " + currElement.getAttribute("timestamp") + "<BR>");
			            	}
			            	
	                		NodeList children2 = currElement.getChildNodes();
	                		html.println("Recommendations:<BR>");
	                		html.println("<OL>");
	                		for (int k2 = 0; k2 < children2.getLength(); k2++)
	                		{
	                			if (children2.item(k2).getNodeType() == Node.ELEMENT_NODE) {
	                				Element currElement2 = (Element) children2.item(k2);
	                				if (currElement2.getTagName() == "recommendation") {
	                					html.println("<LI>" + currElement2.getFirstChild().getNodeValue() + "</LI>");
	                				}
	                			}
	                		}	                			
	                		html.println("</OL>");
	                		
		                }
		            }
		        }
	        }	            
        }
    }
    
    /**
     * For each searchUrlInfo element under resultsForLog, it prints the search key, occurrence
     * details when a repetitions attribute exists, and then each url child as a link.
     */
    private void addSearchInfo(Document doc, PrintWriter html) {
    	if (doc != null) {
    		
	        NodeList resultsForLog = doc.getElementsByTagName("resultsForLog");	            
	        for (int j = 0; j < resultsForLog.getLength(); j++) {
		        Element resultsForLogElement = (Element) resultsForLog.item(j);
		        NodeList children = resultsForLogElement.getChildNodes();	            	        
		        if (children.getLength() > 0) {
		        	html.println("<B>" + "Results for log: " + resultsForLogElement.getAttribute("logName") + "</B><BR><BR>");
		        }
		        
		        for (int k = 0; k < children.getLength(); k++)
		        {
		            if (children.item(k).getNodeType() == Node.ELEMENT_NODE) {
		                Element currElement = (Element) children.item(k);

		                if (currElement.getTagName() == "searchUrlInfo") {
		                	String query = currElement.getAttribute("searchKey");
		                	
		                	// The search type is read from AutoPDConstants' current project, not
		                	// getProject(), and message.search.type must be set there. Only the
		                	// type equal to KnowledgeUtils.GOOGLE_SEARCH turns the key into a
		                	// link.
		                	if (AutoPDConstants.getCurrentProject().getProperty("message.search.type").equalsIgnoreCase(KnowledgeUtils.GOOGLE_SEARCH)) {
				            	query = KnowledgeUtils.linkedErrorid(query, KnowledgeUtils.GOOGLE_SEARCH );	
			    	        }
		                	
		                		
		                	html.println(query + "<BR>");
		                	
		                	
		                	if(!"" .equals(currElement.getAttribute("repetitions"))) {			                	

		                		
		                		// repetitions is parsed as an integer, and a non-numeric value
		                		// throws NumberFormatException, which ends report generation
		                		// through the catch in execute. For example, "3" gives the most
		                		// recent record, the earliest and latest timestamps and the count
		                		// 3, while "1" gives a single "Only occurrence" line.
		                		if(1 < (new Integer(currElement.getAttribute("repetitions"))).intValue()) {
		                			
				                    if("" != currElement.getAttribute("logRecord")) {	
				                    	writeLogRec(currElement.getAttribute("logRecord"));
				                		html.println("<A href=\"" + logRecFile + "#" + logRecAnchor++ + "\">Most recent log record</A><BR>");
				                	}
				                    if(!"" .equals(currElement.getAttribute("firstTimestamp"))) {			                	
				                		html.println("Earliest occurrence in the log: " + currElement.getAttribute("firstTimestamp") + "<BR>");
				                	}
				                    if(!"" .equals(currElement.getAttribute("lastTimestamp"))) {			                	
				                		html.println("Most recent occurrence in the log: " + currElement.getAttribute("lastTimestamp") + "<BR>");
				                	}
				                	html.println("Number of occurrences in the log: " + currElement.getAttribute("repetitions") + "<BR>");
		                		} else {
		                			
				                    if("" != currElement.getAttribute("logRecord")) {	
				                    	writeLogRec(currElement.getAttribute("logRecord"));
				                		html.println("<A href=\"" + logRecFile + "#" + logRecAnchor++ + "\">Complete log record</A><BR>");
				                	}
				                    if(!"" .equals(currElement.getAttribute("firstTimestamp"))) {			                	
				                		html.println("Only occurrence in the log: " + currElement.getAttribute("firstTimestamp") + "<BR>");
				                	}
		                		
		                		}

		                	}
		                	// Each url child becomes a link whose text is presentationString and
		                	// whose target is urlString; the trailing <BR> separates entries.
		                	NodeList children2 = currElement.getChildNodes();
		                	for (int k2 = 0; k2 < children2.getLength(); k2++)
		                	{
		                		if (children2.item(k2).getNodeType() == Node.ELEMENT_NODE) {
		                			Element currElement2 = (Element) children2.item(k2);
		                			if (currElement2.getTagName() == "url") {
		                				html.println("<A href=\"" + currElement2.getAttribute("urlString") + "\">" + currElement2.getAttribute("presentationString") + "</A><BR>");
		                			}
		                		}
		                	}
		                	
		                	html.println("<BR>");
		                }
		            }
		        }
		    }
        }
    }    

    /**
     * Puts "-" and a timestamp from AnalyzeFiles_V2 before the last dot of referencedLogRecsFile,
     * or appends them if there is no dot. For example, "refs.html" becomes
     * "refs-<timestamp>.html". The property must be set.
     */
    String getLogRecFilename() {
    	String referencedLogRecsFile = getProject().getProperty("referencedLogRecsFile");
        int i = referencedLogRecsFile.lastIndexOf(".");
        String filename = null;

        if (i != -1) {
        	filename = referencedLogRecsFile.substring(0, i) + "-" + AnalyzeFiles_V2.getTimestamp() + "." + referencedLogRecsFile.substring(i + 1);
        } else {
        	filename = referencedLogRecsFile + "-" + AnalyzeFiles_V2.getTimestamp();
        }
        
        return filename;
    }
    
    /**
     * Writes one table row whose anchor is named with the current logRecAnchor. It does not
     * increment the counter; the caller does that after printing the matching link.
     */
    private void writeLogRec(String msg) {
    	if (html2 == null) {
    		return;
    	}
    	html2.println("<TR><TD WIDTH=\"0%\"></TD>");
		html2.println("\t<TD WIDTH=\"100%\"><a name=\"" + logRecAnchor +"\">" + escapeHTML(msg));
		html2.println("<HR>");
    	html2.println("</TD>");
    	html2.println("</TR>");
    }
    
    /**
     * Replaces the five HTML-special characters with entities and returns null for null input. For
     * example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHTML(String text) {
    	if (text == null) {
    		return null;
    	}
    	StringBuffer sb = new StringBuffer(text.length());
    	for (int i = 0; i < text.length(); i++) {
    		char c = text.charAt(i);
    		switch (c) {
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '&': sb.append("&amp;"); break;
    			case '"': sb.append("&quot;"); break;
    			case '\'': sb.append("&#39;"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }
    
    
    /**
     * Current time formatted by the inherited java.util.Date toLocaleString, using the JVM's
     * default locale.
     */
    public String getCurrentTimeStamp() {
		return new Time(System.currentTimeMillis()).toLocaleString();
	}
    
    /**
     * Returns null for a missing file so callers can skip it instead of catching an exception.
     */
    BufferedReader getReader(String fName) throws Exception{
    	File file = new File(fName);
    	
    	if(!file.exists()){
    		return null;
    	}
    	return new BufferedReader(new FileReader(fName));
    }
    
	/**
	 * Walks the sorted fragment files. A fragment containing
	 * ProblemAnalysisOutput_V2.NO_DATA_MESSAGE on any line is skipped. Otherwise, a file whose
	 * include type is "inline" has its body merged into the report, and any other file is copied
	 * next to the report and linked under its H3 title.
	 */
	void assembleHTML(PrintWriter html) throws Exception	{
    	// Copies go into the report's parent directory, so autopdreport must include a parent
    	// path.
    	String reportDirName = new File(autopdreport).getParentFile().getCanonicalPath();
    	
    	Vector v = getFileList();
    	Enumeration e = v.elements();
    	
        while(e.hasMoreElements()){
        	String fName = (String) e.nextElement();
        	String type = getIncludeType(fName);
        	
        	File file = new File(fName);
        	String fShortName = file.getName();
        	String title = getTitle(fName);
        	
        	// Don't render if there is no data
        	boolean render = true;
			// First pass only looks for the no-data marker; it stops at the first match and closes
			// the reader.
			BufferedReader reader1 = getReader(fName);
			
			if (reader1 != null) {
                boolean eof = false;
                while (!eof) {
                    String line1 = reader1.readLine();

                    if (line1 == null) {
                        eof = true;
                        continue;
                    }
                    
                    if (-1 != line1.indexOf(ProblemAnalysisOutput_V2.NO_DATA_MESSAGE)) {
                    	render = false;
                        break;
                    }
                }
                reader1.close();
    		}
                        
        	if (render) {
        		html.println("<HR>");
        		// If inline, just add the body
        		BufferedReader reader = getReader(fName);
                // The file is opened again because the first pass used up reader1.
                if (reader != null) {
                	if ("inline".equalsIgnoreCase(type)) {
                		appendHTML(reader, html);
                	} else {
                		// Otherwise, copy and put a link in the page
                		copyHTML(reader, reportDirName + "/" + fShortName);
                		html.println("<H3>" + title + "</H3>");
                        html.println("<A href=\"" + fShortName + "\">" + title + "</a>");
                        html.println("<br>");
                	}
                	reader.close();
            	}
            }
        }
    }
    
    /**
     * Copies text line by line; println writes the platform line separator in place of the
     * original ones.
     */
    void copyHTML(BufferedReader r, String targetFileName) throws Exception{
    	PrintWriter html = null;
    	String line;
    	
    	html = new PrintWriter(new FileOutputStream(targetFileName));
    	
    	while ((line = r.readLine()) != null) {
    		html.println(line);
    	}
    	
    	html.close();
    }
    
    /**
     * Copies a file into targetDir under its own short name, replacing any file already there.
     */
    void copyHTML(String htmlFileName, String targetDir) throws Exception	{
    	File file = new File(htmlFileName);
    	String shortName = file.getName();
    	 
        BufferedReader html = getReader(htmlFileName);
        
        PrintWriter html2 = null;
        String line;

        html2 = new PrintWriter(new FileOutputStream(targetDir + "/" + shortName));

        while ((line = html.readLine()) != null) {
        	html2.println(line);
        }

        html.close();
        html2.close();
    }
    
    /**
     * Returns the first line that starts with <H3> or <h3>, minus its first 4 and last 5
     * characters, so the closing tag must end the line. For example, "<H3>Disk usage</H3>" gives
     * "Disk usage". It returns null when no such line exists.
     */
    String getTitle(String fileName) throws Exception	{
    	String line;
    	
        BufferedReader html = getReader(fileName);

        while ((line = html.readLine()) != null) {
        	if (line.startsWith("<H3>") || line.startsWith("<h3>")) {
        		String title = line.substring(4, line.length() - 5);   
        		html.close();
        		return title;
        	}
        }

        html.close();
        return null;
    }
    
    /**
     * The line with the opening BODY tag is not copied, because the flag is set only after the
     * print check. Lines after it are copied, up to and including the line that starts with the
     * closing BODY tag. Tags count only at the start of a line.
     */
    void appendHTML(BufferedReader r, PrintWriter w) throws Exception	{
    	boolean inBody = false;
        String  line   = null;
        while ((line = r.readLine()) != null)
        {
        	if (inBody && inBody) w.println( line );
        	if (line.startsWith("<BODY") || line.startsWith("<body")) { inBody = true; }
        	if (line.startsWith("</BODY") || line.startsWith("</body")) { inBody = false; }
        }
    	
    }
    
    /**
     * Collects files whose names start with "fragment" and, as a side effect, copies every other
     * file from the fragment directory into the report directory. It returns an empty Vector when
     * the directory is missing or empty.
     */
    Vector getFileList() throws Exception {
    	String fragDir = getProject().getProperty("analysis.fragment.directory");

    	File d = new File(fragDir);
    	if (!d.isDirectory()) return new Vector();
    	String[] a = d.list();
    	if (a.length <= 0) return new Vector();
    	
    	Vector collect = new Vector();
    	for (int i = 0; i < a.length; i++) {
    		if (a[i].startsWith("fragment")) {
    			collect.add(fragDir + File.separator + a[i]);
    		} else {
    			String reportDirName = new File(autopdreport).getParentFile().getCanonicalPath();
    			copyHTML(fragDir + File.separator + a[i], reportDirName);          
    		}
    	}
    	
    	// sort
    	String[] s = new String[0];
    	Object[] p = collect.toArray(s);
    	int i0 = 0, i1 = 0;
    	// Bubble sort into ascending String.compareTo order. Each outer pass moves the largest
    	// remaining path to the end. The order is lexical, so "fragment10" sorts before
    	// "fragment2".
    	for (i0 = 0; i0 < p.length; i0++) {
    		for (i1 = 1; i1 < p.length - i0; i1++) {
    			String s0 = ((String)p[i1-1]).compareTo((String)p[i1]) <= 0 ?
    							(String)p[i1-1] : (String)p[i1];
    			String s1 = ((String)p[i1-1]).compareTo((String)p[i1]) <= 0 ?
    							(String)p[i1]   : (String)p[i1-1];
    			p[i1-1] = s0;
    			p[i1]   = s1;
    		}
    	}
    	
    	List l = Arrays.asList(p);
    	return new Vector(l);
    }
    
    /**
     * Returns the full paths of files whose names start with prefix, unsorted, in the order
     * File.list gives; that order sets the order of report sections.
     */
    Vector getAnalysisFileList(String prefix) throws Exception {
    	String fragDir = getProject().getProperty("analysis.file.directory");

    	File d = new File(fragDir);
    	if (!d.isDirectory()) return new Vector();
    	String[] a = d.list();
    	if (a.length <= 0) return new Vector();
    	
    	Vector collect = new Vector();
    	for (int i = 0; i < a.length; i++) {
    		if (a[i].startsWith(prefix)) {
    			collect.add(fragDir + File.separator + a[i]);
    		}     		
    	}
    	    	
    	return collect;
    }
    
    /**
     * Takes the text after the last underscore and drops the last 5 characters, which assumes a
     * ".html" ending. For example, "fragment_01_inline.html" gives "inline". It returns null if
     * there is no underscore, and assembleHTML treats that as a linked copy.
     */
    String getIncludeType(String fName){
    	int i = fName.lastIndexOf("_");
    	String s = null;
    	
    	if (i != -1){
    		s = fName.substring(i + 1, fName.length() - 5);
    	}
    	return s;
    }

	/**
	 * Getters and setters that back the Ant task attributes of the same names.
	 */
	public String getAutopdname() {
		return autopdname;
	}
	public void setAutopdname(String autopdname) {
		this.autopdname = autopdname;
	}
	public String getAutopdreport() {
		return autopdreport;
	}
	/**
	 * Path of the main report; its parent directory also receives the copied fragment files.
	 */
	public void setAutopdreport(String autopdreport) {
		this.autopdreport = autopdreport;
	}
	public String getAutopdversion() {
		return autopdversion;
	}
	public void setAutopdversion(String autopdversion) {
		this.autopdversion = autopdversion;
	}


	public static void main(String[] args) {
		
	}

}
