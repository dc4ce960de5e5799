// Stand-in for the host application's DataStoreFormatter: short display forms of store values.
package io.miraria.app.util;

public final class DataStoreFormatter {

    private DataStoreFormatter() {}

    /** The host name, cut with "..." when longer than length; null gives "?". */
    public static String formatHostName(String input, int length) {
        if (input == null) {
            return "?";
        }
        return input.length() > length ? input.substring(0, Math.max(0, length - 3)) + "..." : input;
    }

    /** The text with its first letter in upper case. */
    public static String capitalize(String s) {
        return s == null || s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
