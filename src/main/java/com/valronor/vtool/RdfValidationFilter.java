/*
 * Validates an RDF satellite document as a SAX filter, checking numbered rules and queuing each
 * failure on the reporter as a pending error or warning. startElement collects state as elements
 * open: concept schemes, rdf:ID values, tag-annotation references, described resources and open
 * rdf:Description elements. Some rules are checked at once, while endElement runs the checks that
 * need later context: SAT512 at the end of a satelliteWrapper, SAT510/SAT511 when an
 * rdf:Description closes, and SAT524 when an element that carried rdf:resource closes. A rule is
 * skipped when its code is a key in disabledRules. setDocumentLocator must run before any element
 * event, because every message ends with the locator position.
 */
package com.valronor.vtool;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

public final class RdfValidationFilter extends XMLFilterImpl {

    /** reporter : XmlValidationFilter. */
    private XmlValidationFilter reporter;

    /** locator : Locator. */
    private Locator locator;

    /** Rules to be skipped. */
    private Map<String, String> disabledRules;

    /** describedResources : ArrayList&lt;String&gt;. */
    private ArrayList<String> describedResources = new ArrayList<String>();

    /** namespaceFlags : Map&lt;String, Boolean&gt;. */
    private Map<String, Boolean> namespaceFlags = new HashMap<String, Boolean>();

    /** Number of described resources matching an rdf:about base. */
    private int matchCount;

    /** tagAnnotations : List&lt;String&gt;. */
    private List<String> tagAnnotations = new ArrayList<String>();

    /** conceptSchemes : List&lt;String&gt;. */
    private List<String> conceptSchemes = new ArrayList<String>();

    /** processed : Set&lt;String&gt;. */
    private Set<String> processed = new HashSet<String>();

    /** Number of rdf:ID attributes seen. */
    private int idCount = 0;

    /** baseUri : String. */
    private String baseUri = "";

    /** descriptionAbout : String. */
    private String descriptionAbout = "";

    /**
     * Last rdf:ID seen, wrapped as ";id;" so it matches the same wrapping used for tag-annotation
     * references in SAT512.
     */
    private String idValue = "";

    /**
     * rdf:about of the rdf:Description taken as outer; checked against resourceValue when that
     * element closes.
     */
    private String aboutValue = "";

    /**
     * rdf:resource of the first sat:describesResource; compared with the outer rdf:Description's
     * about.
     */
    private String resourceValue = "";

    /**
     * rdf:resource of the latest later sat:describesResource; compared with inner rdf:Description
     * abouts.
     */
    private String describesResourceValue = "";

    /**
     * Locator position of the latest inner rdf:Description, snapshotted into openDescriptions so
     * the SAT510/SAT511 message points at its start tag.
     */
    private String descriptionLocation = "";

    /**
     * Start-tag position of the outer rdf:Description, used in its SAT510 messages.
     */
    private String aboutLocation = "";

    /**
     * The open rdf:Description elements, innermost last: null for the first, else its about and
     * location.
     */
    private List<String[]> openDescriptions = new ArrayList<String[]>();

    /** elementName : String. */
    private String elementName = "";

    /**
     * Start-tag position of the latest element carrying rdf:resource; endElement compares it with
     * the end-tag position for SAT524.
     */
    private String elementLocation = "";

    /** inDescription : Boolean. */
    private Boolean inDescription = false;

    /**
     * Set when skos:Concept opens and cleared when it closes, so skos:inScheme is only checked
     * inside a concept.
     */
    private Boolean inConcept = false;

    /** inRelatedAnnotation : Boolean. */
    private Boolean inRelatedAnnotation = false;

    /**
     * Set by the first sat:describesResource and never cleared in this class, so every later one
     * fills describesResourceValue instead of resourceValue.
     */
    private Boolean inDescribesResource = false;

    /**
     * Public default constructor.
     */
    public RdfValidationFilter() {
        // Leaves reporter and disabledRules unset, yet the checks read both, so the two-argument
        // constructor is the one used for validation.
        super();
    }

