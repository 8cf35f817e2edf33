package com.ibm.autopd.knowledge.devtime;

import com.ibm.autopd.knowledge.KnowledgeUtils;
import com.ibm.autopd.utils.XMLUtils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an LTA XML file and extracts pertinent symptom information to create
 * an LTA symptom data XML file.
 */
public class LtaSymptomExtractor extends DefaultHandler {

	private static final String Copyright = "(C) COPYRIGHT Example Vendor Corp., 2007." + " All Rights Reserved"
			+ " * Licensed Materials - Property of Example Vendor" + " US Government Users Restricted Rights - Use, duplication or disclosure"
			+ " restricted by GSA ADP Schedule Contract with Example Vendor Corp.";

	// ========================================================================

	public String productName;
	public String productCode;
	public String version;
	public String destinationFileLocation;

	// Vector of LtaSymptomDefinition objects
	private Vector symptomDefs;
	// Vector of LtaSymptomDefintion objects for every search disjunct embedded in 1 LtaSymptomDefinition of the larger grammar
	private Vector additionalSymptomDefs;
	// Hashtable of LtaSymptomRule objects
	private Hashtable symptomRules;
	// Hashtable of LtaSymptomRule objects for every search disjunct embedded in 1 LtaSymptomRule of the larger grammar
	private Hashtable additionalSymptomRules;
	// Hashtable of LtaSymptomEffect objects
	private Hashtable symptomEffects;

	/**
	 * These flags record which elements are open. endElement checks the leaf flags before clearing
	 * them, so text is stored under the element that just closed.
	 */
	private boolean insideSymptomDefinition;
	private boolean insideSymptomRule;
	private boolean insideSymptomEffect;
	private boolean insideUuid;
	private boolean insideRule;
	private boolean insideEffect;
	private boolean insideXPathExpression;
	private boolean insideMessage;
	/**
	 * Cleared by patternFromLtaExpression when a rule is split on "or", and set back to true by
	 * processSymptoms after it skips that one symptom. The pattern must be computed before the
	 * append decision.
	 */
	private boolean useSymptom = true;
	private boolean additionalSymptomsCreated = false;

	private LtaSymptomDefinition lsd;
	private LtaSymptomRule lsr;
	private LtaSymptomEffect lse;
	private LtaSymptomDefinition newLsd;
	private LtaSymptomRule newLsr;

	private String currentIndex;

	private StringBuffer charStringBuffer;

	private Document document = null;
	private Element root = null;

	public LtaSymptomExtractor() {

	}

	public LtaSymptomExtractor(String productName, String productCode, String version, String destinationFileLocation) {

		this.productName = productName;
		this.productCode = productCode;
		this.version = version;
		this.destinationFileLocation = destinationFileLocation;

		symptomDefs = new Vector();
		symptomRules = new Hashtable();
		symptomEffects = new Hashtable();
		additionalSymptomDefs = new Vector();
		additionalSymptomRules = new Hashtable();

		System.out.println("product name: " + productName);
		System.out.println("product taxonomy code: " + productCode);
		System.out.println("version: " + version);
		System.out.println("destinationFileLocation: " + destinationFileLocation);
	}

	// ========================================================================
	// Document handler methods
	// ========================================================================

	// Called by the parser at the start of the document
	public void startDocument() throws SAXException {
		System.out.println("LtaSymptomExtractor startDocument()");

		insideSymptomDefinition = false;
		insideSymptomRule = false;
		insideSymptomEffect = false;

		insideUuid = false;
		insideRule = false;
		insideEffect = false;
		insideXPathExpression = false;
		insideMessage = false;
	}

	// Called by the parser at the beginning of each element
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
		System.out.println("LtaSymptomExtractor startElement() - " + localName);

		// The buffer is reset at every start tag, so endElement sees only the text since the most
		// recent start tag, not a parent's mixed content.
		charStringBuffer = new StringBuffer();

