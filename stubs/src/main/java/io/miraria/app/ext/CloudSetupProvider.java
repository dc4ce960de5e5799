// Stand-in for the host application's CloudSetupProvider: a cloud offered by the host's cloud setup, which runs its scan on this machine.
package io.miraria.app.ext;

import io.miraria.app.platform.LabelGraphic;

public interface CloudSetupProvider {

    String getId();

    String getNameKey();

    LabelGraphic getGraphic();

    ScanProvider getScan();

    /** What the setup does where its program is not available; by default nothing. */
    default void handleUnsupported() {}
}
