package io.miraria.ext.proc.dialect;

/**
 * The pfSense console menu has its shell under the same entry as OPNsense's.
 */
public class PfSenseDumbMode extends OpnsenseDumbMode {}
