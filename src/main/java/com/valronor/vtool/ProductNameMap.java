package com.valronor.vtool;

import java.util.HashMap;

/**
 * A map of product names to their short identifiers.
 *
 */
final class ProductNameMap extends HashMap<String, String> {

    /**
     * Create the map.
     *
     * @param checker
     *            is the validator that owns this map.
     */
    ProductNameMap (final DatasetXmlValidator checker) {
        super();

        // Keys must match exactly, including spaces and case. Ids are lower case except the CAR
        // suffix, which keeps its case.
        put("ANI 5.14", "ani514");
        put("ANI 5.14 INPUT", "ani514-input");
        put("ANI 5.14 INPUT CAR", "ani514-input-CAR");
        put("ANI 5.14 INPUT INDEX", "ani514-input-index");
        put("ANI 5.14 INPUT DELTA", "ani514-input-delta");
        put("ANI 5.14 INPUT MIGRATION", "ani514-input-migration");

        put("ANI 5.15", "ani515");
        put("ANI 5.15 INPUT", "ani515-input");
        put("ANI 5.15 INPUT CAR", "ani515-input-CAR");
        put("ANI 5.15 INPUT INDEX", "ani515-input-index");
        put("ANI 5.15 INPUT DELTA", "ani515-input-delta");
        put("ANI 5.15 INPUT MIGRATION", "ani515-input-migration");
    }
}
