// Stand-in for the host application's ErrorEvent: an error report; handle() prints it to stderr and runs the action the user picked.
package io.miraria.app.issue;

import io.miraria.app.util.DocumentationLink;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public final class ErrorEvent {

    private final Throwable throwable;
    private final String description;
    private final DocumentationLink documentationLink;
    private final List<ErrorAction> customActions;
    private final boolean expected;
    private final boolean omitted;

    private ErrorEvent(ErrorEventBuilder b) {
        this.throwable = b.throwable;
        this.description = b.description;
        this.documentationLink = b.documentationLink;
        this.customActions = List.copyOf(b.customActions);
        this.expected = b.expected || (b.throwable != null && ErrorEventFactory.isExpected(b.throwable));
        this.omitted = b.omitted;
    }

    // How many errors were reported: a command of the start whose job reported one fails.
    @Getter
    private static volatile int reported;

    public void handle() {
        if (omitted) {
            return;
        }
        reported++;
        var sb = new StringBuilder(expected ? "Error: " : "Unexpected error: ");
        if (description != null) {
            sb.append(description);
            if (throwable != null) {
                sb.append(": ");
            }
        }
        if (throwable != null) {
            sb.append(throwable.getMessage() != null ? throwable.getMessage() : throwable.getClass().getName());
        }
        if (documentationLink != null) {
            sb.append(" (see ").append(documentationLink.getLink()).append(")");
        }
        System.err.println(sb);
        for (var a : customActions) {
            System.err.println("  Possible action: " + a.getName());
        }
        // The user's pick among the offered actions, given beforehand: -Dmiraria.errorAction=<action name>.
        customActions.stream()
                .filter(a -> a.getName().equals(System.getProperty("miraria.errorAction")))
                .findFirst()
                .ifPresent(a -> a.handle(this));
        if (!expected && throwable != null && Boolean.getBoolean("miraria.trace")) {
            throwable.printStackTrace();
        }
    }

    public static final class ErrorEventBuilder {

        private final Throwable throwable;
        private String description;
        private DocumentationLink documentationLink;
        private final List<ErrorAction> customActions = new ArrayList<>();
        private boolean expected;
        private boolean omitted;

        ErrorEventBuilder(Throwable throwable, String description) {
            this.throwable = throwable;
            this.description = description;
        }

        public ErrorEventBuilder description(String description) {
            this.description = description;
            return this;
        }

        public ErrorEventBuilder documentationLink(DocumentationLink link) {
            this.documentationLink = link;
            return this;
        }

        public ErrorEventBuilder customAction(ErrorAction action) {
            customActions.add(action);
            return this;
        }

        /** A web page about the error (shown with it). */
        public ErrorEventBuilder link(String link) {
            this.description = (description != null ? description + " " : "") + "(see " + link + ")";
            return this;
        }

        /** Expected when the error's message contains one of the texts. */
        public ErrorEventBuilder expectedIfContains(String... texts) {
            var message = throwable != null ? throwable.getMessage() : null;
            if (message != null) {
                for (var t : texts) {
                    if (message.contains(t)) {
                        this.expected = true;
                        break;
                    }
                }
            }
            return this;
        }

        public ErrorEventBuilder expected() {
            this.expected = true;
            return this;
        }

        public ErrorEventBuilder omit() {
            this.omitted = true;
            return this;
        }

        public ErrorEvent build() {
            return new ErrorEvent(this);
        }

        public void handle() {
            build().handle();
        }
    }
}
