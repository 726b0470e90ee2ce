/*
 * Checked exception for validation failures, carrying a message or a wrapped cause.
 */
package com.valronor.vtool;

public final class ValidationException extends Exception
{
    public ValidationException()
    {
    }
    public ValidationException(Throwable t)
    {
        super(t);
    }
    public ValidationException(String s)
    {
        super(s);
    }
}
