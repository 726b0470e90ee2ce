package com.valronor.vtool;
import com.valronor.vtool.result.ResultReporter;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Compares dataset.xml with the hub metadata held in out-hub-meta entries. Results go into a map
 * keyed by message text, with the rule code, sometimes followed by "|location", as the value.
 * Because Map.put replaces, identical messages are reported once.
 */
public class ArticleXmlChecker extends ResultReporter{

    private static Logger logger = LoggerFactory.getLogger(ArticleXmlChecker.class);
    private static Map<String,String> cachedResults = null;
    static Map<String,String> cachedValues = null;

    private void checkDatasetAgainstHubs(File target, Document doc, Document outDoc, Map<String,String> errors, boolean checkJournal, boolean checkBooks, Map<String,String> properties) {
        String itemType = "";
        
        // The root element must carry a namespace URI. The type depends on whether that URI
        // contains "journal", tested first, or "book". With neither, itemType stays "" and every
        // check gated on item type is skipped.
        if(doc.getDocumentElement().getNamespaceURI().contains("journal")) {
            itemType = "journal-item";
        } else if(doc.getDocumentElement().getNamespaceURI().contains("book")) {
            itemType = "book-item";
        }
        
        // The union also selects journal-issue and book-project. Their PII and DOI paths select
        // nothing, so they add no keys, but their error positions are still read.
        NodeList items = evaluateNodeList("*:dataset-content/*:journal-item|*:dataset-content/*:journal-issue|*:dataset-content/*:book-project|*:dataset-content/*:book-item", doc.getDocumentElement());
        NodeList issues = evaluateNodeList("*:dataset-content/*:journal-issue|*:dataset-content/*:book-project", doc.getDocumentElement());
        NodeList includes = evaluateNodeList("*:out-hub-meta/*:xml-metadata|*:out-hub-meta/*:xml-metadata/*:hub-information/*:hub-item", outDoc.getDocumentElement());
        NodeList out_hub_meta = evaluateNodeList("*:out-hub-meta/*:xml-metadata", outDoc.getDocumentElement());

        ArrayList<String> validDatasetPiis = new ArrayList<String>();
        ArrayList<String> addOnLeaders_keys = new ArrayList<String>();
        ArrayList<String> addOnItems_keys = new ArrayList<String>();
        ArrayList<String> validOutHubPiiDoi_keys = new ArrayList<String>();
        ArrayList<String> validDatasetDois = new ArrayList<String>();
        ArrayList<String> validDatasetPiiDoi_keys = new ArrayList<String>();
        Map<String,String> validDatasetPiiBranch= new Hashtable<String,String>();
        Map branch=new  Hashtable<String,String>();
        Map<String,String> validOutHubAddOnLeaders_keys = new Hashtable<String,String>();
        Map<String,String> validOutHubTypes_keys = new Hashtable<String,String>();
        ArrayList<String> validOutHubPiis = new ArrayList<String>();
        ArrayList<String> validOutHubDois = new ArrayList<String>();
        String piiErrorPosition = "";
        String doiErrorPosition = "";
        
        for(int i = 0; i < items.getLength(); i++) {
            // preceding-sibling with [1] picks the nearest issue or project before this item. An
            // item is thus tied to the hub file of the issue or project that precedes it in
            // dataset.xml.
            String path = evaluateString("preceding-sibling::*:journal-issue[1]/*:files-info/*:ml[1]/*:pathname|preceding-sibling::*:book-project[1]/*:files-info/*:ml[1]/*:pathname", items.item(i));

            // Pathnames are resolved against the dataset's directory: target "/d/set/dataset.xml"
            // with "iss1/hub.xml" gives "/d/set/iss1/hub.xml". File.toURI adds a trailing "/" only
            // when that directory exists. Without it, resolve replaces the base's last segment
            // instead of appending.
            File outFile = new File(new File(target.getParent()).toURI().resolve(path));

            // Items of type batch-placeholder yield no PII or DOI here and so take no part in PII
            // or DOI matching.
            String pii = evaluateString("(*:journal-item-unique-ids/*:pii[not(../../@type = 'batch-placeholder')]|*:book-item-unique-ids/*:pii)", items.item(i));

            String doi = evaluateString("(*:journal-item-unique-ids/*:doi[not(../../@type = 'batch-placeholder')]|*:book-item-unique-ids/*:doi)", items.item(i));

            piiErrorPosition = evaluateString("(*:journal-item-unique-ids/*:pii/@error-position|*:journal-issue-unique-ids/*:pii/@error-position|*:book-item-unique-ids/*:pii/@error-position|*:book-project-unique-ids/*:pii/@error-position)",items.item(i));

            doiErrorPosition = evaluateString("(*:journal-item-unique-ids/*:doi/@error-position|*:journal-issue-unique-ids/*:doi/@error-position|*:book-item-unique-ids/*:doi/@error-position|*:book-project-unique-ids/*:doi/@error-position)",items.item(i));

            // Only items of type with-add-ons count as add-on leaders.
            String addOnPii = evaluateString("*:journal-item-unique-ids/*:pii[../../@type = 'with-add-ons']", items.item(i));

            // The placeholder PII is paired with the leader PII from batch/pii, forming
            // path|item|leader to match the hub add-on keys.
            String batchPlaceholderPii = evaluateString("*:journal-item-unique-ids/*:pii[../../*:journal-item-properties/*:batch]", items.item(i));

            String addOnLeaderPii = evaluateString("*:journal-item-properties/*:batch/*:pii", items.item(i));

            String bookBranch = evaluateString("*:book-item-properties/*:branch", items.item(i));

            // Positions are wrapped as "<pos>" to be appended to messages. An empty position stays
            // empty, so the message gets no suffix.
            if(!piiErrorPosition.equals("")){
                piiErrorPosition = "<" + piiErrorPosition + ">";

            }

            if(!doiErrorPosition.equals("")){
                doiErrorPosition = "<" + doiErrorPosition + ">";

            }

            if (!pii.equals("")){
                // Dataset keys use the File's absolute path string, while hub keys use @path as
                // written. The two only meet when the hub stores the same absolute path.
                validDatasetPiis.add(outFile + "|" + pii);
            }

            if(!pii.equals("") && !bookBranch.equals("")){
                validDatasetPiiBranch.put(outFile + "|" + pii,  bookBranch);
            }

            if(!addOnPii.equals("")) {
                addOnLeaders_keys.add(outFile + "|" + addOnPii);
            }

            if(!batchPlaceholderPii.equals("")){
                addOnItems_keys.add(outFile + "|" + batchPlaceholderPii + "|" + addOnLeaderPii);
            }

            if(!doi.equals("")){
                validDatasetDois.add(outFile + "|" + doi);
                // pii may be empty here, giving "file||doi". The hub side builds the same shape,
                // so such keys can still match.
                validDatasetPiiDoi_keys.add(outFile + "|" + pii + "|" + doi);
            }

        }

        for(int i = 0; i < includes.getLength(); i++) {
            String path = evaluateString("ancestor::*:out-hub-meta/@path", includes.item(i));

            // Only hub items with role add-on give an add-on key. Its value is the role, and the
            // key carries the PII of a preceding add-on-leader sibling.
            String abstractPii = evaluateString("*:hub-item-pii[../@role = 'add-on']", includes.item(i));
            String addOnLeaderPii = evaluateString("preceding-sibling::*:hub-item[@type='add-on-leader']/*:hub-item-pii", includes.item(i));
            String outPii = evaluateString("*:hub-item-pii", includes.item(i));
            String outDoi = evaluateString("*:hub-item-doi", includes.item(i));
            String outType = evaluateString("@type", includes.item(i));
            String outRole = evaluateString("@role", includes.item(i));
            String bookRole = evaluateString("@branch", includes.item(i));
            if(!outPii.equals("")){
                validOutHubPiis.add(path + "|" + outPii);
            }

            if(!abstractPii.equals("") && !outRole.equals("")) {
                validOutHubAddOnLeaders_keys.put(path + "|" + abstractPii + "|" + addOnLeaderPii, outRole);
            }

            if(!outPii.equals("") && !outType.equals("")){
                validOutHubTypes_keys.put(path + "|" + outPii, outType);
            }
//  branch key: path|hub PII, value: book-item branch
            if(!outPii.equals("") && !outPii.equals("") && !bookRole.equals("")){
                branch.put(path + "|" + outPii, bookRole);
            }
            if(!outDoi.equals("")){
                validOutHubDois.add(path + "|" + outDoi);
                validOutHubPiiDoi_keys.add(path + "|" + outPii + "|" + outDoi);
            }

        }

        // checkJournal takes precedence. With both flags set, the checkBooks branch does not run.
        if(checkJournal) {
            for (int i = 0; i < issues.getLength(); i++) {
                String outIssn = evaluateString("*:journal-issue-properties/*:issn", issues.item(i));
                String issnErrorPosition = evaluateString("*:journal-issue-properties/*:issn/@error-position", issues.item(i));
                String volNumErrorPosition = evaluateString("*:journal-issue-properties/*:volume-issue-number/@error-position", issues.item(i));

                String outIssFirst = evaluateString("*:journal-issue-properties/*:volume-issue-number/*:iss-first", issues.item(i));
                String outVolFirst = evaluateString("*:journal-issue-properties/*:volume-issue-number/*:vol-first", issues.item(i));
                String outVolLast = evaluateString("*:journal-issue-properties/*:volume-issue-number/*:vol-last", issues.item(i));
                String outIssLast = evaluateString("*:journal-issue-properties/*:volume-issue-number/*:iss-last", issues.item(i));
                String outSuppl = evaluateString("*:journal-issue-properties/*:volume-issue-number/*:suppl", issues.item(i));

                //get issue piis from dataset.xml and issue.xml
                String issuePiiErrorPosition = evaluateString("(*:journal-item-unique-ids/*:pii/@error-position|*:journal-issue-unique-ids/*:pii/@error-position|*:book-item-unique-ids/*:pii/@error-position|*:book-project-unique-ids/*:pii/@error-position)",issues.item(i));

                //get issue dois from dataset.xml and issue.xml
                String issueDoiErrorPosition = evaluateString("(*:journal-item-unique-ids/*:doi/@error-position|*:journal-issue-unique-ids/*:doi/@error-position|*:book-item-unique-ids/*:doi/@error-position|*:book-project-unique-ids/*:doi/@error-position)",issues.item(i));

                String outIssuePii = evaluateString("*:journal-issue-unique-ids/*:pii[not(../../@type = 'batch-placeholder')]|*:book-project-unique-ids/*:pii", issues.item(i));
                String outIssueDoi = evaluateString("*:journal-issue-unique-ids/*:doi[not(../../@type = 'batch-placeholder')]", issues.item(i));
                String path = evaluateString("*:files-info/*:ml[1]/*:pathname", issues.item(i));
                File outFile = new File(new File(target.getParent()).toURI().resolve(path));

                // Every out-hub-meta is scanned, but only one whose @path equals the issue file's
                // absolute path is checked. An issue with no matching entry produces no
                // issue-level error in this loop.
                for(int j = 0; j < out_hub_meta.getLength(); j++) {
                    //get out-hub-meta for id versus location matching
                    String mlPath = evaluateString("ancestor::*:out-hub-meta/@path", out_hub_meta.item(j));
                    //get version numbers from out-hub-meta
                    String outHubIssn = evaluateString("*:xml-issn", out_hub_meta.item(j));
                    String outHubVolFirst = evaluateString("*:xml-vol-first", out_hub_meta.item(j));
                    String outHubIssFirst = evaluateString("*:xml-iss-first", out_hub_meta.item(j));
                    String outHubVolLast = evaluateString("*:xml-vol-last", out_hub_meta.item(j));
                    String outHubIssLast = evaluateString("*:xml-iss-last", out_hub_meta.item(j));
                    String outHubSuppl = evaluateString("*:xml-suppl", out_hub_meta.item(j));
                    //match issue number from dataset.xml to location of out-hub-meta xml-metadata
                    if (outFile.getAbsolutePath().equals(mlPath)) {
                        if(!issuePiiErrorPosition.equals("")){
                            issuePiiErrorPosition = "<" + issuePiiErrorPosition + ">";

                        }

                        if(!issueDoiErrorPosition.equals("")){
                            issueDoiErrorPosition = "<" + issueDoiErrorPosition + ">";

                        }

                        String xmlpii = evaluateString("*:xml-pii", out_hub_meta.item(j));
                        String  xmldoi = evaluateString("*:xml-doi", out_hub_meta.item(j));
                        //check OUT511
                        if(!outIssuePii.equals(xmlpii)) {
                            // Journals report OUT511 with a location prefix in the key. Books
                            // report OUT539 with the message alone as key.
                            if(itemType.equalsIgnoreCase("journal-item")){
                            errors.put(mlPath + "|" + ":The issue PII " + outIssuePii + " in dataset.xml is not equal to the issue PII in the corresponding issue XML." + issuePiiErrorPosition, "OUT511" + "|" + outFile.getAbsolutePath());
                            } else  if(itemType.equalsIgnoreCase("book-item")){
                                errors.put("The book-project PII " + outIssuePii + " in dataset.xml is not equal to the book-project PII in the corresponding book hub XML." + issuePiiErrorPosition, "OUT539");
                            }


                        }

                        //check OUT515
                        if((!outIssueDoi.equals("") && !outIssueDoi.equals(xmldoi))) {
                            // OUT515 needs a dataset DOI and OUT516 needs a hub DOI. When both
                            // exist and differ, both are reported; when both are empty, neither
                            // fires.
                            errors.put(mlPath + "|" + ":The issue DOI  " + outIssueDoi + " in dataset.xml is not equal to the issue DOI in the corresponding issue XML." +  issueDoiErrorPosition, "OUT515" + "|" + mlPath);
                        }
                        //check OUT516
                        if(!xmldoi.equals("") && !xmldoi.equals(outIssueDoi)) {
                            errors.put(mlPath + "|" + ":The issue DOI  " + xmldoi + " in issue.xml is not equal to the issue DOI in the corresponding issue in dataset.xml.", "OUT516" + "|" + mlPath);
                        }
                        //check OUT524
                        if(!issnErrorPosition.equals("")){
                            issnErrorPosition = "<" + issnErrorPosition + ">";
                        }

                        if(!volNumErrorPosition.equals("")){
                            volNumErrorPosition = "<" + volNumErrorPosition + ">";
                        }

                        // The comparison is an exact string match, so an ISSN missing on both
                        // sides counts as equal.
                        if(!outIssn.equals(outHubIssn)) {
                            errors.put(mlPath + "|" + ":The issue ISSN " + outIssn + " in the dataset.xml is not equal to the ISSN in the issue XML." + issnErrorPosition, "OUT524" + "|" + mlPath);
                        }
                        //check OUT525
                        if(!outVolFirst.equals(outHubVolFirst) || !outVolLast.equals(outHubVolLast) || !outIssFirst.equals(outHubIssFirst) || !outIssLast.equals(outHubIssLast) || !outSuppl.equals(outHubSuppl)) {
                            // All five fields are compared as exact strings. "1" and "01" differ,
                            // and a field missing on both sides counts as equal.
                            errors.put(mlPath + "|" + ":The volume/issue information is not equal to the information in the issue XML." + volNumErrorPosition, "OUT525" + "|" + mlPath);
                        }
                    }
                }
            }

            for(int i = 0; i < validDatasetPiis.size(); i++){
                if(!validOutHubPiis.contains(validDatasetPiis.get(i))){
                    // The location is everything before the first "|", so paths must not contain
                    // "|". "/d/iss1/hub.xml|P1" splits into "/d/iss1/hub.xml" and "P1".
                    String pii = validDatasetPiis.get(i).substring(validDatasetPiis.get(i).indexOf("|") + 1);
                    String location = validDatasetPiis.get(i).substring(0,validDatasetPiis.get(i).indexOf("|"));
                    errors.put(location + "|" + ":PII " + pii + " in dataset.xml does not occur in an included item in the corresponding issue XML.", "OUT512" + "|" + location);
                }
            }

            for(int i = 0; i < validOutHubPiis.size(); i++){
                if(!validDatasetPiis.contains(validOutHubPiis.get(i))){
                    String pii = validOutHubPiis.get(i).substring(validOutHubPiis.get(i).indexOf("|") + 1);
                    String location = validOutHubPiis.get(i).substring(0,validOutHubPiis.get(i).indexOf("|"));
                    errors.put(location + "|" + ":Included item PII " + pii + " in issue.xml does not occur as an item PII in the corresponding issue in dataset.xml.", "OUT513" + "|" + location);
                }
            }

            for(int i = 0; i < validDatasetPiiDoi_keys.size(); i++){
                if(!validOutHubPiiDoi_keys.contains(validDatasetPiiDoi_keys.get(i))){
                    // The key is location|PII|DOI, so "/d/h.xml|P1|D1" gives pii "P1", doi "D1"
                    // and location "/d/h.xml". An item with a DOI but no PII has an empty middle
                    // segment.
                    String piiDoi = validDatasetPiiDoi_keys.get(i).substring(validDatasetPiiDoi_keys.get(i).indexOf("|") + 1);
                    String pii = piiDoi.substring(0, piiDoi.indexOf("|"));
                    String doi = piiDoi.substring(piiDoi.indexOf("|") + 1);
                    String location = validDatasetPiiDoi_keys.get(i).substring(0,validDatasetPiiDoi_keys.get(i).indexOf("|"));
                    // Placing the PII before the location makes the map key differ per item, even
                    // when the DOI text repeats.
                    errors.put(pii + location + "|" + ":DOI " + doi + " in dataset.xml does not occur in the corresponding included item in the corresponding issue XML.", "OUT517" + "|" + location);
                }

            }

            for(int i = 0; i < validOutHubPiiDoi_keys.size(); i++){
                if(!validDatasetPiiDoi_keys.contains(validOutHubPiiDoi_keys.get(i))){
                    String piiDoi = validOutHubPiiDoi_keys.get(i).substring(validOutHubPiiDoi_keys.get(i).indexOf("|") + 1);
                    String pii = piiDoi.substring(0, piiDoi.indexOf("|"));
                    String doi = piiDoi.substring(piiDoi.indexOf("|") + 1);
                    String location = validOutHubPiiDoi_keys.get(i).substring(0,validOutHubPiiDoi_keys.get(i).indexOf("|"));
                    errors.put(pii + location + "|" + ":Included item DOI " + doi + " in issue.xml does not occur as an item DOI in the corresponding issue in dataset.xml.", "OUT518" + "|" + location);
                }
            }
            //match Book-Item with Book-project - Start
            } else if(checkBooks) {
            for (int i = 0; i < issues.getLength(); i++) {
                String outIssn = evaluateString("*:journal-issue-properties/*:issn", issues.item(i));
                String issnErrorPosition = evaluateString("*:journal-issue-properties/*:issn/@error-position", issues.item(i));
                String outIsbn = evaluateString("*:journal-issue-properties/*:isbn", issues.item(i));
                String isbnErrorPosition = evaluateString("*:journal-issue-properties/*:isbn/@error-position", issues.item(i));
                String volNumErrorPosition = evaluateString("*:journal-issue-properties/*:volume-issue-number/@error-position", issues.item(i));
                String outIssFirst = evaluateString("*:journal-issue-properties/*:volume-issue-number/*:iss-first", issues.item(i));
                String outVolFirst = evaluateString("*:journal-issue-properties/*:volume-issue-number/*:vol-first", issues.item(i));
                String outVolLast = evaluateString("*:journal-issue-properties/*:volume-issue-number/*:vol-last", issues.item(i));
                String outIssLast = evaluateString("*:journal-issue-properties/*:volume-issue-number/*:iss-last", issues.item(i));
                String outSuppl = evaluateString("*:journal-issue-properties/*:volume-issue-number/*:suppl", issues.item(i));
                //get issue piis from dataset.xml and issue hub.xml
                piiErrorPosition = evaluateString("(*:journal-item-unique-ids/*:pii/@error-position|*:journal-issue-unique-ids/*:pii/@error-position|*:book-item-unique-ids/*:pii/@error-position|*:book-project-unique-ids/*:pii/@error-position)",issues.item(i));
                //get issue dois from dataset.xml and issue hub.xml
                doiErrorPosition = evaluateString("(*:journal-item-unique-ids/@error-position|*:journal-issue-unique-ids/@error-position|*:book-item-unique-ids/@error-position|*:book-project-unique-ids/@error-position)",issues.item(i));
                //get jid from dataset.xml
                String outJid = evaluateString("(*:journal-item-unique-ids/*:jid-aid/*:jid|*:journal-issue-properties/*:jid)", issues.item(i));
                String jidErrorPosition = evaluateString("(*:journal-item-unique-ids/*:jid-aid/*:jid/@error-position|*:journal-issue-properties/*:jid/@error-position)", issues.item(i));
                String outIssuePii = evaluateString("*:journal-issue-unique-ids/*:pii[not(../../@type = 'batch-placeholder')]|*:book-project-unique-ids/*:pii", issues.item(i));
                String outIssueDoi = evaluateString("*:journal-issue-unique-ids/*:doi[not(../../@type = 'batch-placeholder')]|*:book-project-unique-ids/*:doi", issues.item(i));
                String path = evaluateString("*:files-info/*:ml[1]/*:pathname", issues.item(i));
                String manualDTDErrorPosition=evaluateString("*:files-info/*:ml/*:dtd-version/@error-position", issues.item(i));
                if(!manualDTDErrorPosition.equals("")){
                    manualDTDErrorPosition = "<" + manualDTDErrorPosition + ">";
                }
                String dtdversiondataset=evaluateString("*:files-info/*:ml/*:dtd-version", issues.item(i));
                File outFile = new File(new File(target.getParent()).toURI().resolve(path));
                for (int j = 0; j < out_hub_meta.getLength(); j++) {
                    //get out_hub_meta for id versus location matching
                    String mlPath = evaluateString("ancestor::*:out-hub-meta/@path", out_hub_meta.item(j));
                    //get version numbers from out_hub_meta
                    String bookHubJid = evaluateString("*:xml-jid", out_hub_meta.item(j));
                    String bookHubIssn = evaluateString("*:xml-issn", out_hub_meta.item(j));
                    String bookHubIsbn = evaluateString("*:xml-isbn", out_hub_meta.item(j));
                    String bookHubVolFirst = evaluateString("*:xml-vol-first", out_hub_meta.item(j));
                    String bookHubIssFirst = evaluateString("*:xml-iss-first", out_hub_meta.item(j));
                    String bookHubVolLast = evaluateString("*:xml-vol-last", out_hub_meta.item(j));
                    String bookHubIssLast = evaluateString("*:xml-iss-last", out_hub_meta.item(j));
                    String bookHubSuppl = evaluateString("*:xml-suppl", out_hub_meta.item(j));
                    String rootType=evaluateString("*:xml-root", out_hub_meta.item(j));
                    evaluateString("*:pdf-metadata", out_hub_meta.item(j));
                    String dtdpublicid=evaluateString("*:publicid", out_hub_meta.item(j));
                    //match issue number from dataset.xml to location of out-hub-meta xml-metadata
                    if (outFile.getAbsolutePath().equals(mlPath)) {
                        if(!piiErrorPosition.equals("")){
                            piiErrorPosition = "<" + piiErrorPosition + ">";

                        }
                        if(!doiErrorPosition.equals("")){
                            doiErrorPosition = "<" + doiErrorPosition + ">";

                        }
                        String xmlpii = evaluateString("*:xml-pii", out_hub_meta.item(j));
                        String  xmldoi = evaluateString("*:xml-doi", out_hub_meta.item(j));
                        //check CON-ITI002a, CON-ITI004a, CON-ITI012a - PII against the hub file
                        if(!outIssuePii.equals(xmlpii)) {
                            // Journal PII mismatches are reported only against a serial-issue hub.
                            // For books, the hub root chooses CON-ITI012a for book-metadata and
                            // CON-ITI004a otherwise.
                            if(itemType.equals("journal-item")&&rootType.equals("serial-issue")) {
                                errors.put("The PII in the dataset.xml file (" + outIssuePii + ") must be the same as the PII in the issue hub file (" + xmlpii + ")." + piiErrorPosition, "CON-ITI002a");
                            }
                            else if(itemType.equals("book-item")){
                                if(!rootType.equals("book-metadata")){
                                errors.put("The PII in the dataset.xml file (" + outIssuePii + ") must be the same as the PII in the book hub file (" + xmlpii + ")." + piiErrorPosition, "CON-ITI004a");
                            }if(rootType.equals("book-metadata")){
                                errors.put("The PII in the dataset.xml file (" + outIssuePii + ") must be the same as the PII in the book metadata file (" + xmlpii + ")." + piiErrorPosition, "CON-ITI012a");
                            }

                        }
                        }

                            //check CON-ITI012g - book-project doi against the book metadata file
                            String schema=evaluateString("root()/*[1]/@schema-version", issues.item(i));
                            // The root schema-version is parsed as a decimal number, so it must be
                            // present and numeric, or Double.parseDouble throws and ends the whole
                            // check. The test is numeric: "2021.2" and "2022.1" pass, while
                            // "2021.10" reads as 2021.1 and falls below 2021.2.
                            double schemaversion =  Double.parseDouble(schema);
                            if (schemaversion >= 2021.2) {
                                // This condition amounts to any difference between the two DOIs;
                                // both empty passes.
                                if (rootType.equals("book-metadata") && ((!"".equals(outIssueDoi) && !outIssueDoi.equals(xmldoi)) || ("".equals(outIssueDoi) && !"".equals(xmldoi)))) {
                                    errors.put("The DOI in the dataset.xml file (" + outIssueDoi + ") must be the same as the DOI in the book metadata file (" + xmldoi + "), or both should be absent." + "<" + doiErrorPosition + ">", "CON-ITI012g");
                                }
                            }
                            //check CON-ITI002b, CON-ITI004b - doi not matching with the hub file
                                if(!outIssueDoi.equals(xmldoi)) {
                                // Both DOIs empty counts as a match.
                                if(itemType.equals("journal-item") && rootType.equals("serial-issue")) {
                                    errors.put("The DOI in the dataset.xml file (" + outIssueDoi + ") must be the same as the DOI in the issue hub file (" + xmldoi + "), or both should be absent." + doiErrorPosition, "CON-ITI002b");
                                }
                                if(itemType.equals("book-item")) {
                                    if(!rootType.equals("book-metadata")){
                                            errors.put("The DOI in the dataset.xml file (" + outIssueDoi + ") must be the same as the DOI in the book hub file (" + xmldoi + "), or both should be absent." + doiErrorPosition, "CON-ITI004b");
                                    }
                            }
                                }

                        if(!jidErrorPosition.equals("")){
                            jidErrorPosition = "<" + jidErrorPosition + ">";
                        }
                        if (!outJid.equals(bookHubJid)) {
                            if(itemType.equals("journal-item") && rootType.equals("serial-issue")) {
                                errors.put("The JID in the dataset.xml file (" + outJid + ") must be the same as the JID in the issue hub file (" + bookHubJid + ")." + jidErrorPosition, "CON-ITI002c");

                            }
                              }
                        if(!issnErrorPosition.equals("")){ issnErrorPosition = "<" + issnErrorPosition + ">"; }
                        if(!volNumErrorPosition.equals("")) { volNumErrorPosition = "<" + volNumErrorPosition + ">"; }

                        //check CON-ITI002g - ISBN matching
                        if(itemType.equals("journal-item") && rootType.equals("serial-issue")) {
                        // ISBN, ISSN and volume-issue are compared only for journals against a
                        // serial-issue hub.
                        if(!isbnErrorPosition.equals("")){isbnErrorPosition = "<" + isbnErrorPosition + ">";}
                            if (!outIsbn.equals(bookHubIsbn)) {
                                String isbn = "The ISBN in the dataset.xml file (" + outIsbn + ") must be the same as the ISBN in the issue hub file (" + bookHubIsbn + ").";
                                errors.put(isbn + isbnErrorPosition, "CON-ITI002g");
                            }
                            //check CON-ITI002d - ISSN doesn't match in serial issue hub
                            if (!outIssn.equals(bookHubIssn)) {
                                String issn = "The ISSN in the dataset.xml file (" + outIssn + ") must be the same as the ISSN in the issue hub file (" + bookHubIssn + ").";
                                errors.put(issn + issnErrorPosition, "CON-ITI002d");
                            }
                            //check CON-ITI002e - volume issue - element- value not matching with issue hub
                                if (!outVolFirst.equals(bookHubVolFirst) || !outVolLast.equals(bookHubVolLast) || !outIssFirst.equals(bookHubIssFirst) || !outIssLast.equals(bookHubIssLast) || !outSuppl.equals(bookHubSuppl)) {
                                String volNum = "The volume-issue information in the dataset.xml file must be the same as the volume-issue information in the issue hub file.";
                                errors.put(volNum + volNumErrorPosition, "CON-ITI002e");
                            }
                        }

                        //check CON-ITI002f = wrong dtd
                        try {
                            // The dataset dtd-version is split on single spaces. Journals expect
                            // two parts with the version second. Books expect three, with the
                            // version second and the root name third, as in "A 5.6 book-metadata".
                            // Any other count skips the DTD check without an error.
                            String dtdsplit[] = dtdversiondataset.split(" ");
                            //extract the DTD version from the public identifier
                            String dtdpublicidentifier="";
                            try {
                                // Keeps the text between "DTD version " and "//EN//XML", so
                                // "-//X//DTD version 5.6//EN//XML" gives "5.6". A public
                                // identifier without that pattern comes back whole, so the
                                // comparison below fails.
                                dtdpublicidentifier= dtdpublicid.replaceAll(".*DTD version (.*)//EN//XML", "$1");
                            } catch(NullPointerException npe) {
                                logger.error("Xmldtdversion or publicidentifier may be null");
                                // The entry's value is a blank code. dtdpublicidentifier stays ""
                                // and the checks below still run.
                                errors.put("xmldtdversion or publicidentifier may be null", " ");
                            }
                            if(itemType.equals("journal-item")&& rootType.equals("serial-issue")) {
                                if ((dtdsplit.length == 2) && (!dtdsplit[1].equals(dtdpublicidentifier))) {
                                    String dtdVersion = "The DTD version (" + dtdversiondataset + ") must match the information in the issue hub file.";
                                    errors.put(dtdVersion + manualDTDErrorPosition, "CON-ITI002f");

                                }
                            } else if(itemType.equals("book-item")) {
                                if(!rootType.equals("book-metadata")){
                                // The third part is compared with the hub's xml-root, ignoring
                                // case.
                                if ((dtdsplit.length == 3) && (!dtdsplit[1].equals(dtdpublicidentifier) || !(evaluateString("*:xml-root",out_hub_meta.item(j)).equalsIgnoreCase(dtdsplit[2])))) {
                                    String dtdVersion = "The DTD version (" + dtdsplit[1] + ") must match the information in the book hub file.";
                                    errors.put(dtdVersion + manualDTDErrorPosition, "CON-ITI004f");
                                }
                                }
                                if(rootType.equals("book-metadata")){
                                    if ((dtdsplit.length == 3) && (!dtdsplit[1].equals(dtdpublicidentifier) || !(evaluateString("*:xml-root", out_hub_meta.item(j)).equalsIgnoreCase(dtdsplit[2])))) {
                                    String dtd = "The DTD version (" + dtdsplit[1] + ") must match the information in the book metadata file.";
                                    errors.put(dtd + manualDTDErrorPosition, "CON-ITI012f");
                                }
                                    }
                            }

                        } catch(ArrayIndexOutOfBoundsException ae) {
                            logger.error("The parts of dataset dtd version may be exceeded from its level");
                            errors.put("The parts of dataset dtd version may be exceeded from its level", " ");
                        }
                        //check ISBN between dataset and book file
                        if(properties.containsKey("dataset-isbn")){
                            String isbnnum = properties.get("dataset-isbn");
                            String dprop = "";
                            // A trailing "<...>" on the property is its error position: "I1<4:7>"
                            // gives isbnnum "I1" and dprop "<4:7>". Only CON-ITI012b reports that
                            // position; CON-ITI004d uses the pathname position. An empty ISBN
                            // skips both checks.
                            if(isbnnum.matches(".*<[^>]+>$")){
                                dprop=isbnnum.replaceFirst(".*(<[^>]+>$)","$1");
                                isbnnum=isbnnum.replaceFirst("(.*)<[^>]+>$","$1");

                            }
                            // This is read from the whole dataset, so every issue gets the same
                            // position.
                            String pathName =evaluateString("*:dataset-content/*:book-project/*:files-info/*:ml/*:pathname/@error-position", doc.getDocumentElement());
                            //get position of the pathname to display position of exception
                            if(!pathName.equals("")) {
                                pathName = "<" + pathName + ">";
                            }
                            if(!isbnnum.isEmpty() && !isbnnum.equals(bookHubIsbn)){
                                if(itemType.equals("book-item")) {
                                    if(!rootType.equals("book-metadata")) {
                                    errors.put("The ISBN in the dataset.xml file (" + isbnnum + ") must be the same as the ISBN in the book item file (" + bookHubIsbn + ")." + pathName, "CON-ITI004d");
                                }
                                    if(rootType.equals("book-metadata")) {
                                        errors.put("The ISBN in the dataset.xml file (" + isbnnum + ") must be the same as the ISBN in the book metadata file (" + bookHubIsbn + ")." + dprop, "CON-ITI012b");
                                    }
                                }
                            }
                        }

                        //check CON-ITI012c - web-pdf
                        if((itemType.equals("book-item")) && rootType.equals("book-metadata")){
                            String property= evaluateString("*:files-info/*:web-pdf/*:pdf-property",issues.item(i));
                            String webproperty= evaluateString("*:files-info/*:web-pdf/*:pdf-property/@error-position",issues.item(i));
                            if(!webproperty.equals("")){
                                webproperty = "<" + webproperty + ">";

                            }
                            // The value must equal this exact text, including word order and
                            // single spaces. A missing pdf-property reads as "" and is reported.
                            if(!property.equals("DISTILLED OPTIMIZED BOOKMARKED")){
                                errors.put("The web-pdf file should be DISTILLED OPTIMIZED BOOKMARKED."+webproperty, "CON-ITI012c");
                            }
                        }
                        }
                }
            }

                // This checks the dataset-to-hub direction, for journals only. The appended
                // position is whatever piiErrorPosition held last.
                for(int i = 0; i < validDatasetPiis.size(); i++){
                    if(!validOutHubPiis.contains(validDatasetPiis.get(i))){
                        String pii = validDatasetPiis.get(i).substring(validDatasetPiis.get(i).indexOf("|") + 1);
                        String location = validDatasetPiis.get(i).substring(0,validDatasetPiis.get(i).indexOf("|"));
                        if(itemType.equals("journal-item")) {
                            errors.put("Journal-item " + pii + " does not appear in the issue hub file." + piiErrorPosition, "CON-HUB001a");
                        }
                    }
                }


                if(itemType.equals("book-item")){
                    for (Map.Entry m : validDatasetPiiBranch.entrySet()) {
                        String key = (String)((Map.Entry) m).getKey();
                        String bookBranch = (String)((Map.Entry) m).getValue();
                        String customPiiName = key.substring(key.indexOf("|") + 1);
                        // This text search over the whole map's string form only gates the exact
                        // loop below. If the PII text appears nowhere in it, the item is reported
                        // missing at once. The loop compares PIIs across all hub paths, ignoring
                        // location, and compares branches ignoring case.
                        if(branch.toString().contains(customPiiName)){
                            for (Map.Entry k : (Set<Map.Entry>) branch.entrySet()) {
                                String key1 = ((Map.Entry) k).getKey().toString();
                                String puiFromHub = key1.substring(key1.indexOf("|") + 1);
                                String bookBranchHub = ((Map.Entry) k).getValue().toString();
                                    if (puiFromHub.equals(customPiiName)){
                                        if (!bookBranchHub.equalsIgnoreCase(bookBranch)) {
                                        errors.put("Book-item " + customPiiName + " does not appear in the book hub file." + piiErrorPosition , "CON-HUB002a");
                                    }
                                }
                            }
                        }  else{
                            errors.put("Book-item " + customPiiName + " does not appear in the book hub file." + piiErrorPosition , "CON-HUB002a");
                        }
                    }
                }



                // Runs only when some book-item is not at stage P100. Each hub entry with a branch
                // must exist under the same path|PII in dataset.xml with the same branch, ignoring
                // case.
                if(evaluateBoolean("(*:dataset-content/*:book-item[not(*:version/*:stage = 'P100')])", doc.getDocumentElement())) {
                    for (Map.Entry n : (Set<Map.Entry>) (branch.entrySet())) {
                        String key = (String) ((Map.Entry) n).getKey();
                        String hubBranch = (String) ((Map.Entry) n).getValue();
                        if (validDatasetPiiBranch.containsKey(key)) {
                            String customPiiStage = key.substring(key.indexOf("|") + 1);
                            for (Map.Entry m : validDatasetPiiBranch.entrySet()) {
                                String keyval = ((Map.Entry) m).getKey().toString();
                                String branchval = ((Map.Entry) m).getValue().toString();
                                if (keyval.equals(key) && !branchval.equalsIgnoreCase(hubBranch)) {
                                    errors.put("Item " + customPiiStage + " in the book hub file is not present as a 'book-item' in the dataset.xml file."
                                            , "CON-HUB002d");
                                }
                            }
                        } else {
                            String customPiiStage = key.substring(key.indexOf("|") + 1);
                            errors.put("Item " + customPiiStage + " in the book hub file is not present as a 'book-item' in the dataset.xml file."
                                    , "CON-HUB002d");
                        }
                    }
                }


                // Both directions use the same message text, so a DOI missing on either side
                // yields one entry per location and DOI.
                for(int i = 0; i < validDatasetDois.size(); i++){
                    if(!validOutHubDois.contains(validDatasetDois.get(i))){
                        String doi = validDatasetDois.get(i).substring(validDatasetDois.get(i).indexOf("|") + 1);
                        String location = validDatasetDois.get(i).substring(0,validDatasetDois.get(i).indexOf("|"));
                        if(itemType.equals("journal-item")) {
                            errors.put(location + "|" + ":DOI " + doi + " must be present in dataset.xml and issue.xml, and belong to the same item." + doiErrorPosition, "CON-HUB001c");
                        }
                        if(itemType.equals("book-item")) {
                            errors.put(location + "|" + ":DOI " + doi + " must be present in dataset.xml and book hub file, and belong to the same item." + doiErrorPosition, "CON-HUB002c");

                        }
                    }
                }

                for(int i = 0; i < validOutHubDois.size(); i++){
                    if(!validDatasetDois.contains(validOutHubDois.get(i))){
                        String doi = validOutHubDois.get(i).substring(validOutHubDois.get(i).indexOf("|") + 1);
                        String location = validOutHubDois.get(i).substring(0,validOutHubDois.get(i).indexOf("|"));
                        if(itemType.equals("journal-item")) {
                            errors.put(location + "|" + ":DOI " + doi + " must be present in dataset.xml and issue.xml, and belong to the same item." + doiErrorPosition, "CON-HUB001c");
                        }
                        if(itemType.equals("book-item")) {
                            errors.put(location + "|" + ":DOI " + doi + " must be present in dataset.xml and book hub file, and belong to the same item." + doiErrorPosition, "CON-HUB002c");

                        }
                    }
                }

            // The hub-to-dataset PII check runs only when some journal-issue is not at stage P100.
            if(evaluateBoolean("(*:dataset-content/*:journal-issue[not(*:version/*:stage = 'P100')])", doc.getDocumentElement())) {
                for (int i = 0; i < validOutHubPiis.size(); i++) {
                    if (!validDatasetPiis.contains(validOutHubPiis.get(i))) {
                        String pii = validOutHubPiis.get(i).substring(validOutHubPiis.get(i).indexOf("|") + 1);
                        String location = validOutHubPiis.get(i).substring(0, validOutHubPiis.get(i).indexOf("|"));
                        errors.put("Item " + pii + " in the issue hub file is not present as a 'journal-item' in the dataset.xml file.",
                                "CON-HUB001d" + "|" + location);
                    }
                }
            }
            // add-on leader and add-on item declarations against the serial issue hub
            if(evaluateBoolean("(descendant::*:xml-root[matches(.,'^(serial-issue)$')])", outDoc.getDocumentElement()))
            {
                // The add-on leader and add-on item checks below run only when some hub xml-root
                // is exactly "serial-issue".
                int hubTypesSize = validOutHubTypes_keys.size();
                int validDatasetAddOnLeaderSize = addOnLeaders_keys.size();

                // As with the add-on items below, the branch only sets loop order. An empty side
                // means no pair is visited and no CON-HUB003a is raised.
                if(hubTypesSize >= validDatasetAddOnLeaderSize) {
                    for (Map.Entry m : validOutHubTypes_keys.entrySet()) {
                        for (int i = 0; i < addOnLeaders_keys.size(); i++) {
                        String key = ((Map.Entry) m).getKey().toString();
                        String customPiiHub = key.substring(key.indexOf("|") + 1);
                        String location = key.substring(0, key.indexOf("|"));
                        String key1 = addOnLeaders_keys.get(i);
                        String customPiiDataset = key1.substring(key1.indexOf("|") + 1);

                            // validOutHubTypes_keys holds every hub item that has a @type. Each
                            // such item must therefore also be a with-add-ons item under the same
                            // path in dataset.xml.
                            if (!addOnLeaders_keys.contains(key)) {
                                errors.put("Item " + customPiiHub + " must be declared as an add-on leader item in the dataset.xml file and in the issue hub.", "CON-HUB003a");
                        }
                            if (!validOutHubTypes_keys.containsKey(key1)) {
                                errors.put("Item " + customPiiDataset + " must be declared as an add-on leader item in the dataset.xml file and in the issue hub.", "CON-HUB003a");
                            }

                    }
                }
                }else {
                    for (int i = 0 ; i <  validDatasetAddOnLeaderSize; i++) {
                        for (Map.Entry m : validOutHubTypes_keys.entrySet()) {
                            String key = ((Map.Entry) m).getKey().toString();
                            String customPiiHub = key.substring(key.indexOf("|") + 1);
                            String location = key.substring(0, key.indexOf("|"));
                            String key1 = addOnLeaders_keys.get(i);
                            String customPiiDataset = key1.substring(key1.indexOf("|") + 1);
                            if (!addOnLeaders_keys.contains(key)) {
                                errors.put("Item " + customPiiHub + " must be declared as an add-on leader item in the dataset.xml file and in the issue hub.", "CON-HUB003a");
                            }

                            if (!validOutHubTypes_keys.containsKey(key1)) {
                                errors.put("Item " + customPiiDataset + " must be declared as an add-on leader item in the dataset.xml file and in the issue hub.", "CON-HUB003a");

                        }
                    }
                }
            }
                int validAddonLeaderKeyValSize = validOutHubAddOnLeaders_keys.size();
                int addOnItemSize = addOnItems_keys.size();

                // The size comparison only chooses which collection drives the outer loop. The
                // same pairs are tested either way, and repeated messages merge in the map. If
                // either collection is empty, no pair is visited and no CON-HUB003b is raised.
                if(validAddonLeaderKeyValSize >= addOnItemSize ){
                    for(Map.Entry k : validOutHubAddOnLeaders_keys.entrySet()){
                        for( int i = 0; i < addOnItems_keys.size(); i++) {
                            String key = ((Map.Entry) k).getKey().toString();
                            String customPiiHub = key.substring(key.indexOf("|") + 1);
                            // Hub add-on keys have three segments, path|add-on PII|leader PII, and
                            // two cuts leave the last one. For "/h/a.xml|A1|L1" the message names
                            // "L1".
                            customPiiHub = customPiiHub.substring(customPiiHub.indexOf("|") + 1);
                            String location = key.substring(0, key.indexOf("|"));
                            String key1 = addOnItems_keys.get(i);
                            String customPiiDatasetEventStage = key1.substring(key1.indexOf("|") + 1);
                            // Dataset add-on keys use the same three-segment layout. Cutting up to
                            // the second "|" leaves the add-on item PII, so "/h/a.xml|A1|L1" gives
                            // "A1".
                            String customPiiDatasetDOI = customPiiDatasetEventStage.substring(0, customPiiDatasetEventStage.indexOf("|"));
                            // Both sides must build path|item PII|leader PII from the same
                            // absolute path string, or no key can match.
                            if (!addOnItems_keys.contains(key)) {
                                errors.put("Item " + customPiiHub + " must be declared as an add-on item in the dataset.xml file and in the issue hub, and its add-on leader must be the same in both.", "CON-HUB003b");
                            }

                                if (!validOutHubAddOnLeaders_keys.containsKey(key1)) {
                                    errors.put("Item " + customPiiDatasetDOI + " must be declared as an add-on item in the dataset.xml file and in the issue hub, and its add-on leader must be the same in both.", "CON-HUB003b");
                                }
                        }

                           }   }else {
                    for(int i = 0; i < addOnItemSize; i++) {
                        for (Map.Entry k : validOutHubAddOnLeaders_keys.entrySet()) {
                            String key = ((Map.Entry) k).getKey().toString();
                            String customPiiHub = key.substring(key.indexOf("|") + 1);
                            customPiiHub = customPiiHub.substring(customPiiHub.indexOf("|") + 1);
                            String location = key.substring(0, key.indexOf("|"));
                            String key1 = addOnItems_keys.get(i);
                            String customPiiDatasetEventStage = key1.substring(key1.indexOf("|") + 1);
                            String customPiiDatasetDOI = customPiiDatasetEventStage.substring(0, customPiiDatasetEventStage.indexOf("|"));
                            if (!addOnItems_keys.contains(key)) {
                                errors.put("Item " + customPiiHub + " must be declared as an add-on item in the dataset.xml file and in the issue hub, and its add-on leader must be the same in both.", "CON-HUB003b");
                            }
                                if (!validOutHubAddOnLeaders_keys.containsKey(key1)) {
                                    errors.put("Item " + customPiiDatasetDOI + " must be declared as an add-on item in the dataset.xml file and in the issue hub, and its add-on leader must be the same in both.", "CON-HUB003b");
                                }
                        }
                    }
                }
            }
            // print-pdf names against the print hub
            if(evaluateBoolean("(descendant::*:xml-root[matches(.,'^(print)$')])", outDoc.getDocumentElement())) {
               //collect print item paths from the hub
                NodeList piData = evaluateNodeList("descendant::*:print-information/*:print-item/*:print-item-name",outDoc.getDocumentElement());
                int piLength = piData.getLength();
                ArrayList<String> piArraylist = new ArrayList<String>();
                String loc = "";
                for(int i=0; i< piLength; i++) {
                    // The list holds the enclosing out-hub-meta @path, not the print-item-name
                    // text. That path must therefore equal the bare file name taken from
                    // dataset.xml.
                    loc = evaluateString("ancestor::*:out-hub-meta/@path", piData.item(i));
                    piArraylist.add(loc);
                }
                //searching print-pdf name from dataset.xml
                NodeList printPdfName = evaluateNodeList("(descendant::*:journal-issue/*:files-info/*:print-pdf/*:pathname|descendant::*:book-project/*:files-info/*:print-pdf/*:pathname)",doc.getDocumentElement());
                int printLength=printPdfName.getLength();
                String printPDFName="";
                for(int i=0; i<printLength; i++) {
                    String file = evaluateString(".", printPdfName.item(i));
                    // Only the part after the last "/" is compared: "print/P1.pdf" gives "P1.pdf".
                    // A value without "/" is kept whole, because lastIndexOf returns -1.
                    printPDFName = file.substring(file.lastIndexOf("/") + 1);

                    String path =evaluateString("@error-position", printPdfName.item(i));
                    if(!path.equals("")){
                        path = "<" + path + ">";
                    }

                    if(!piArraylist.contains(printPDFName)){
                        errors.put("print-pdf " + printPDFName + " must be present in the print hub file and in the dataset." + path, "CON-HUB005");
                    }else{
                        // ArrayList.remove drops a single occurrence, so each hub entry answers
                        // one dataset print-pdf. A name listed twice in dataset.xml needs two hub
                        // entries.
                        piArraylist.remove(printPDFName);
                    }
                }
            }
        }
    }

}
