// Stand-in for the host application's NewLine: the line separator a shell dialect uses.
package io.miraria.app.process;

public enum NewLine {
    LF("\n"),
    CRLF("\r\n");

    private final String newLineString;

    NewLine(String s) {
        this.newLineString = s;
    }

    public String getNewLineString() {
        return newLineString;
    }
}
