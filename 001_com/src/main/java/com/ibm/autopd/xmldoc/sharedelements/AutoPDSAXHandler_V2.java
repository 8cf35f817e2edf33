/*
 * Streams an XML log with SAX and rebuilds each top-level record element as an XML string, which
 * it hands to LogInfoExtractor_V2.processLogRec together with the delimiter info. The record
 * element name comes from the XMLDelimiterInfo, and depth counts the open record elements of that
 * name. The buffer sxb is shared across the startElement, characters and endElement callbacks,
 * which append tags and escaped text only while depth is above zero. A record is sent when its
 * outermost closing tag brings depth back to zero, and the buffer is cleared when the next
 * top-level record opens.
 */
package com.ibm.autopd.xmldoc.sharedelements;

import com.ibm.autopd.extract.sharedelements.LogInfoExtractor_V2;
import com.ibm.autopd.shared.core.SharedLogger;
import com.ibm.autopd.utils.XMLUtils;
import com.ibm.autopd.xmldoc.XMLDelimiterInfo;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AutoPDSAXHandler_V2 extends DefaultHandler {
	
	
		
		/**
		 * Holds the class name used as the source class in log records, set once in the static
		 * block.
		 */
		private static String sourceClass;
		private static Logger logger;
		
		/**
		 * Accumulates the current record's markup and is reused across records rather than
		 * reallocated.
		 */
		StringBuffer sxb = new StringBuffer();
		/**
		 * Only elements named logRecElementType change this count. For example, a record R holding
		 * an element a and an inner R goes 1, stays 1 at a, rises to 2 at the inner R, then drops
		 * to 1 and 0, emitting one string that contains the inner R.
		 */
		int depth = 0;
		/**
		 * startElement calls equals on this field for every element, so it must be set through the
		 * two-argument constructor before parsing starts.
		 */
		String logRecElementType;
		XMLDelimiterInfo xdi;
		LogInfoExtractor_V2 lie;
		
		static Class class$com$ibm$autopd$xmldoc$sharedelements$AutoPDSAXHandler_V2;
		
		 static {
		        // Resolves this class by name to get the source-class string, and a lookup failure
		        // surfaces as NoClassDefFoundError during class initialisation.
		        if (class$com$ibm$autopd$xmldoc$sharedelements$AutoPDSAXHandler_V2 == null) {
		            try {
		                class$com$ibm$autopd$xmldoc$sharedelements$AutoPDSAXHandler_V2 = 
		                    Class.forName("com.ibm.autopd.xmldoc.sharedelements.AutoPDSAXHandler_V2");
		            } catch (ClassNotFoundException ex) {
		                throw new NoClassDefFoundError(ex.getMessage());
		            }
		        }
		        
		        sourceClass = class$com$ibm$autopd$xmldoc$sharedelements$AutoPDSAXHandler_V2.getName();
		        logger = SharedLogger.logger;   
		    }
		
		public AutoPDSAXHandler_V2() {
			
		}
		
		public AutoPDSAXHandler_V2(LogInfoExtractor_V2 lie, XMLDelimiterInfo xdi) {
			logRecElementType = xdi.getLogRecordElementType();
			this.xdi = xdi;
			this.lie = lie;
		}
		
		   public void startDocument() throws SAXException {

		    }

		    public void startElement(String namespaceURI, String localName, String qName, 
                    Attributes atts) throws SAXException {
		    	
		    	// Collects this element's attributes as name="value" pairs and is built fresh for
		    	// each element.
		    	StringBuffer sttb = new StringBuffer();
		    	
		    	//check if top level element that matches logRecord element type name
		    	if (logRecElementType.equals(localName)) {
		    		// Clearing at the start of an outermost record drops whatever the previous
		    		// record left, while nested records of the same name keep appending to the
		    		// buffer.
		    		if (depth == 0) {
		    			//reset string buffer if new top level elem
		    			sxb.delete(0,sxb.length());	
		    		}

		    		depth++;
		    		
		    	}
		    	
		    	//if depth is greater than 0 extract xml snippet
		    	if (depth > 0) {
		    		//handle attributes if present
		    		if (atts.getLength() != 0) {
		    			for (int i = 0;i < atts.getLength();i++) {
		    				// Attribute values are escaped so quotes and ampersands stay valid XML.
		    				sttb.append(" " + atts.getLocalName(i) + "=" + "\"" +
		    						    XMLUtils.escape(atts.getValue(i)) + "\"");
		    			}
		    			
		    			// Only local names are written for elements and attributes, so namespace
		    			// prefixes do not appear in the rebuilt string, and an empty element
		    			// becomes an open and close tag pair.
		    			sxb.append("<" + localName + sttb + ">");
		    		} else {
		    			sxb.append("<" + localName + ">");
		    		}
		    	}
		    }
		    
		    /**
		     * Text outside any record is dropped. It is escaped before it is appended, so characters
		     * such as < or & stay valid XML.
		     */
		    public void characters(char[] ch, int start, int length) throws SAXException {
		    	
		    	if (depth > 0) {
		    		String s = new String(ch,start,length);		
		    		sxb.append(XMLUtils.escape(s));	
		    	}
		    	
		    	
		    }
		    
		    public void endElement(java.lang.String namespaceURI,
                    java.lang.String localName,
                    java.lang.String qName) throws SAXException {
                        
                        final String methodName = "endElement";  	
		    			
                        if (depth > 0) {
                        	// The closing tag is appended before depth drops, so the record's own
                        	// end tag is part of the string that gets sent.
                        	sxb.append("</" + localName + ">");
                        	
                        	if (logRecElementType.equals(localName)) {
                        		depth--;
                        		if (depth == 0) {
                        			String logRec = sxb.toString();
                        			//send full xml string representing a full log record to be processed
                        			try {
                        				// A failure while processing one record is logged at
                        				// SEVERE and swallowed, so parsing goes on to the next
                        				// record.
                        				lie.processLogRec(xdi,logRec);
                        			} catch (Exception e) {
                        				 logger.logp(Level.SEVERE,
         	                                    sourceClass, 
         	                                    methodName,
         	                                    "PD_SAX_HANDLER_EX",
         	                                    e);
                        			}
                        			
                        		}
                        		
                        	}	
                        	
                        }
                        
                        
                        
                        
		    }

		    public void endDocument() throws SAXException {
		    }
		    
		    public static void main(String[] args) throws Exception {
		    	
		        
		    	BufferedReader in = null;    	    	
		    	
		    	// External general and parameter entities are turned off on the Xerces parser
		    	// before any input is read.
		    	XMLReader xmlr = new SAXParser();
		    	// do not resolve external entities
		    	xmlr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    	xmlr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    	AutoPDSAXHandler_V2 sah = new AutoPDSAXHandler_V2();
		    	
		    	xmlr.setContentHandler(sah);
		    	// As the error handler, this class keeps DefaultHandler's behaviour: warnings and
		    	// recoverable errors are ignored and fatal errors are thrown.
		    	xmlr.setErrorHandler(sah);
		    	
		    	
				try {
					in = new BufferedReader(new FileReader("C:\\AutoPD\\EH-test\\event.history-WAS6.0-test.xml"));
				
			    	// Only FileNotFoundException is caught here, so parse errors and other I/O
			    	// failures propagate out of main.
			    	xmlr.parse(new InputSource(in));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
		    	
		    			    	    	
		    }
	   
	}
