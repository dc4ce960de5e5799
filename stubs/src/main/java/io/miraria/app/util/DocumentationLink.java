// Stand-in for the host application's DocumentationLink: names of help pages an error or setting points to (no network).
package io.miraria.app.util;

public enum DocumentationLink {
    LOCAL_SHELL_ERROR("troubleshoot/local-shell"),
    LOCAL_SHELL_OCCASIONAL("troubleshoot/local-shell#occasional"),
    TTY("troubleshoot/tty"),
    SSH_X11("guide/ssh#x11-forwarding"),
    VNC("guide/vnc"),
    REAL_VNC("guide/vnc#realvnc"),
    SHELL_ENVIRONMENTS("guide/shell-environments"),
    SHELL_ENVIRONMENTS_USER("guide/shell-environments#user"),
    SHELL_ENVIRONMENTS_SCRIPTS("guide/shell-environments#scripts");

    private final String page;

    DocumentationLink(String page) {
        this.page = page;
    }

    public String getLink() {
        return "docs/" + page;
    }
}
