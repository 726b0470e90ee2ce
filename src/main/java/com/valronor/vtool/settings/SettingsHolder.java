/*
 * Holds the single ParserSettings object, built when this class initializes.
 */
package com.valronor.vtool.settings;

final class SettingsHolder {
    static final ParserSettings instance = new ParserSettings((byte) 0);
}