    /**
     * Public constructor.
     * 
     * @param reporter
     *            XmlValidationFilter
     * @param disabledRules
     *            Map&lt;String, String&gt;
     */
    public RdfValidationFilter(final XmlValidationFilter reporter,
            final Map<String, String> disabledRules) {
        super();
        this.reporter = reporter;
        this.disabledRules = disabledRules;

        // Every key must be seeded: startElement unboxes namespaceFlags.get(...) in conditions,
        // and a missing key would yield null and throw NullPointerException.
        namespaceFlags.put("satelliteWrapper", false);
        namespaceFlags.put("rdf", false);
        namespaceFlags.put("ega", false);
        namespaceFlags.put("bam", false);
        namespaceFlags.put("egv", false);
    }

    /**
     * @throws SAXException Exception.
     */
    @Override
    public void startDocument() throws SAXException {
        // No field is reset here, so collected IDs, schemes and flags carry over if one instance
        // sees several documents.
        super.startDocument();
    }

    /**
     * Start element.
     * 
     * @param uri
     *            String
     * @param localName
     *            String
     * @param qName
     *            String
     * @param atts
     *            Attributes
     * @throws SAXException
     *             Exception.
     */
    @Override
    public void startElement(final String uri, final String localName,
            final String qName, final Attributes atts) throws SAXException {
        String message = "";
        boolean isValidURL = true;

        // Any satelliteWrapper, whatever its namespace, sets baseUri. If xml:base is absent,
        // baseUri becomes null, isUrl(null) returns false and SAT517 is reported.
        if (localName.equals("satelliteWrapper")) {
            baseUri = atts.getValue("xml:base");
            isValidURL = isUrl(baseUri);
            if (!isValidURL && !disabledRules.containsKey("SAT517")) {
                message = "Attribute 'xml:base' contains an invalid URI." + location();
                report(message, "SAT517");
            }
        }

        // Shared SAT521 prefix; each namespace branch below appends its own suffix and position.
        message = "The content of 'xml:base' is incorrect for this namespace";
        // The namespace of the satelliteWrapper decides which base prefix xml:base must start
        // with. It also sets the ega, bam or egv flag, which later gates SAT522 and SAT523. A null
        // baseUri skips SAT521, since SAT517 already covers it.
        if (uri.equals("http://www.valronor.com/xml/schema/rdf/Generic-Annotation-1/")
                && localName.equals("satelliteWrapper")) {

            namespaceFlags.put("ega", true);
            if (!disabledRules.containsKey("SAT521")
                    && baseUri != null && !baseUri.startsWith("http://data.valronor.com/annotation/")) {
                message += " (ega)." + location();
                report(message, "SAT521");
            }
        }

        if (uri.equals("http://www.valronor.com/xml/schema/rdf/BasicAssetMetadata-1/")
                && localName.equals("satelliteWrapper")) {

            namespaceFlags.put("bam", true);
            if (!disabledRules.containsKey("SAT521")
                    && baseUri != null && !baseUri.startsWith("http://data.valronor.com/metadata/BAM-1/")) {
                message += " (bam)." + location();
                report(message, "SAT521");
            }
        }

        if (uri.equals("http://www.valronor.com/xml/schema/rdf/ElsevierGenericVocabularySatellite-1/")
                && localName.equals("satelliteWrapper")) {

            namespaceFlags.put("egv", true);
            if (!disabledRules.containsKey("SAT521")
                    && baseUri != null && !baseUri.startsWith("http://data.valronor.com/vocabulary/")) {
                message += " (egv)." + location();
                report(message, "SAT521");
            }
        }

        // conceptSchemes only holds schemes already read, so a skos:inScheme naming a
        // ConceptScheme that appears later in the document is reported as invalid.
        if (!disabledRules.containsKey("SAT503")) {
            if (uri.equals("http://www.w3.org/2004/02/skos/core#")
                    && localName.equals("ConceptScheme")) {
                conceptSchemes.add(atts.getValue("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "about"));
            }

            if (uri.equals("http://www.w3.org/2004/02/skos/core#") && localName.equals("Concept")) {
                inConcept = true;
            }

            if (inConcept && uri.equals("http://www.w3.org/2004/02/skos/core#")
                    && localName.equals("inScheme")) {
                String temp = atts.getValue("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource");
                // Linear scan of the recorded scheme abouts; an inScheme without rdf:resource
                // gives a null temp, which matches nothing and is reported.
                Boolean match = false;

                for (String str : conceptSchemes) {
                    if (str.equals(temp)) {
                        match = true;
                        break;
                    }
                }

                if (!match) {
                    message = "The concept scheme identified in this \"skos:Concept\" element is invalid."
                            + location();
                    reporter.addPendingError(message, "SAT503");
                }
            }
        }

        // inDescription is never cleared, so only the first rdf:Description in the document takes
        // the outer branch. Every later one, nested or sibling, is treated as inner and must carry
        // '#' in rdf:about (SAT508).
        if (uri.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#")
                && localName.equals("Description")) {
            if (inDescription) {
                descriptionAbout = atts.getValue("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "about");
                descriptionLocation = location();

                if (descriptionAbout != null && !descriptionAbout.contains("#")) {
                    if (!disabledRules.containsKey("SAT508")) {
                        message = "This 'rdf:Description' element must have a # symbol in its 'rdf:about' attribute."
                                + location();
                        reporter.addPendingError(message, "SAT508");
                    }
                }
            } else {
                aboutValue = atts.getValue("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "about");
                aboutLocation = location();
            }

            // Pushes null for the outer description, or a snapshot of about and position for an
            // inner one. endElement pops the matching entry even after deeper descriptions have
            // overwritten descriptionAbout.
            openDescriptions.add(inDescription ? new String[] {descriptionAbout, descriptionLocation} : null);
            inDescription = true;
        }

        // Every describesResource value, first or later, goes into describedResources, the list
        // SAT511 searches for a matching base.
        if (uri.equals("http://www.valronor.com/xml/schema/rdf/LDR-Satellites/Base-1/")
                && localName.equals("describesResource")) {
            if (inDescribesResource) {
                describesResourceValue = atts.getValue(
                        "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource");
                describedResources.add(describesResourceValue);
            } else {
                resourceValue = atts.getValue("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource");
                describedResources.add(resourceValue);
            }

            inDescribesResource = true;
        }

        // Checked on every element, in any namespace.
        idValue = atts.getValue("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "ID");
        if (idValue != null) {
            idValue = ";" + idValue + ";";
            processed.add(idValue);
            idCount++;
            // A duplicate does not grow the set, so idCount runs one ahead of its size. Example:
            // IDs a, b, a give idCount 3 and size 2, so the duplicate is reported and the
            // decrement restores equality, letting the next duplicate be caught too.
            if (idCount - processed.size() == 1) {
                if (!disabledRules.containsKey("SAT506")) {
                    message = "Attributes 'rdf:ID' must have unique content." + location();
                    reporter.addPendingError(message, "SAT506");
                    idCount--;
                }
            }
        }

        // Collects references for SAT512, checked when a satelliteWrapper closes, so the matching
        // rdf:ID may appear before or after the reference within that wrapper.
        if (!disabledRules.containsKey("SAT512")) {
            if (uri.equals("http://www.valronor.com/xml/schema/rdf/LDR-Satellites/TagAnnot-1/")
                    && localName.equals("relatedAnnotation")) {
                inRelatedAnnotation = true;
            }

            if (inRelatedAnnotation
                    && uri.equals("http://www.valronor.com/xml/schema/rdf/LDR-Satellites/TagAnnot-1/")
                    && localName.equals("TaggingAnnotation")) {
                String aboutAttribute = atts.getValue(
                        "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "about");
                int diff = 0, value = aboutAttribute == null ? 0 : aboutAttribute.length();

                // Only '#'-prefixed abouts are collected. Example: "#t1" has length 3, diff 2,
                // substring(1, 3) = "t1", stored as ";t1;,,<line:col>".
                if (aboutAttribute != null && aboutAttribute.startsWith("#")) {
                    diff = value - 1;
                    aboutAttribute = ";" + aboutAttribute.substring(1, diff + 1) + ";";
                    tagAnnotations.add(aboutAttribute + ",," + location());
                }
            }
        }

        // The three resource checks below look up "rdf:resource" by qualified name, so they only
        // find the attribute when it is written with the rdf prefix. Each pattern needs numbers
        // without a leading zero: one number here, three dot-separated for prism:channel, and two
        // for dct:type.
        if (!disabledRules.containsKey("SAT514")
                && uri.equals("http://prismstandard.org/namespaces/basic/2.0/")
                && localName.equals("aggregationType")) {
            message = "Element 'prism:aggregationType' contains an incorrect resource.";
            String resourceRegEx =
                "^(http://data.valronor.com/vocabulary/ElsevierContentTypes/[1-9]+[0-9]*)$";

            String str = atts.getValue("rdf:resource");
            if (str != null && !str.matches(resourceRegEx)) {
                report(message + location(), "SAT514");
            }
        }

        if (!disabledRules.containsKey("SAT516")
                && uri.equals("http://prismstandard.org/namespaces/basic/2.0/")
                && localName.equals("channel")) {
            message = "Element 'prism:channel' contains an incorrect resource.";
            String resourceRegEx =
                "^(http://data.elsevier.com/vocabulary/ElsevierContentTypes/[1-9]+[0-9]*[.][1-9]+[0-9]*[.][1-9]+[0-9]*)$";

            String str = atts.getValue("rdf:resource");
            if (str != null && !str.matches(resourceRegEx)) {
                report(message + location(), "SAT516");
            }
        }

        if (!disabledRules.containsKey("SAT515")
                && uri.equals("http://purl.org/dc/terms/") && localName.equals("type")) {
            message = "Element 'dct:type' contains an incorrect resource.";
            String resourceRegEx =
                "^(http://data.elsevier.com/vocabulary/ElsevierContentTypes/[1-9]+[0-9]*[.][1-9]+[0-9]*)$";

            String str = atts.getValue("rdf:resource");
            if (str != null && !str.matches(resourceRegEx)) {
                report(message + location(), "SAT515");
            }
        }

        // Only the vocabulary satellite namespace sets this flag. From then on, each
        // sat:describesResource must point under the vocabulary prefix (SAT520).
        if (uri.equals("http://www.valronor.com/xml/schema/rdf/ElsevierGenericVocabularySatellite-1/")
                && localName.equals("satelliteWrapper")) {
            namespaceFlags.put("satelliteWrapper", true);
        }

        if (namespaceFlags.get("satelliteWrapper")) {
            if (!disabledRules.containsKey("SAT520")
                    && uri.equals("http://www.valronor.com/xml/schema/rdf/LDR-Satellites/Base-1/")
                    && localName.equals("describesResource")) {
                message = "The content of element 'sat:describesResource/@rdf:resource' must start with"
                        + " 'http://data.valronor.com/vocabulary/'.";

                String str = atts.getValue("rdf:resource");
                if (str != null && !str.startsWith("http://data.valronor.com/vocabulary/")) {
                    report(message + location(), "SAT520");
                }
            }
        }

        // Only the first namespace/location pair is examined, split on single spaces. The file
        // part must be a bare name ending in .xsd or .XSD, or that name preceded by the namespace,
        // which is used as a regex. A failure is a warning, not an error.
        if (!disabledRules.containsKey("SAT519")
                && atts.getValue("xsi:schemaLocation") != null) {
            message = "The 'schemaLocation' attribute is incorrectly formatted.";

            if (atts.getValue("xsi:schemaLocation").contains(" ")) {
                String[] schemaLocation = atts.getValue("xsi:schemaLocation").split(" ");
                String namespace = schemaLocation[0];
                String schemaFileName = schemaLocation[1];

                String regExSchemaFileName = namespace + "[_a-zA-Z0-9\\-\\.]+[.](xsd|XSD)";
                String regExSchemaFileName2 = "[_a-zA-Z0-9\\-\\.]+[.](xsd|XSD)";

                if (!schemaFileName.matches(regExSchemaFileName)
                        && !schemaFileName.matches(regExSchemaFileName2)) {
                    reporter.addPendingWarning(message + location(), "SAT519");
                }
            }
        }

        message = "The content of 'sat:Satellite/@rdf:about' is incorrect for this namespace";
        // sat:Satellite is only checked for SAT522 after rdf:RDF has opened; the flag is never
        // cleared.
        if (uri.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#") && localName.equals("RDF")) {
            namespaceFlags.put("rdf", true);
        }

        if (!disabledRules.containsKey("SAT522") && namespaceFlags.get("rdf")
                && uri.equals("http://www.valronor.com/xml/schema/rdf/LDR-Satellites/Base-1/")
                && localName.equals("Satellite")) {

            // Each namespace flag set earlier adds its own required prefix for rdf:about, so a
            // document that set two flags is checked against both prefixes.
            if (namespaceFlags.get("ega") && atts.getValue("rdf:about") != null
                    && !atts.getValue("rdf:about").startsWith("http://data.valronor.com/annotation/")) {
                report(message + " (ega)." + location(), "SAT522");
            }

            if (namespaceFlags.get("bam") && atts.getValue("rdf:about") != null
                    && !atts.getValue("rdf:about").startsWith("http://data.valronor.com/metadata/BAM-1/")) {
                report(message + " (bam)." + location(), "SAT522");
            }

            if (namespaceFlags.get("egv") && atts.getValue("rdf:about") != null
                    && !atts.getValue("rdf:about").startsWith("http://data.valronor.com/vocabulary/")) {
                report(message + " (egv)." + location(), "SAT522");
            }
        }

        // After ega or bam is set, every attribute of every element except satelliteWrapper is
        // scanned. A value that starts with the article PII path must match one of the seven PII
        // shapes in the pattern, or SAT523 is reported once per offending attribute.
        if (!disabledRules.containsKey("SAT523")
                && (namespaceFlags.get("ega") || namespaceFlags.get("bam"))
                && !localName.equals("satelliteWrapper")) {
            for (int i = 0; i < atts.getLength(); i++) {
                if (atts.getValue(i) != null
                    && atts.getValue(i).startsWith("http://www.sciencedirect.com/science/article/pii/")
                    && !atts.getValue(i).matches(
                        "http://www.sciencedirect.com/science/article/pii/(("
                            + "S[0-9]{4}[0-9]{3}[0-9X][0-9]{2}[0-9]{5}[0-9X])|("
                            + "B[0-9][0-9]{7}[0-9][0-9X][0-9]{5}[0-9X])|("
                            + "B97[89][0-9][0-9]{7}[0-9][0-9][0-9X][0-9]{4}[0-9X])|("
                            + "S[0-9]{4}[0-9]{3}[0-9X][0-9]{2}X[0-9]{4}[0-9X])|("
                            + "[0-9]{4}[0-9]{3}[0-9X][0-9]{2}[0-9]{5}[0-9A-Z])|("
                            + "C[0-9]{4}(0|1|2)[0-9]{5}[0-9X])|("
                            + "K\\d{4}\\-\\d\\-\\d{5}\\-\\d{5}\\-[\\dX]))")
                    ) {
                        report("This attribute must contain an unformatted PII in the URI." + location(), "SAT523");
                }
            }
        }

        // Both are looked up by qualified name, so only attributes written with the rdf prefix are
        // seen here.
        String about = atts.getValue("rdf:about");
        String resource = atts.getValue("rdf:resource");

        // Any element with rdf:resource becomes the SAT524 candidate, replacing the previous one.
        if (resource != null) {
            elementName = localName;
            elementLocation = location();
        }

        // A value that fails isUri is always reported. A value that parses as a URI but not as a
        // URL, because it is relative or has a protocol java.net.URL does not know, passes only if
        // it starts with '#', '//', '/', './' or '../'. Example: "#x" passes, while "foo" is
        // reported.
        if (!disabledRules.containsKey("SAT518")) {
            if (about != null) {
                isValidURL = isUrl(about);
                boolean isValidURI = isUri(about);

                if (!isValidURL || !isValidURI) {
                    if (!isValidURI) {
                        message = "Attribute 'rdf:about' contains an invalid URI." + location();
                        report(message, "SAT518");
                    } else if (!(about.startsWith("#") || about.startsWith("//")
                            || about.startsWith("/")
                            || about.startsWith("./") || about.startsWith("../"))) {
                        message = "Attribute 'rdf:about' contains an invalid URI." + location();
                        report(message, "SAT518");
                    }
                }
            }

            if (resource != null) {
                isValidURL = isUrl(resource);
                boolean isValidURI = isUri(resource);

                if (!isValidURL || !isValidURI) {
                    if (!isValidURI) {
                        message = "Attribute 'rdf:resource' contains an invalid URI." + location();
                        report(message, "SAT518");
                    } else if (!(resource.startsWith("#") || resource.startsWith("//")
                            || resource.startsWith("/")
                            || resource.startsWith("./") || resource.startsWith("../"))) {
                        message = "Attribute 'rdf:resource' contains an invalid URI." + location();
                        report(message, "SAT518");
                    }
                }
            }
        }
    }

    /**
     * Method to validate if the URL is actually a correct one
     * or not.
     * 
     * @param url The parameter to be validated
     * @return Boolean validated or not.
     */
    private boolean isUrl(final String url) {
        boolean isValid = false;

        try {
            // URL construction needs a known protocol, and toURI also rejects text that does not
            // parse as a URI. Any failure, including a null argument, returns false; the caller
            // reports it under its own rule.
            final URL changedURL = new URL(url);
            final URI uri = changedURL.toURI();
            isValid = true;
        } catch (Exception e) {
            isValid = false;
        }

        return isValid;
    }

    /**
     * Method to validate if the URI is actually a correct one
     * or not.
     * 
     * @param urlStr The parameter to be validated
     * @return Boolean validated or not.
     */
    private boolean isUri(final String urlStr) {
        boolean isValid = false;

        try {
            // Accepts relative references as well as absolute URIs. Failures, including null,
            // return false as in isUrl.
            URI uri = new URI(urlStr);
            isValid = true;
        } catch (Exception e) {
            isValid = false;
        }

        return isValid;
    }

    /**
     * Enqueue the error message.
     * 
     * @param message String.
     * @param ruleNo String.
     */
    private void report(final String message, final String ruleNo) {
        // Always queues an error; the warning rules call addPendingWarning directly.
        reporter.addPendingError(message, ruleNo);
    }

    /**
     * Method end element.
     * 
     * @param uri name of namespace
     * @param localName name of local element
     * @param qName name of qualified element
     * @throws SAXException exception.
     */
    @Override
    public void endElement(final String uri, final String localName, final String qName)
            throws SAXException {

        if (uri.equals("http://www.w3.org/2004/02/skos/core#")
                && localName.equals("Concept")) {
            inConcept = false;
        }

        if (uri.equals("http://www.valronor.com/xml/schema/rdf/LDR-Satellites/TagAnnot-1/")
                && localName.equals("relatedAnnotation")) {
            inRelatedAnnotation = false;
        }

        // A satelliteWrapper closing in any namespace triggers SAT512. tagAnnotations is never
        // cleared, so each later wrapper end rechecks every reference collected so far against all
        // rdf:IDs seen so far.
        if (localName.equals("satelliteWrapper")) {
            if (!disabledRules.containsKey("SAT512")) {
                for (String anAnnotation : tagAnnotations) {
                    Boolean found = true;
                    // Element 0 is the ";id;" key and element 1 the "<line:col>" position, as
                    // stored in startElement.
                    String[] tagArr = anAnnotation.split(",,");
                    String baseId = tagArr[0];

                    if (!processed.contains(baseId)) {
                        found = false;
                    }

                    if (!found) {
                        String message = "The URI identifier in tag:relatedAnnotation"
                            + " does not have a corresponding rdf:ID." + tagArr[1];
                        reporter.addPendingError(message, "SAT512");
                    }
                }
            }
        }

        /* SAT510, SAT511 */
        if (uri.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#")
                && localName.equals("Description")) {
            // Pops the innermost open description. A null entry marks the outer one, checked
            // against resourceValue with desc true; an inner one is checked against
            // describesResourceValue with desc false.
            String[] open = openDescriptions.remove(openDescriptions.size() - 1);
            if (open != null) {
                checkDescriptionAbout(open[0], describesResourceValue,
                        false, describedResources, open[1]);
            } else {
                checkDescriptionAbout(
                        aboutValue, resourceValue, true, describedResources, aboutLocation);
            }
        }

        // Matched by local name only. The check relies on the start and end events of an
        // abbreviated element reporting the same locator position; a differing position means
        // separate start and end tags. The candidate is cleared only after a report.
        if (localName.equals(elementName)) {
            final String location = location();

            if (!disabledRules.containsKey("SAT524")
                    && elementLocation != null && !elementLocation.equals(location)) {
                report("This element may have no content and must appear in the abbreviated form."
                        + elementLocation, "SAT524");
                elementName = "";
                elementLocation = "";
            }
        }
    }

    /**
     * Method characters.
     * 
     * @param ch
     *            char[] array
     * @param start
     *            starting index
     * @param length
     *            length
     * @throws SAXException
     *             exception.
     */
    @Override
    public void characters(final char[] ch, final int start, final int length)
            throws SAXException {
        // Passes text through unchanged; no rule here inspects character content.
        super.characters(ch, start, length);
    }

    /**
     * Method startPrefixMapping.
     * 
     * @param prefix
     *            String.
     * @param uri
     *            String.
     * @throws SAXException
     *             .
     */
    @Override
    public void startPrefixMapping(final String prefix, final String uri) throws SAXException {
        super.startPrefixMapping(prefix, uri);

        // Checked in both directions. A listed prefix must be bound to its listed namespace, and a
        // listed namespace must be bound under one of its listed prefixes. The SKOS-XL namespace is exempt
        // from the second test. Both tests can fire for one declaration. Reports carry the fixed
        // position <1:1>, not the locator.
        if (!disabledRules.containsKey("SAT501")) {
            // Rebuilt on every prefix declaration. bamMeta and bam share one namespace, so either
            // prefix is accepted for it.
            Map<String, String> map = new HashMap<String, String>() {
                {
                    put("owl", "http://www.w3.org/2002/07/owl#");
                    put("prism", "http://prismstandard.org/namespaces/basic/2.0/");
                    put("skos", "http://www.w3.org/2004/02/skos/core#");
                    put("erl", "http://www.valronor.com/xml/schema/rdf/LexRels-1/");
                    put("bisErl", "http://www.valronor.com/xml/schema/rdf/BISE/LexRels-1/");
                    put("sEv", "http://www.valronor.com/xml/schema/rdf/BISE/SourceEvent-1/");
                    put("sat", "http://www.valronor.com/xml/schema/rdf/LDR-Satellites/Base-1/");
                    put("eg", "http://www.valronor.com/xml/schema/rdf/EntityGraph-1/");
                    put("bisEg", "http://www.valronor.com/xml/schema/rdf/BISE/EntityGraph-1/");
                    put("bamMeta", "http://www.valronor.com/xml/schema/rdf/BasicAssetMetadata-1/");
                    put("bisBioOnt",
                            "http://www.valronor.com/xml/schema/rdf/BISE/BiologicalOntologies-1/");
                    put("pha",
                            "http://www.valronor.com/xml/schema/rdf/PharmaWebSkosCentric-1/");
                    put("bisBioOntRef",
                            "http://www.valronor.com/xml/schema/rdf/BISE/BiologicalOntologyReference-1/");
                    put("care", "http://www.valronor.com/xml/schema/rdf/Caredata-1/");
                    put("elsBio", "http://www.valronor.com/xml/schema/rdf/ELSBio-1/");
                    put("bisElsBio", "http://www.valronor.com/xml/schema/rdf/BISE/ELSBio-1/");
                    put("coord", "http://www.valronor.com/xml/schema/rdf/Coordination-1/");
                    put("gen", "http://www.valronor.com/xml/schema/rdf/Generic-Annotation-1/");
                    put("tag", "http://www.valronor.com/xml/schema/rdf/LDR-Satellites/TagAnnot-1/");
                    put("egv",
                            "http://www.valronor.com/xml/schema/rdf/ElsevierGenericVocabularySatellite-1/");
                    put("bam", "http://www.valronor.com/xml/schema/rdf/BasicAssetMetadata-1/");
                    put("dct", "http://purl.org/dc/terms/");
                }
            };

            String message = "The namespace for namespace prefix '" + prefix + "' is incorrect.<1:1>";
            // Example: prefix "gen" bound to the BAM namespace is reported by the first test, then
            // once more for each of bamMeta and bam, since neither key equals "gen" and the URI is
            // not gen's listed namespace. An unlisted prefix bound to a listed namespace is also
            // reported, because map.get returns null.
            for (Map.Entry<String, String> str : map.entrySet()) {
                if (str.getKey().equals(prefix)) {
                    String temp = map.get(prefix);
                    if (!temp.equals(uri)) {
                        reporter.addPendingError(message, "SAT501");
                    }
                }

                if (!uri.equals("http://www.w3.org/2008/05/skos-xl#")) {
                    if (str.getValue().equals(uri)) {
                        String temp1 = str.getKey().toString();
                        if (!temp1.equals(prefix) && !uri.equals(map.get(prefix))) {
                            reporter.addPendingError(message, "SAT501");
                        }
                    }
                }
            }
        }
    }

    /**
     * Method setDocumentLocator.
     * 
     * @param locator
     *            document locator.
     */
    @Override
    public void setDocumentLocator(final Locator locator) {
        // location() dereferences this, so the parser must supply a locator before the first
        // element event.
        this.locator = locator;
    }

    /**
     * Method location.
     * 
     * @return String
     */
    private String location() {
        // Gives "<line:column>", appended directly to message text.
        return "<" + locator.getLineNumber() + ":" + locator.getColumnNumber() + ">";
    }

    /**
     * Checks an rdf:Description's rdf:about against the described resources
     * (SAT510, SAT511).
     * 
     * @param aboutAttr String
     * @param resource String
     * @param desc Boolean
     * @param resources ArrayList&lt;String&gt;
     * @param loc String
     */
    private void checkDescriptionAbout(final String aboutAttr, final String resource,
            final Boolean desc, final ArrayList<String> resources, final String loc) {
        // An rdf:Description without rdf:about skips SAT510 and SAT511 entirely.
        if (aboutAttr == null) {
            return;
        }
        String value = "";
        String str = aboutAttr;
        String str1 = "";

        // Splits at the first '#', or else the first '?'. Example: "X#frag" gives value "X" and
        // str1 "frag". "X#" leaves str1 empty, which then fails the fragment pattern below.
        if (str.contains("#")) {
            value = str.substring(0, str.indexOf("#"));
            if (!str.endsWith("#")) {
                str1 = str.substring(str.indexOf("#") + 1);
            }
        } else if (str.contains("?")) {
            value = str.substring(0, str.indexOf("?"));
            if (!str.endsWith("?")) {
                str1 = str.substring(str.indexOf("?") + 1);
            }
        } else {
            value = str;
        }

        String message = "The content of rdf:Description's attribute rdf:about is incorrect.";

        // A base that differs from resource is always an error for the outer description
        // (SAT510a). An inner description is reported (SAT511) only when its base also matches no
        // entry in resources.
        if (!value.equals(resource)) {
            if (desc && !disabledRules.containsKey("SAT510a")) {
                reporter.addPendingError(message + loc, "SAT510a");
            }
            for (int i = 0; i < resources.size(); i++) {
                String aboutStr = resources.get(i);

                if (value.equals(aboutStr)) {
                    matchCount++;
                }
            }
            if (!desc) {
                if (!disabledRules.containsKey("SAT511") && matchCount == 0) {
                    reporter.addPendingError(message + loc, "SAT511");
                }
            }

            // matchCount is a field but serves as a per-call counter, so it is reset after each
            // use.
            matchCount = 0;
        }

        // The pattern needs a non-empty fragment or query of allowed characters. The outer
        // description gets a SAT510b warning, the inner one a SAT511 error that keeps the original
        // message text.
        if (str.contains("#") || str.contains("?")) {
            if (!str1.matches("^([a-zA-Z0-9-_.~]+)$")) {
                if (desc && !disabledRules.containsKey("SAT510b")) {
                    message = "The content of rdf:Description's attribute rdf:about "
                            + "contains unwanted characters." + loc;
                    reporter.addPendingWarning(message, "SAT510b");
                } else if (!desc) {
                    if (!disabledRules.containsKey("SAT511")) {
                        reporter.addPendingError(message + loc, "SAT511");
                    }
                }
            }
        }
    }

}
