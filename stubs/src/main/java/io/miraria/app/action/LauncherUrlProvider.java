// Stand-in for the host application's LauncherUrlProvider: turns a URL of one scheme into an action.
package io.miraria.app.action;

import java.net.URI;

public interface LauncherUrlProvider extends ActionProvider {

    String getScheme();

    AbstractAction createAction(URI uri) throws Exception;
}
