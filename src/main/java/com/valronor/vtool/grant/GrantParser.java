package com.valronor.vtool.grant;

import com.valronor.rt.fca.gh.ingestion.model.Award;
import com.valronor.rt.fca.gh.ingestion.model.FundingBody;
import com.valronor.rt.fca.gh.ingestion.model.Opportunity;
import com.valronor.rt.fca.gh.ingestion.model.Publication;
import com.valronor.vtool.XmlValidationFilter;
import com.valronor.vtool.resources.JsonUtils;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.Predicate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

import org.xml.sax.SAXException;

// <editor-fold defaultstate="collapsed" desc="Comments">
/**
 * ClassName : H Grant File Creator</p>
 * <p>
 * Create Object for Grant Opportunity, Publication Output, Award, Funding Body
 * JSON File.</p>
 */
//</editor-fold>
public class GrantParser {
    
    /**
     * These are static, so every GrantParser instance shares them. Running validations at the same
     * time lets one overwrite another.
     */
    private static FundingBody fundingBody;
    private static Opportunity opportunity;
    private static Award award;
    private static Publication publication;
    private ObjectMapper mapper;
    private XmlValidationFilter reporter = null;
    private JSONParser parser = null;
    private JSONObject json = null;
    private File inputFile = null;
    private JsonUtils binder = null;
    /**
     * This holds the id of the last grant read by any instance. It stays "" until a grant id key
     * is found.
     */
    public static String currentGrantId = "";
    
// <editor-fold defaultstate="collapsed" desc="Comments">
    /**
     * <p>
     * GrantParser Constructor</p>
     * <p>
     * Object Mapper with Timezone Module and DeserializationFeature, include
     * Serialization Feature, Date Format and Apply Timezone Adjustment</p>
     *
     * @param reporter Collects the validation errors
     * @param file Actual H grant file which needs to be validated
     * @throws ParseException Throw Java Exception
     * @throws FileNotFoundException Throw Java FileNotFound Exception
     */
//</editor-fold>
    public GrantParser(XmlValidationFilter reporter, File file) throws ParseException, FileNotFoundException {
        mapper = new ObjectMapper();
        mapper.registerModule(new JavaTimeModule());
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // This pattern applies to java.util.Date values. Through setSerializationInclusion, null
        // fields are left out of written JSON.
        mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"));
        mapper.configure(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE, true);
        // Numeric java.time timestamps are read as seconds with a nanosecond fraction, not as
        // milliseconds.
        mapper.enable(DeserializationFeature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS);
        // Dates are written as text in the pattern above, not as numbers.
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        
        this.reporter = reporter;
        this.inputFile = file;
        this.parser = new JSONParser();
        this.binder = new JsonUtils();
    }
    
// <editor-fold defaultstate="collapsed" desc="Comments">
    /**
     * <p>
     * Collect Contries from Grant Input file</p>
     * <p>
     * JSONPath collects the path of every country and address country in the
     * file and reads the value at each path.</p>
     *
     * @return Country path mapped to its values, or null on error
     */
//</editor-fold>
    public final Map<String, List<String>> collectCountries() {
        try {
            Map<String, List<String>> mapCountries = new HashMap<>();
            
            // These value reads only test whether any match exists. The maps are keyed by path,
            // not by value.
            List<String> country = JsonPath.read(inputFile, "$..country");
            List<String> addressCountry = JsonPath.read(inputFile, "$..addressCountry");
            Configuration conf = Configuration
                    .builder()
                    .options(Option.AS_PATH_LIST)
                    .build();
            
            // Paths such as "$['address']['country']" are read only when matches exist. Otherwise
            // the empty value list serves as the empty path list.
            if (!country.isEmpty()) {
                country = JsonPath.parse(inputFile, conf).read("$..country");
            }
            if (!addressCountry.isEmpty()) {
                addressCountry = JsonPath.parse(inputFile, conf).read("$..addressCountry");
            }
            
            // Country and addressCountry paths never coincide, so putAll adds entries without
            // replacing any.
            for (String path : country) {
                mapCountries.putAll(readCountryPath(path));
            }
            
            for (String path : addressCountry) {
                mapCountries.putAll(readCountryPath(path));
            }
            
            return mapCountries;
        } catch (IOException ex) {
            Logger.getLogger(GrantParser.class.getName()).log(Level.SEVERE, null, ex);
            // Null, not an empty map, signals failure. Only IOException is logged; other
            // exceptions return null silently.
            return null;
        } catch (Exception e) {
            return null;
        }
        
    }
    
// <editor-fold defaultstate="collapsed" desc="Comments">
    /**
     * <p>
     * readCountryPath</p>
     * <p>
     * Collect Contries from Grant Input file via Path Expression and Report
     * Error if JsonPath Not Found or Country Key Not Found</p>
     *
     * @param value Country Path Expression
     * @return Country path mapped to its values
     * @throws SAXException Throws SAX Error
     */
//</editor-fold>
    private Map<String, List<String>> readCountryPath(String value) throws SAXException {
        Map<String, List<String>> mapCountries = new HashMap<>();
        
        try {
            Object tmpNode;
            // A path that ends on a single string gives a one-element list. Any other result is
            // cast to List, and a non-list value such as a number fails the cast and is reported
            // below.
            if ((tmpNode = JsonPath.read(inputFile, value, (Predicate) null)) instanceof String) {
                mapCountries.put(value, Arrays.asList(tmpNode.toString()));
            } else {
                mapCountries.put(value, (List) tmpNode);
            }
        } catch (Exception e) {
            
            // Only the first line of the exception message is reported.
            String message = (e.getMessage() == null ? e.toString() : e.getMessage()).split("\n")[0];
            reporter.reportError(message, String.join("|", "grant-parser", inputFile.getPath().toString().replace("&", "&amp;")), "[0]" + value);
        }
        
        return mapCountries;
    }
    
// <editor-fold defaultstate="collapsed" desc="Comments">
    /**
     * <p>
     * readValuesAt</p>
     * <p>
     * Collect Contries from the given JSON text via Path Expression and Report
     * Error if JsonPath Not Found or Country Key Not Found</p>
     *
     * @param json JSON text to read from
     * @param value Country Path Expression
     * @param index Index shown in the reported error location
     * @return Country path mapped to its values
     * @throws SAXException Throws SAX Error
     */
//</editor-fold>
    private Map<String, List<String>> readValuesAt(String json, String value, int index) throws SAXException {
        Map<String, List<String>> mapCountries = new HashMap<>();
        
        try {
            Object tmpNode;
            if ((tmpNode = JsonPath.read(json, value, (Predicate) null)) instanceof String) {
                mapCountries.put(value, Arrays.asList(tmpNode.toString()));
            } else {
                mapCountries.put(value, (List) tmpNode);
            }
        } catch (Exception e) {
            
            String message = (e.getMessage() == null ? e.toString() : e.getMessage()).split("\n")[0];
            // This is the same report as readCountryPath, but the caller's index replaces "[0]",
            // e.g. "[3]$['country']".
            reporter.reportError(message, String.join("|", "grant-parser", inputFile.getPath().toString().replace("&", "&amp;")), "[" + index + "]" + value);
        }
        
        return mapCountries;
    }
    
