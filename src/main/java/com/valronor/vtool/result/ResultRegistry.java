/*
 * Shared store for reported errors and warnings; getInstance returns the holder's one instance.
 */
package com.valronor.vtool.result;

import java.util.ArrayList;
import java.util.List;

public class ResultRegistry {

    private List<ValidationResult> errors;
    private List<ValidationResult> warnings;

    private ResultRegistry() {}

    public static ResultRegistry getInstance() {
        return RegistryHolder.INSTANCE;
    }

    public final List<ValidationResult> getErrors() {
        // Each list is created on its first request and the same list is returned afterward, so
        // callers add to it directly.
        if (errors == null) {
            errors = new ArrayList();
        }
        return errors;
    }

    public final List<ValidationResult> getWarnings() {
        if (warnings == null) {
            warnings = new ArrayList();
        }
        return warnings;
    }

    // Lets the holder class create the single instance
    ResultRegistry(byte marker) {
        // Delegates to the private constructor; the byte value is ignored.
        this();
    }

}
