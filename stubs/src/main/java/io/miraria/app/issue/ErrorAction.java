// Stand-in for the host application's ErrorAction: a button offered with an error; here listed on stderr, never clicked.
package io.miraria.app.issue;

public interface ErrorAction {

    String getName();

    String getDescription();

    boolean handle(ErrorEvent event);
}
