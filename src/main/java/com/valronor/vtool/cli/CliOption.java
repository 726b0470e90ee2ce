/*
 * Defines one constant per command-line switch, with no fields, arguments or methods, so any
 * meaning or parsing of a switch lives in code that reads these constants.
 */
package com.valronor.vtool.cli;

/**
 * List of arguments allowed on the vtool command line.
 */
enum CliOption {
    VERSION, HELP, FILE, TIME, FORCECHECK, LOG, SKIP, SKIPBYPII, LITE, STRIPIN,
    WITHLINKING, SPECVER, MRW, BPH, SPAWN, BOOKMETADATA, NOXMP, GLOBAL, DEBUG,
    EWXOCS, NOIMG, SATELLITE, XHTML, PATENTF, RDF, V, VCCLOG, SCHEMATRON,
    NOFPDTD, VJSON, AM, APPF, APAS, APPC, APTP, APAA, APAP, GAIMAGE, APCP, APCS, 
    APST, APNN, APNP, APCPC, APMD, ASSETTYPE, FPVERIFY, PTS, VGRAPH, SHACL, SERVICECALL, LED, GBA, NOFP, CCT, SUBMRES, CPLD
}
