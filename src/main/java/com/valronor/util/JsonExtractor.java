package com.valronor.util;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

/**
 * JsonPath library utilities.
 */
public final class JsonExtractor {
    private static final Configuration configuration =
            Configuration.defaultConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS);
    private static final Configuration pathConfiguration =
            configuration.addOptions(Option.AS_PATH_LIST);

    /**
     * Parse the specified JSON text into a structure that can be queried using JsonPath expressions.
     *
     * @param json - the JSON text to parse.
     * @return the JSON as a structure that can be queried using JsonPath expressions.
     */
    public static Object parse(final String json) {
        return configuration.jsonProvider().parse(json);
    }

    /**
     * Parse the specified JSON text and return what matches the specified JsonPath query.
     *
     * @param json - the JSON text to parse.
     * @param query - the JsonPath query string.
     * @param <T> expected return type.
     * @return result of the specified JsonPath query.
     */
    public static <T> T read(final String json, final String query) {
        return read(parse(json), query);
    }

    /**
     * Query parsed JsonPath structure and return the result.
     *
     * @param document - the parsed JsonPath structure.
     * @param query - JsonPath query string to execute.
     * @param <T> expected return type.
     * @return result of the specified JsonPath query.
     */
    @SuppressWarnings("unchecked")
    public static <T> T read(final Object document, final String query) {
        return (T) JsonPath.using(configuration).parse(document).read(query);
    }

    /**
     * Query parsed JsonPath structure and return the paths of the matches.
     *
     * @param document - the parsed JsonPath structure.
     * @param query - JsonPath query string to execute.
     * @param <T> expected return type.
     * @return the paths of what matches the specified JsonPath query.
     */
    @SuppressWarnings("unchecked")
    public static <T> T readJsonPath(final Object document, final String query) {
        return (T) JsonPath.using(pathConfiguration).parse(document).read(query);
    }
}
