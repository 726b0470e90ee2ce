package com.valronor.vtool.validation2;

import java.io.IOException;

import org.apache.xml.resolver.tools.CatalogResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Routes the parser's entity lookups through an XML catalog.
 */
final class CatalogEntityFilter extends XMLFilterImpl {

    private final CatalogResolver catalogResolver = new CatalogResolver();

    /**
     * @param schematronValidator SchematronValidator
     */
    public CatalogEntityFilter(
        SchematronValidator schematronValidator) {

    }

    /**
     * Resolves entities through the XML catalog.
     * @param publicId String
     * @param systemId String
     * @return InputSource
     * @throws SAXException
     * @throws IOException
     */
    @Override
    public final InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        // When the catalog returns null, SAX falls back to resolving the system ID as given.
        return catalogResolver.resolveEntity(publicId, systemId);
    }
}
