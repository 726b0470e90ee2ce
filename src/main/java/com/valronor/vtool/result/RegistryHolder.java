/*
 * Holds the single shared ResultRegistry, built when this class first loads.
 */
package com.valronor.vtool.result;

final class RegistryHolder {
    static final ResultRegistry INSTANCE = new ResultRegistry((byte) 0);
}
