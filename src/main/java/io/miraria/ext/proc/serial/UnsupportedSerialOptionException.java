package io.miraria.ext.proc.serial;

/**
 * A serial port setting that the chosen launcher cannot express, such as DSR/DTR flow control
 * with stty.
 */
public class UnsupportedSerialOptionException extends RuntimeException {

    /**
     * Unchecked, so a launcher can throw it from any method without declaring it.
     */
    public UnsupportedSerialOptionException(String tool, String option) {
        super("The option " + option + " is not supported by " + tool);
    }
}
