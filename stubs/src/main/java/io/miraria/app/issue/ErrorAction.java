// Stand-in for the host application's ErrorAction: a button offered with an error; here listed on stderr; the one named by -Dmiraria.errorAction is clicked.
package io.miraria.app.issue;

public interface ErrorAction {

    String getName();

    String getDescription();

    boolean handle(ErrorEvent event);
}