    /**
     * Unlike collectCountries, this has no catch. A parse failure of json propagates to the caller
     * instead of returning null.
     */
    public final Map<String, List<String>> collectCountriesFrom(String json, int index) throws SAXException {
        List<String> lstCountries = JsonPath.read(json, "$..country");
        List<String> lstAddressCountries = JsonPath.read(json, "$..addressCountry");
        
        Map<String, List<String>> mapCountries = new HashMap<>();
        Configuration conf = Configuration
                .builder()
                .options(Option.AS_PATH_LIST)
                .build();
        
        if (!lstCountries.isEmpty()) {
            lstCountries = JsonPath.parse(json, conf).read("$..country");
        }
        if (!lstAddressCountries.isEmpty()) {
            lstAddressCountries = JsonPath.parse(json, conf).read("$..addressCountry");
            
        }
        for (String path : lstCountries) {
            mapCountries.putAll(readValuesAt(json, path, index));
        }
        
        for (String path : lstAddressCountries) {
            mapCountries.putAll(readValuesAt(json, path, index));
        }
        
        return mapCountries;
    }
    
// <editor-fold defaultstate="collapsed" desc="Comments">
    /**
     * <p>
     * Parse the grant file, based on various grant awards or Funding, Select
     * parser and Report Error Via Memory. </p>
     *
     * @param map Rule ids; if it contains GWH-AWA112 the end date check is
     * skipped
     * @return Grant Type based on Grant Opportunity, Award or not
     * @throws SAXException Throws SAX Error
     */
//</editor-fold>
    public final String validateGrantFile(Map<String, String> map) throws SAXException {
        // "" is returned when no grant id key is found or parsing fails before one is matched.
        String grant = "";
        try {
            try (FileInputStream in = new FileInputStream(this.inputFile)) {
                json = (JSONObject) parser.parse(in);
            }
            
            ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
            Validator validator = factory.getValidator();
            
            // The four key checks are independent. If a file carries several id keys, the last
            // match (Opportunity, FundingBody, Publisher, then Award) decides the returned type
            // and currentGrantId, and every matched type is validated.
            if (json.containsKey("grantOpportunityId")) {
                grant = "Opportunity";
                currentGrantId = json.get("grantOpportunityId").toString();
                opportunity = JsonUtils.readFile(inputFile, new TypeReference<Opportunity>() {
                }, mapper);
                
                Set<ConstraintViolation<Opportunity>> constraintViolations = validator.validate(opportunity);
                for (ConstraintViolation<Opportunity> violation : constraintViolations) {
                    
                    reporter.reportError(violation.getPropertyPath() + " " + violation.getMessage(), String.join("|", "grant-parser", inputFile.getPath().toString().replace("&", "&amp;")), violation.getPropertyPath().toString());
                    
                }
            }
            
            if (json.containsKey("fundingBodyId")) {
                grant = "FundingBody";
                currentGrantId = json.get("fundingBodyId").toString();
                fundingBody = JsonUtils.readFile(inputFile, new TypeReference<FundingBody>() {
                }, mapper);
                
                Set<ConstraintViolation<FundingBody>> fundingBodyViolations = validator.validate(fundingBody);
                for (ConstraintViolation<FundingBody> violation : fundingBodyViolations) {
                    reporter.reportError(violation.getPropertyPath() + " " + violation.getMessage(), String.join("|", "grant-parser", inputFile.getPath().toString().replace("&", "&amp;")), violation.getPropertyPath().toString());
                }
            }
            if (json.containsKey("publicationOutputId")) {
                grant = "Publisher";
                currentGrantId = json.get("publicationOutputId").toString();
                publication = JsonUtils.readFile(inputFile, new TypeReference<Publication>() {
                }, mapper);
                
                Set<ConstraintViolation<Publication>> grantViolations = validator.validate(publication);
                for (ConstraintViolation<Publication> violation : grantViolations) {
                    reporter.reportError(violation.getPropertyPath() + " " + violation.getMessage(), String.join("|", "grant-parser", inputFile.getPath().toString().replace("&", "&amp;")), violation.getPropertyPath().toString());
                }
            }
            if (json.containsKey("grantAwardId")) {
                grant = "Award";
                currentGrantId = json.get("grantAwardId").toString();
                
                award = JsonUtils.readFile(inputFile, new TypeReference<Award>() {
                }, mapper);
                
                Set<ConstraintViolation<Award>> awardViolations = validator.validate(award);
                for (ConstraintViolation<Award> violation : awardViolations) {
                    reporter.reportError(violation.getPropertyPath() + " " + violation.getMessage(), String.join("|", "grant-parser", inputFile.getPath().toString().replace("&", "&amp;")), violation.getPropertyPath().toString());
                }
                
                checkEndDates(json.toString(), map);
                
            } else if (grant.isEmpty()) {
                
                reporter.reportError("Not a valid grant JSON file, please check input.", "", "");
            }
            // The static objects are cleared after each file. An exception skips this reset.
            opportunity = null;
            fundingBody = null;
            publication = null;
            award = null;
            
        } catch (Exception ex) {
            // Any parse or mapping failure is reported against the file with an empty location.
            // The type found before the failure is still returned.
            String message = (ex.getMessage() == null ? ex.toString() : ex.getMessage()).split("\n")[0];
            reporter.reportError(message, String.join("|", "grant-parser", inputFile.getPath().toString().replace("&", "&amp;")), "");
        }
        
        return grant;
    }
    
// <editor-fold defaultstate="collapsed" desc="Comments">
    /**
     * <p>
     * checkEndDates Reports every award end date that is not after its start
     * date.</p>
     *
     * @param awardGrantObject Award JSON text
     * @param map Rule ids; if it contains GWH-AWA112 the check is skipped
     * @throws SAXException Throw SAX Exception
     * @throws IOException Throw IO Exception
     */
//</editor-fold>
    public final void checkEndDates(String awardGrantObject, Map<String, String> map) throws SAXException, IOException {
        try {
            try (FileInputStream in = new FileInputStream(inputFile)) {
                json = (JSONObject) parser.parse(in);
            }
            // The file is parsed again here and this.json is replaced. The check runs only for
            // award files and is skipped when the rule id GWH-AWA112 is a key in map. An
            // exception for one date pair, such as a non-numeric date or a startDate list shorter
            // than endDate, is logged and the loop goes on.
            if (json.containsKey("grantAwardId") && !map.containsKey("GWH-AWA112")) {
                
                // The filter keeps startDate only from objects that also carry endDate, so both
                // lists line up by position and index i pairs one award period's start with its
                // end.
                List<String> startDate = JsonPath.read(awardGrantObject, "$..[?(@.endDate)].startDate");
                List<String> endDate = JsonPath.read(awardGrantObject, "$..endDate");
                
                for (int i = 0; i < endDate.size(); i++) {
                    try {
                        // Dropping every non-digit turns a date into one number, e.g.
                        // "2020-01-15T00:00:00" becomes 20200115000000. The shorter value is
                        // scaled by ten per missing digit, so a plain date compares as midnight.
                        String startDigits = startDate.get(i).replaceAll("[^0-9]", "");
                        String endDigits = endDate.get(i).replaceAll("[^0-9]", "");
                        Long startdate1 = Long.parseLong(startDigits);
                        Long enddate1 = Long.parseLong(endDigits);
                        for (int d = startDigits.length(); d < endDigits.length(); d++) {
                            startdate1 *= 10;
                        }
                        for (int d = endDigits.length(); d < startDigits.length(); d++) {
                            enddate1 *= 10;
                        }
                        
                        // Equal dates are reported too, since the end must be strictly later than the
                        // start.
                        if (enddate1 <= startdate1) {
                            String message = "Value of property 'endDate' (" + endDate.get(i) + ") must be greater than 'startDate' (" + startDate.get(i) + ").";
                            reporter.reportError(message, "GWH-AWA112", "");
                        }
                    } catch (SAXException ex) {
                        throw ex;
                    } catch (Exception ex) {
                        Logger.getLogger(GrantParser.class.getName()).log(Level.WARNING, null, ex);
                    }
                    
                }
                
            }
        } catch (Exception ex) {
            // failures while checking the dates are ignored
        }
        
    }
    
