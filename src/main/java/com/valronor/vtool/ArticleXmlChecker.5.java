package com.valronor.vtool;
import com.valronor.vtool.result.ResultReporter;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Cross-checks a dataset document against its hub file and returns each finding as a message
 * mapped to its rule code.
 */
public class ArticleXmlChecker extends ResultReporter
{
	static Map<String, String> cachedValues;

	
	/*
	 * 
	 * 				 Options
	 * 			 
	 */
	

	private boolean ewxocsMode = false;
	
	private boolean ewXcrFormat = false;
	


	/*
	 * 
	 * 				 Variables
	 * 			 
	 */

	private static Map<String, String> cachedResults;


	
	/*
	 * 
	 * 				 Public Methods
	 * 			 
	 */

	public final Map<String, String> validateHubFiles(File document, Document dataset, Document hub, String producttype, Map<String, String> ruleMap)
	{
		// The message text is the key, so two identical findings collapse into one entry.
		// Hashtable rejects null keys and values.
		Map <String, String> results = new Hashtable <String, String >();
		
		// Datasets in the ew-xcr namespace are handed to checkDatasetAgainstHubs. These flags are
		// only ever set to true and never reset, so they persist across later calls on the same
		// instance.
		if (dataset.getDocumentElement().getNamespaceURI().startsWith("http://www.valronor.com/xml/schema/transport/ew-xcr/"))
		{
			if (producttype.contains("EWXOCS"))
			{
				this.ewxocsMode = true;
			}
			else
			{
				this.ewXcrFormat = true;
			}
		}

		if (this.ewxocsMode)
		{
			// VALIDATE HUB FILE against the dataset
			checkDatasetAgainstHubs(document, dataset, hub, results, this.ewxocsMode, this.ewXcrFormat, ruleMap);
		}
		else if (this.ewXcrFormat)
		{
			// VALIDATE HUB FILE against the dataset
			checkDatasetAgainstHubs(document, dataset, hub, results, this.ewxocsMode, this.ewXcrFormat, ruleMap);
		}
		else
		{
			ArrayList issuePiis = new ArrayList();
			new ArrayList();
			ArrayList hubDois = new ArrayList();
			// List of "pii|branch" entries from an issue or book hub file
			ArrayList hubPiiBranches = new ArrayList();
			Map hubTypes = new Hashtable();
			Map hubBranches = new Hashtable();
			
			if (evaluateBoolean("(*:xml-root[matches(.,'^(ehs-book|book|mrw|serial-issue)$')])", hub.getDocumentElement()))
			{
				NodeList hubItems = evaluateNodeList("*:hub-information/*:hub-item", hub.getDocumentElement());
				
				for (int i = 0; i < hubItems.getLength(); ++i)
				{
					String hubPii = evaluateString("*:hub-item-pii", hubItems.item(i));
					String type = evaluateString("@type", hubItems.item(i));
					String role = evaluateString("@role", hubItems.item(i));
					String branch = evaluateString("@branch", hubItems.item(i));
					
					
					issuePiis.add(hubPii);
					
					if (!role.equals(""))
					{
						hubTypes.put(hubPii, role);
					}
					
					// When a hub item carries both attributes, type is stored after role and wins.
					if (!type.equals(""))
					{
						hubTypes.put(hubPii, type);
					}
					
					if (!branch.equals(""))
					{
						hubBranches.put(hubPii, branch);
					}
					// Each entry is "pii|branch". An item without a branch gives "pii|", which
					// matches a dataset item whose branch is also empty.
					hubPiiBranches.add(hubPii+"|"+branch);
					hubDois.add(evaluateString("*:hub-item-doi", hubItems.item(i)));
				}
				
				NodeList datasetItems = evaluateNodeList("(*:dataset-content/*:journal-item|*:dataset-content/*:book-item)", dataset.getDocumentElement());
				ArrayList datasetPiis = new ArrayList();
				
				for (int i = 0; i < datasetItems.getLength(); ++i)
				{
					String pii = evaluateString("(*:journal-item-unique-ids/*:pii[not(../../@type = 'batch-placeholder')]|*:book-item-unique-ids/*:pii)", datasetItems.item(i));
					String branch = evaluateString("*:book-item-properties/*:branch", datasetItems.item(i));
					// Uses the same "pii|branch" layout as hubPiiBranches so the later CON-HUB002d
					// check can compare branches.
					datasetPiis.add(pii+"|"+branch);
				}
				for (int i = 0; i < datasetItems.getLength(); ++i)
				{
					String name = evaluateString("name()", datasetItems.item(i));
					String pii = evaluateString("(*:journal-item-unique-ids/*:pii[not(../../@type = 'batch-placeholder')]|*:book-item-unique-ids/*:pii)", datasetItems.item(i));
					String batchPii = evaluateString("(*:journal-item-unique-ids/*:pii[../../@type = 'batch-placeholder'])", datasetItems.item(i));
					String branch = evaluateString("*:book-item-properties/*:branch", datasetItems.item(i));
					String issueErrPosition = evaluateString("(*:journal-item-unique-ids/*:pii[not(../../@type = 'batch-placeholder')]/@error-position|*:book-item-unique-ids/*:pii/@error-position)", datasetItems.item(i));
					String bathfilePiiCode = evaluateString("(*:journal-item-unique-ids/*:pii[../../@type = 'batch-placeholder']/@error-position)", datasetItems.item(i));
					
					
					// A non-empty error position p is appended to the message as "<p>". An empty
					// one adds nothing.
					if (!issueErrPosition.equals("")) issueErrPosition = "<"+issueErrPosition+">";
					if (!bathfilePiiCode.equals("")) bathfilePiiCode = "<"+bathfilePiiCode+">";
					
					if (!pii.equals(""))
					{
						if (!issuePiis.contains(pii))
						{
							if (name.equals("journal-item")) results.put("Journal-item "+pii+" does not appear in the issue hub file."+issueErrPosition, "CON-HUB001a");
						}
						else
						{
							// Matched PIIs are removed so that whatever remains afterwards is a
							// hub item with no dataset counterpart. remove(Object) drops only the
							// first occurrence, so a PII listed twice in the hub leaves one copy
							// behind.
							issuePiis.remove(pii);
						}
						
						if (name.equals("book-item")) 
						{
							// Matching is by substring, so every entry containing the PII is
							// checked. If any one of them has a different branch, CON-HUB002a is
							// reported.
							if( hubPiiBranches.toString().contains(pii))
							{
								for( int j =0; j < hubPiiBranches.size(); j++)
								{
									if((  (String)hubPiiBranches.get(j)).contains( pii))
									{
										// The branch is the text after the first pipe, for example
										// "B1|main" gives "main".
										int pipe_posn = ((String)(hubPiiBranches.get(j))).indexOf("|");
										String hubPiiBranch = ((String)(hubPiiBranches.get(j))).substring(pipe_posn+1);
										// Branches are compared ignoring case.
										if (!branch.equalsIgnoreCase(hubPiiBranch))
										{
											results.put("Book-item "+pii+" does not appear in the book hub file."+issueErrPosition, "CON-HUB002a");
										}
									}
								}
							}else
							{
										results.put("Book-item "+pii+" does not appear in the book hub file."+issueErrPosition, "CON-HUB002a");
							}
						}
					}
					if (!batchPii.equals(""))
					{
						if (issuePiis.contains(batchPii))
						{
							if (name.equals("journal-item")) results.put("The batch-placeholder item "+batchPii+" may not appear in the issue hub file."+bathfilePiiCode, "CON-HUB001e");
						}
						else
						{
							issuePiis.remove(batchPii);
						}								
					}
						
					// don't report unmatched item in the hub if it is a batch placeholder
					String placeholderPii = evaluateString("(*:journal-item-unique-ids/*:pii[(../../@type = 'batch-placeholder')]|*:book-item-unique-ids/*:pii)", datasetItems.item(i));
					if (!placeholderPii.equals("") && issuePiis.contains(placeholderPii))
					{
						issuePiis.remove(placeholderPii);
					}
					
					String doiString= evaluateString("(*:journal-item-unique-ids/*:doi[not(../../@type = 'batch-placeholder')]|*:book-item-unique-ids/*:doi)", datasetItems.item(i));
					String doi_err_pos = evaluateString("(*:journal-item-unique-ids/*:doi[not(../../@type = 'batch-placeholder')]/@error-position|*:book-item-unique-ids/*:doi/@error-position)", datasetItems.item(i));
								
					if (!doi_err_pos.equals("")) doi_err_pos = "<"+doi_err_pos+">";

					if (!doiString.equals(""))
					{
						if (!hubDois.contains(doiString))
						{
							if (name.equals("journal-item")) results.put("DOI "+doiString+" must be present in dataset.xml and issue.xml, and belong to the same item."+doi_err_pos, "CON-HUB001c");
							if (name.equals("book-item")) results.put("DOI "+doiString+" must be present in dataset.xml and book hub file, and belong to the same item."+doi_err_pos, "CON-HUB002c");
						}
					}
				}

				// Leftover hub PIIs are reported only when some journal-issue is not at stage
				// P100.
				if (evaluateBoolean("(*:dataset-content/*:journal-issue[not(*:version/*:stage = 'P100')])", dataset.getDocumentElement()))
				{
					for (int i = 0; i < issuePiis.size(); ++i)
					{
						results.put("Item " + issuePiis.get(i) + " in the issue hub file is not present as a 'journal-item' in the dataset.xml file.", "CON-HUB001d");
					}
				}
				
				if (evaluateBoolean("(*:dataset-content/*:book-item[not(*:version/*:stage = 'P100')])", dataset.getDocumentElement()))
				{
					// This walks the hub items again rather than the leftover list, matching each
					// one against the dataset "pii|branch" entries by substring and branch.
					for (int i = 0; i < hubItems.getLength(); ++i)
					{
						String hubPii = evaluateString("*:hub-item-pii", hubItems.item(i));
						String backBranch = evaluateString("@branch", hubItems.item(i));
						
						if( datasetPiis.toString().contains(hubPii))
						{
							for( int j =0; j < datasetPiis.size(); j++)
							{
								if((  (String)datasetPiis.get(j)).contains( hubPii))
								{
									int pipe_posn = ((String)(datasetPiis.get(j))).indexOf("|");
									String datasetPiiBranch = ((String)(datasetPiis.get(j))).substring(pipe_posn+1);

									if (!backBranch.equalsIgnoreCase(datasetPiiBranch))
									{
										results.put("Item " + hubPii + " in the book hub file is not present as a 'book-item' in the dataset.xml file.", "CON-HUB002d");
									}
								}
							}
						}
						else {results.put("Item " + hubPii + " in the book hub file is not present as a 'book-item' in the dataset.xml file.", "CON-HUB002d");}
					}
				}
			}
			// hubTypes is filled only by the block above, whose pattern also accepts serial-issue.
			// Items missing from the hub skip both add-on checks.
			if (evaluateBoolean("(*:xml-root[matches(.,'^(serial-issue)$')])", hub.getDocumentElement()))
			{
				NodeList journalItems = evaluateNodeList("*:dataset-content/*:journal-item", dataset.getDocumentElement());
	
				for (int i = 0; i < journalItems.getLength(); ++i)
				{
					String addOnLeader = evaluateString("*:journal-item-unique-ids/*:pii[../../@type = 'with-add-ons']", journalItems.item(i));
					
					if (!addOnLeader.equals(""))
					{
						if (hubTypes.containsKey(addOnLeader) && !((String) hubTypes.get(addOnLeader)).equals("add-on-leader"))
						{
							results.put("Item " + addOnLeader + " must be declared as an add-on leader item in the dataset.xml file and in the issue hub.", "CON-HUB003a");
						}
					}
					
					String addOn = evaluateString("*:journal-item-unique-ids/*:pii[../../*:journal-item-properties/*:batch]", journalItems.item(i));
					
					if (!addOn.equals(""))
					{
						if (hubTypes.containsKey(addOn) && !((String) hubTypes.get(addOn)).equals("add-on"))
						{
							results.put("Item " + addOn + " must be declared as an add-on item in the dataset.xml file and in the issue hub, and its add-on leader must be the same in both.", "CON-HUB003b");
						}
					}
				}
			}
			if (evaluateBoolean("(*:xml-root[matches(.,'^(print)$')])", hub.getDocumentElement()))
			{
				String p_path = evaluateString("(descendant::*:journal-issue/*:files-info/*:ml/*:pathname|descendant::*:book-project/*:files-info/*:ml/*:pathname)", dataset.getDocumentElement());
				
				if (!p_path.equals("")) (new File(document.toURI().resolve(p_path))).getParentFile();
	
				NodeList printItems = evaluateNodeList("*:print-information/*:print-item/*:print-item-name", hub.getDocumentElement());
				int pi_count = printItems.getLength();
				ArrayList pi_names = new ArrayList();
				
				for (int i = 0; i < pi_count; ++i)
				{
					pi_names.add(evaluateString(".", printItems.item(i)));
				}
			
				NodeList pdfItems = evaluateNodeList("(descendant::*:journal-issue/*:files-info/*:print-pdf/*:pathname|descendant::*:book-project/*:files-info/*:print-pdf/*:pathname)", dataset.getDocumentElement());
				int pdf_count = pdfItems.getLength();
			
				for (int i = 0; i < pdf_count; ++i)
				{
					String pdf_path = evaluateString(".", pdfItems.item(i));
					// Keeps the text after the last slash, so "a/b/x.pdf" gives "x.pdf". A path
					// with no slash is kept whole, because -1 + 1 is 0.
					String pdf_name = pdf_path.substring(pdf_path.lastIndexOf("/") +1);
					String pdf_err_pos = evaluateString("@error-position", pdfItems.item(i));
					
					if (!pdf_err_pos.equals("")) pdf_err_pos = "<"+pdf_err_pos+">";

					if (!pi_names.contains(pdf_name)) results.put("print-pdf " + pdf_name + " must be present in the print hub file and in the dataset."+pdf_err_pos, "CON-HUB005");
					else
					{
						// Each PDF consumes one matching print-item name. Duplicate PDFs need
						// duplicate names in the hub.
						pi_names.remove(pdf_name);
					}
				}
			
				// Names still left exist only in the print hub. They carry a fixed position
				// because there is no dataset node to point at.
				for (int i = 0; i < pi_names.size(); ++i)
				{
					results.put("print-pdf " + pi_names.get(i) + " must be present in the print hub file and in the dataset.<1:1>", "CON-HUB005");
				}
			}
		}
	
		return results;
	}

}
