/*
 * Declares a final class with no fields or methods of its own.
 */
package com.valronor.vtool.validation3;

public final class ValidationCodes {
}
