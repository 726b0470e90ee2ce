package com.valronor.vtool.resources;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.valronor.vtool.config.ConfigLoader;

/**
 * Basic methods for handling JSON files in "resources" folder.
 */
public final class JsonUtils {
	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Load JSON from resource.
	 * @param resource - file name of resource.
	 * @return map
	 * @throws IOException.
	 */
	public static Map<String, Object> loadResourceMap(final String resource) throws IOException {
		InputStream resourceStream = ResourceLoader.openResource(resource);
		final TypeReference<Map<String, Object>> typeRef =
				new TypeReference<Map<String, Object>>() {
		};
		return mapper.readValue(resourceStream, typeRef);	
	}
	
	/**
	 * Read JSON input stream into map provided.
	 * @param map to read into.
	 * @param source
	 * @return map
	 * @throws IOException.
	 */
	public static Map<String, Object> readInto(final Map<String, Object> map, final InputStream source) throws IOException {
        if (map == null) {
            throw new RuntimeException(ConfigLoader.getProperty("file.arg.null"));
        } else {
            final ObjectReader reader = mapper.readerForUpdating(map);
            return reader.readValue(source);
        }
    }
	
	/**
	 * Read file into JSON tokens
	 * @param file to read tokens from.
	 * @param ref type reference
	 * @param mapper to parse under control of.
	 * @return T.
	 * @throws RuntimeException if an argument is null or reading fails.
	 */
	public static <T> T readFile(final File file, final TypeReference<T> ref, final ObjectMapper mapper) {
		try {
			if ((file == null) || (mapper == null)) {
				throw new RuntimeException(ConfigLoader.getProperty("file.arg.null"));
			} else {
				try (FileInputStream in = new FileInputStream(file)) {
					return mapper.readValue(IOUtils.toString(in, StandardCharsets.UTF_8.name()), ref);
				}
			}
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
	}
	
	/**
	 * Read string into JSON tokens and wrap up exceptions,
	 * @param input - JSON from string.
	 * @param ref - type reference
	 * @return T
	 * @throws RuntimeException if an argument is null or parsing fails.
	 */
	public static <T> T readString(final String input, final TypeReference<T> ref, final ObjectMapper mapper) {
		try {
			if ((input == null) || (mapper == null)) {
				throw new RuntimeException(ConfigLoader.getProperty("file.arg.null"));
			} else {
				return mapper.readValue(input, ref);
			}
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
	}
}
