package com.valronor.vtool.resources;

import java.io.InputStream;

/**
 * Class to help with reading resources from JAR. 
 */
public class ResourceLoader {

	public static InputStream openResource(final String resource) {
		return ResourceLoader.class.getClassLoader().getResourceAsStream(resource);
	}
}
