/*
 * Removes one leading U+FEFF byte order mark from a line; a line without one comes back unchanged.
 */
package com.valronor.vtool.text;

public final class BomRemover
{
    
    // Accept UTF-8 BOM only.
    private final static String[] boms = new String[] {
        "\ufeff"
    };

    public static String stripBom(String line)
    {
        for (int i = 0; i <= boms.length - 1; i++) {
            if (line.startsWith(boms[i])) {
                line = line.substring(1);
                break;
            }
        }
        return line;
    }

}