		if (localName.equals("symptomDefinition")) {
			insideSymptomDefinition = true;

			lsd = new LtaSymptomDefinition();

		} else if (localName.equals("symptomRule")) {
			insideSymptomRule = true;

			lsr = new LtaSymptomRule();

		} else if (localName.equals("symptomEffect")) {
			insideSymptomEffect = true;

			lse = new LtaSymptomEffect();

		} else if (localName.equals("uuid")) {			
			insideUuid = true;

		} else if (localName.equals("rule")) {
			insideRule = true;

		} else if (localName.equals("effect")) {
			insideEffect = true;

		} else if (localName.equals("xpathExpression")) {
			insideXPathExpression = true;

		} else if (localName.equals("message")) {
			insideMessage = true;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	public void characters(char[] ch, int start, int len) throws SAXException {
		String string = new String(ch, start, len);
		charStringBuffer.append(string);
		System.out.println("LtaSymptomExtractor characters() - " + string);
		System.out.println("LtaSymptomExtractor charStringBuffer - " + charStringBuffer.toString());
	}

	//Called by the parser at the end of each element
	public void endElement(String namespaceURI, String localName, String qName) {
		System.out.println("LtaSymptomExtractor endElement() - " + localName);

		String charString = charStringBuffer.toString();

		if (insideUuid) {
			// The last uuid read is the key used when its enclosing symptomRule or symptomEffect
			// closes, so a uuid must precede the closing tag of its own element.
			currentIndex = charStringBuffer.toString();
			if (insideSymptomDefinition) {
				lsd.setUuid(charString);
			} else if (insideSymptomRule) {
				lsr.setUuid(charString);
			} else if (insideSymptomEffect) {
				lse.setUuid(charString);
			}

		} else if (insideRule) {
			// rule and effect text is always stored on the current definition, whatever element
			// encloses it.
			lsd.setRule(charString);

		} else if (insideEffect) {
			lsd.addEffect(charString);

		} else if (insideXPathExpression) {
			lsr.setXPathExpression(charString);

		} else if (insideMessage) {

			// Message text outside a symptomEffect is dropped.
			if (insideSymptomEffect)
				lse.setRecommendationMessage(charString);
		}

		if (localName.equals("symptomDefinition")) {
			insideSymptomDefinition = false;

			symptomDefs.add(lsd);

		} else if (localName.equals("symptomRule")) {
			insideSymptomRule = false;

			symptomRules.put(currentIndex, lsr);

		} else if (localName.equals("symptomEffect")) {
			insideSymptomEffect = false;

			symptomEffects.put(currentIndex, lse);

		} else {
			if (localName.equals("uuid")) {
				insideUuid = false;

			} else if (localName.equals("rule")) {
				insideRule = false;

			} else if (localName.equals("effect")) {
				insideEffect = false;

			} else if (localName.equals("xpathExpression")) {
				insideXPathExpression = false;

			} else if (localName.equals("message")) {
				insideMessage = false;
			}
		}
	}

	public void endDocument() throws SAXException {
		System.out.println("LtaSymptomExtractor endDocument()");

		// The output file is written only after the whole input has been parsed, since definitions
		// refer to rules and effects by uuid.
		Document document = createDomDocumentFromLtaInfo();
		XMLUtils.writeDocumentToFile(destinationFileLocation, document);
	}

	// ========================================================================
	// Create in-memory DOM representation of the AutoPd LTA Symptom Data XML file
	// ========================================================================

	private Document createDomDocumentFromLtaInfo() {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		dbf.setValidating(false);
		dbf.setNamespaceAware(true);

		try {
			db = dbf.newDocumentBuilder();
			document = db.newDocument();

			root = document.createElement("LtaSymptomData");
			root.setAttribute("xmlns", "http://www.vendor.example/autopd/LTA-Symptom-Data");
			root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			root.setAttribute("xsi:schemaLocation", "http://www.vendor.example/autopd/LTA-Symptom-Data ../LTA-Symptom-Data.xsd");
			root.setAttribute("productName", productName);
			root.setAttribute("productTaxonomyCode", productCode);
			root.setAttribute("productVersion", version);
			// productName is set twice with the same value; the second call has no further effect.
			root.setAttribute("productName", productName);

			// Iterate through symptom definitions and create LTA Symptoms
			processSymptoms(symptomDefs, symptomRules);
			
			// Runs after the first pass because the split definitions and rules are only created
			// while the first pass computes patterns.
			if (additionalSymptomsCreated)
				processSymptoms(additionalSymptomDefs, additionalSymptomRules);

			document.appendChild(root);

		} catch (Exception e) {
			// Any failure is printed and the partly built or null document is still returned and
			// written.
			e.printStackTrace();
		}

		return document;
	}
	
	/**
	 * Creates an LtaSymptom XML block and populates it with 
	 * LogRecPattern and Recommendation data.
	 * The LtaSymptom element is an LTA grammar convenience for organizing Pattern to Metasymptom relationships.
	 */
	private void processSymptoms(Vector symptomDefs, Hashtable symptomRules) {
		
		// Iterate through symptom definitions and create LTA Symptoms
		for (Iterator iter = symptomDefs.iterator(); iter.hasNext();) {
			// Create new LtaSymptom element
			lsd = (LtaSymptomDefinition) iter.next();
			// Each definition becomes one LtaSymptom, holding its LogRecPattern followed by one
			// Recommendation per effect.
			Element ltaSymptom = document.createElement("LtaSymptom");

			// Associate LogRecPattern element to the symptomRule for this symptom
			String lsdRule = lsd.getRule();
			// The rule index is the same as the uuid - just lop off the leading char
			String sb = new StringBuffer(lsdRule).substring(1);
			System.out.println("lsr index - " + sb);
			// The key is the rule reference minus its first character; for a reference "#abc" the
			// key is "abc". A missing rule gives null and fails on the next line.
			lsr = (LtaSymptomRule) symptomRules.get(sb);
			String logRecPattern = patternFromLtaExpression(lsr.getXPathExpression());

			Text ltaSymptomTextNode = document.createTextNode(logRecPattern);

			Element logRecPatternNode = document.createElement("LogRecPattern");
			logRecPatternNode.setAttribute("uuid", sb);
			logRecPatternNode.appendChild(ltaSymptomTextNode);

			ltaSymptom.appendChild(logRecPatternNode);

			// Create Recommendation element for each symptom effect and append to
			// LtaSymptom
			for (Iterator iterator = lsd.getEffectList().iterator(); iterator.hasNext();) {
				String effectIndex = (String) iterator.next();
				// The index is the same as the uuid - just lop off the leading char
				sb = new StringBuffer(effectIndex).substring(1);
				System.out.println("lse index - " + sb);
				// Effects are always looked up in the field symptomEffects, also for split
				// definitions, which copy the original effect references.
				lse = (LtaSymptomEffect) symptomEffects.get(sb);

				String recommendation = null;
				StringBuffer message = new StringBuffer(lse.getRecommendationMessage());
				// Drop the credits text from the recommendation
				int credits = message.indexOf("Contributed by");
				if (-1 != credits) {
					// Keeps only the text before "Contributed by"; "Fix X Contributed by Y"
					// becomes "Fix X ".
					recommendation = message.substring(0, credits);
				} else {
					recommendation = message.toString();
				}

				Text recommendationTextNode = document.createTextNode(recommendation);				
				
				Element recommendationNode = document.createElement("Recommendation");
				recommendationNode.setAttribute("uuid", sb);
				recommendationNode.appendChild(recommendationTextNode);

				ltaSymptom.appendChild(recommendationNode);
			}

			// If this is a normal, unmodified LTA symptom - use it
			if (useSymptom)
				root.appendChild(ltaSymptom);
			// If this LTA symptom has been expanded into multiple symptoms
			// for the various disjunctive pieces of the search equation,
			// do not use this symptom.
			else
				useSymptom = true;
			}
	}

	/**
	 * Extract the search pattern from the LTA XPath expression.
	 * Return a string containing the parsed search patterns of the xpath.
	 * @param xpathExpression
	 * @return string containing search pattern string
	 */
	private String patternFromLtaExpression(String xpathExpression) {
		// Remove the LHS of the expression
		boolean isLiteral = false;
		int i = 0;
		String triggerString = ">/CommonBaseEvent[ ";
		String LGSLiteral = triggerString;
		StringBuffer working= new StringBuffer(xpathExpression);
		if (-1 != working.indexOf(triggerString)){
			// Deletes as many leading characters as the trigger is long, which assumes the trigger
			// sits at index 0.
			working = working.replace(0,LGSLiteral.length(), "");
		}		
		// With no ") and (" or ") or (", the text between the first two single quotes is the
		// pattern.
		if (-1 == working.indexOf(") and (") && -1 == working.indexOf(") or (")){
			isLiteral = true;
		}
		
		if (isLiteral){
			
			System.out.println("******************************************************************simple*");
			System.out.println("working: " + working);
			StringBuffer sb = working.delete(0,working.indexOf("'")+1);			
			sb = sb.delete(sb.indexOf("'"),sb.length());
			return KnowledgeUtils.escapeRegexMetachars(sb.toString());
			
		} else {
			
			if (-1 == working.indexOf(") or (")){
				System.out.println("*********************************************************************and*");
				// Every second quote-delimited token is a literal. Each one is regex-escaped and
				// followed by ".*", so 'a' and 'b' become a.*b.* in order.
				StringTokenizer st = new StringTokenizer(working.toString(), "'");
				StringBuffer sb = new StringBuffer();
				while (st.hasMoreTokens()){
					String discard = st.nextToken();
					System.out.println("discard: " + discard);
					if (st.hasMoreTokens()){
						String keeper = st.nextToken();
						System.out.println("keeper: " + keeper);
						sb.append(KnowledgeUtils.escapeRegexMetachars(keeper));
						sb.append(".*");
						System.out.println("sb: " + sb.toString());
					}
				}
				return sb.toString();		
			} else { 
				
				useSymptom = false;
				additionalSymptomsCreated = true;
				
				System.out.println("**********************************************************************or*");
				System.out.println("working.toString(): " + working.toString());
				
				Vector disjuncts = new Vector();
				int count = 0;
				// At most 10 splits are made, giving up to 11 disjuncts; any further ") or ("
				// stays in the last one.
				while (-1 != working.indexOf(") or (") && (count < 10)){
					System.out.println("working.substring(0, working.indexOf...: " + working.substring(0, working.indexOf(") or (")));
					disjuncts.add(working.substring(0, working.indexOf(") or (")));
					working=working.replace(0, working.indexOf(") or (") + 6, "");
					count++;
				}
				System.out.println("LAST working.toString(): " + working.toString());
				disjuncts.add(working.toString());
				
				// Expand the currently active LTA Symptom into multiple unique LTA Symptoms:
				// generate additional, separate LTA symptoms for each disjunct search target.
				
				System.out.println("disjuncts.size(): " + disjuncts.size());
				
				for (Iterator it = disjuncts.iterator(); it.hasNext();) {
					String disjunct = it.next().toString();

					newLsd = new LtaSymptomDefinition();
					// Split items get suffixes _1, _2, .... The rule reference and rule uuid get
					// the same suffix, so stripping the leading character still finds the new rule
					// in additionalSymptomRules.
					newLsd.setUuid(lsd.getUuid() + "_" + ++i);
					newLsd.setRule(lsd.getRule() + "_" + i);
					for (Iterator iter = lsd.getEffectList().iterator(); iter.hasNext();) {
						String effect = iter.next().toString();
						newLsd.addEffect(effect);
					}
					
					additionalSymptomDefs.add(newLsd);
				
					newLsr = new LtaSymptomRule();
					newLsr.setUuid(lsr.getUuid() + "_" + i);
					newLsr.setXPathExpression(disjunct);
					
					additionalSymptomRules.put(newLsr.getUuid(), newLsr);
				}
				
				// This text goes into the discarded LtaSymptom, which is left out because
				// useSymptom is now false.
				return "Not Used";
			}
		}		
	}

	/**
	 * Empty entry point.
	 * 
	 * @param args
	 *            String[]
	 */
	public static void main(String[] args) {

	}
}
