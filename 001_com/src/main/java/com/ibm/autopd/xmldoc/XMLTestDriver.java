/*
 * Runs a manual smoke test in three stages and prints each result to standard output. It first
 * calls the XMLMatch numeric and string match methods with fixed inputs. It then parses a
 * CommonBaseEvent file from a fixed local path and builds a CBEInfo from the first two
 * CommonBaseEvent elements. Finally it configures a PortalInfoCollector from the command-line
 * arguments plus one hard-coded file set and asks it to generate output. The stages share no
 * state, and any exception thrown before the last stage's try block ends main.
 */
package com.ibm.autopd.xmldoc;

import com.ibm.autopd.extract.FileSetInfo;
import com.ibm.autopd.extract.PortalInfoCollector;
import com.ibm.autopd.utils.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class XMLTestDriver 
{

    public static void main(String[] args) throws Exception 
    {
        //TEST MATCH METHODS
        System.out.println("Test xmlNumericMatch:");
        System.out.println("CV = 3, AV = 3, equals: " +
                           XMLMatch.xmlNumericMatch("3", "3",
                                                    "equalTo", false));
        System.out.println("CV = 3, AV = 4, !equals: " +
                           XMLMatch.xmlNumericMatch("3", "4",
                                                    "equalTo", true)); 
        // The non-numeric operands here and in the next case exercise the numeric match with input
        // that is not a number.
        System.out.println("CV = 3, AV = A, equals: " +
                           XMLMatch.xmlNumericMatch("3", "A",
                                                    "equalTo", false));
        System.out.println("CV = B, AV = 4, !equals: " +
                           XMLMatch.xmlNumericMatch("B", "4",
                                                    "equalTo", true)); 
        System.out.println("CV = 3, AV = 4, less than: " +
                           XMLMatch.xmlNumericMatch("3", "4",
                                                    "lessThan", false));               
        System.out.println("CV = 3, AV = 4, !less than or equal: " +
                           XMLMatch.xmlNumericMatch("3", "4",
                                                    "lessThanOrEqualTo",
                                                     true));
        System.out.println("CV = 3, AV = 4, greater than: " +
                           XMLMatch.xmlNumericMatch("3", "4",
                                                    "greaterThan", false));
        System.out.println("CV = 3, AV = 4, greater than or equal to: " +
                           XMLMatch.xmlNumericMatch("3", "4",
                                    "greaterThanOrequalTo", false));
        // This call passes an operator name that no other numeric case uses, so its printed result
        // shows how xmlNumericMatch handles an unrecognised operator.
        System.out.println("CV = 3, AV = 4, dana: " +
                           XMLMatch.xmlNumericMatch("3", "4", "dana", false));   
        
        System.out.println("Test xmlStringMatch:");
        System.out.println("CV = 3, AV = 3: " +
                           XMLMatch.xmlStringMatch("3", "3", false));
        System.out.println("CV = 3, AV = 4 (negated): " +
                           XMLMatch.xmlStringMatch("3", "4", true));
        // From here on the AV strings use pattern syntax such as .*, character classes and ranges,
        // with both single-character and multi-character CV values.
        System.out.println("CV = 3, AV = .*: " +
                           XMLMatch.xmlStringMatch("3", ".*", false));
        System.out.println("CV = 30, AV = 3.* (negated): " +
                           XMLMatch.xmlStringMatch("3", "3.*", true));
        System.out.println("CV = 3, AV = [123]: " +
                           XMLMatch.xmlStringMatch("3", "[123]", false));
        System.out.println("CV = 4, AV = [123] (negated): " +
                           XMLMatch.xmlStringMatch("4", "[123]", true));
        System.out.println("CV = 123, AV = [123]: " +
                           XMLMatch.xmlStringMatch("123", "[123]", false));
        System.out.println("CV = 123, AV = [123]* (negated): " +
                           XMLMatch.xmlStringMatch("123", "[123]*", true));
        System.out.println("CV = 123, AV = [1-3]: " +
                           XMLMatch.xmlStringMatch("123", "[1-3]", false));
        System.out.println("CV = 123, AV = [1-3]* (negated): " +
                           XMLMatch.xmlStringMatch("123", "[1-3]*", true));
        System.out.println("CV = Dana, AV = [A-Za-z]: " +
                           XMLMatch.xmlStringMatch("Dana", "[A-Za-z]", false));
        //END TEST MATCH METHODS
        
        //TEST CBEINFO
        Document xmlDoc = XMLUtils.getDocumentFromFile("c:\\AutoPD\\CBEsFromSpecModified2.xml");
    
        // getElementsByTagName returns every CommonBaseEvent element at any depth, in document
        // order.
        NodeList xmls = xmlDoc.getElementsByTagName("CommonBaseEvent");
        System.out.println("length of xmls:" + xmls.getLength());
        
        // At least two CommonBaseEvent elements are needed, because item returns null past the end
        // of the list and the toString calls below would then throw.
        Element xml1 = (Element)xmls.item(0);
        Element xml2 = (Element)xmls.item(1);
       
        System.out.println("XML1: " + xml1.toString());
        System.out.println("XML2: " + xml2.toString());
        
        // The parsed template document is discarded, so the only effect of this line is that a
        // parse failure ends main with the exception.
        XMLUtils.getDocumentFromFile("c:\\AutoPD\\pattern_template_2.xml");
        
        
        NamedNodeMap xml1Attrs = xml1.getAttributes();
        System.out.println("xml1Attrs length: " + xml1Attrs.getLength());
        // The CBEInfo is built only for what its constructor does, and the instance is not kept.
        new CBEInfo(xml1);
        
        
        NamedNodeMap xml2Attrs = xml2.getAttributes();
        System.out.println("xml2Attrs length: " + xml2Attrs.getLength());
        new CBEInfo(xml2);
        //END TEST CBEINFO
        
        //TEST PORTALINFOCOLLECTOR
         if (args.length < 8) {

            System.out.println("Usage:java XMLTestDriver problemName " +
                                                    "patternFileName " +
                                                    "levelreportoutput " +
                                                    "reportfilename " +
                                                    "productname " +
                                                    "version " + 
                                                    "autopdname " + 
                                                    "autopdversion " +                                                   
                                                    "filesetname " + 
                                                    "logfiledir " +   
                                                    "[filesetname logfiledir]*");
        }
        try {
        String problemName = args[0];
        String pdMetaFileName = args[1];
        String levelReportOutput = args[2];
        String htmlReportFileName = args[3];
        String productName = args[4];      
        String version = args[5];
        String autopdName = args[6];
        String autopdVersion = args[7];
        
        // Only the first six arguments go to the constructor; the seventh and eighth are applied
        // through setters right after.
        PortalInfoCollector infoCollector = new 
            PortalInfoCollector(problemName,
                                pdMetaFileName,
                                levelReportOutput,
                                htmlReportFileName,
                                productName,
                                version);
        
        // levelReportOutput was already given to the constructor, and this setter applies the same
        // value again.
        infoCollector.setLevelReport(levelReportOutput);
        infoCollector.setAutoPDName(autopdName);
        infoCollector.setAutoPDVersion(autopdVersion);
        
        // The file set is fixed in code: it is named xmllog, reads from c:/temp with latest-time
        // filtering on, and is registered under its own name. The filesetname and logfiledir
        // arguments listed in the usage text are not read.
        FileSetInfo fileSetInfo = new FileSetInfo();
        fileSetInfo.setFileSetName("xmllog");
        fileSetInfo.setProperty(FileSetInfo.FILESET_DIR,"c:/temp" );
        fileSetInfo.setProperty(FileSetInfo.FILTER_BY_LATEST_TIME, "true");
        infoCollector.setFileSetInfo("xmllog",fileSetInfo);
        
        
        // generateOutput runs after every setter above, so it sees the level report, the names,
        // the versions and the file set.
        infoCollector.generateOutput();
        
        System.out.println(infoCollector.getCurrentTimeStamp());
        
    }catch (Exception e){
        // This text lists startTime and timePattern in the places where the first usage message
        // lists autopdname and autopdversion.
        System.out.println("Usage:java PortalInfoCollector problemName " +
            "patternFileName " +
            "levelreportoutput " +
            "reportfilename " +
            "productname " +
            "version " + 
            "startTime " +
            "timePattern " +
            "filesetname " + 
            "logfiledir " +   
            "[filesetname logfiledir]*");
        System.out.println("");
        e.printStackTrace();
        }
        //END TEST PORTALINFOCOLLECTOR
        
        
    }

}