    public final String validateGrantObject(org.json.JSONObject jsonObject) throws SAXException, FileNotFoundException, ParseException {
        String grantType = "";
        try {
            
            ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
            Validator validator = factory.getValidator();
            
            // The order here differs from validateGrantFile: Award, Opportunity, FundingBody, then
            // Publisher. The last matching key sets grantType and currentGrantId. These static
            // objects are never cleared by this method.
            if (jsonObject.keySet().contains("grantAwardId")) {
                grantType = "Award";
                currentGrantId = jsonObject.get("grantAwardId").toString();
                award = JsonUtils.readString(jsonObject.toString(), new TypeReference<Award>() {
                }, mapper);
                
                Set<ConstraintViolation<Award>> referenceViolations = validator.validate(award);
                for (ConstraintViolation<Award> violation : referenceViolations) {
                    // The grant id is appended to the location and passed as its own argument, so
                    // errors from several objects in one file can be told apart.
                    reporter.reportErrorSeverity(violation.getPropertyPath() + " " + violation.getMessage(), String.join("|", "grant-parser", inputFile.getPath().toString().replace("&", "&amp;")), violation.getPropertyPath().toString() + "[" + currentGrantId + "]", currentGrantId);
                }
                
            }
            if (jsonObject.keySet().contains("grantOpportunityId")) {
                grantType = "Opportunity";
                currentGrantId = jsonObject.get("grantOpportunityId").toString();
                opportunity = JsonUtils.readString(jsonObject.toString(), new TypeReference<Opportunity>() {
                }, mapper);
                
                Set<ConstraintViolation<Opportunity>> authorViolations = validator.validate(opportunity);
                for (ConstraintViolation<Opportunity> violation : authorViolations) {
                    reporter.reportErrorSeverity(violation.getPropertyPath() + " " + violation.getMessage(), String.join("|", "grant-parser", inputFile.getPath().toString().replace("&", "&amp;")), violation.getPropertyPath().toString() + "[" + currentGrantId + "]", currentGrantId);
                }
            }
            if (jsonObject.keySet().contains("fundingBodyId")) {
                grantType = "FundingBody";
                currentGrantId = jsonObject.get("fundingBodyId").toString();
                fundingBody = JsonUtils.readString(jsonObject.toString(), new TypeReference<FundingBody>() {
                }, mapper);
                
                Set<ConstraintViolation<FundingBody>> fundingBodyViolations = validator.validate(fundingBody);
                for (ConstraintViolation<FundingBody> violation : fundingBodyViolations) {
                    reporter.reportErrorSeverity(violation.getPropertyPath() + " " + violation.getMessage(), String.join("|", "grant-parser", inputFile.getPath().toString().replace("&", "&amp;")), violation.getPropertyPath().toString() + "[" + currentGrantId + "]", currentGrantId);
                    
                }
                
            }
            if (jsonObject.keySet().contains("publicationOutputId")) {
                grantType = "Publisher";
                currentGrantId = jsonObject.get("publicationOutputId").toString();
                publication = JsonUtils.readString(jsonObject.toString(), new TypeReference<Publication>() {
                }, mapper);
                Set<ConstraintViolation<Publication>> grantViolations = validator.validate(publication);
                for (ConstraintViolation<Publication> violation : grantViolations) {
                    reporter.reportErrorSeverity(violation.getPropertyPath() + " " + violation.getMessage(), String.join("|", "grant-parser", inputFile.getPath().toString().replace("&", "&amp;")), violation.getPropertyPath().toString() + "[" + currentGrantId + "]", currentGrantId);
                }
                
            }
        } catch (Exception ex) {
            String message = (ex.getMessage() == null ? ex.toString() : ex.getMessage()).split("\n")[0];
            // A failure is tagged with the last id set, which may belong to an earlier object when
            // the failure happens before any key matches.
            reporter.reportErrorSeverity(message, String.join("|", "grant-parser", inputFile.getPath().toString().replace("&", "&amp;")), "[" + currentGrantId + "]", currentGrantId);
        }
        
        return grantType;
        
    }
    
}
