// Stand-in for the host application's ShellScript: the text of a shell script.
package io.miraria.app.process;

public final class ShellScript {

    private final String value;

    public ShellScript(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
