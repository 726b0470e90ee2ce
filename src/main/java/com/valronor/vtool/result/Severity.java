/*
 * Two result severity levels, ERROR and WARNING.
 */
package com.valronor.vtool.result;

public enum Severity {
    ERROR,
    WARNING
}
