/*
 * Checked exception that carries only a message describing a validation failure.
 */
package com.valronor.vtool.text;

public final class ValidationException extends Exception
{
    public ValidationException(final String message)
    {
        super(message);
    }
}
