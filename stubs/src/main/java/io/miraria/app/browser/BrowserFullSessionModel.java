// Stand-in for the host application's BrowserFullSessionModel: the file browser's set of open session tabs.
package io.miraria.app.browser;

import java.nio.file.Path;

import lombok.Getter;

@Getter
public class BrowserFullSessionModel extends BrowserAbstractSessionModel<BrowserStoreSessionTab<?>> {

    public static final BrowserFullSessionModel DEFAULT = new BrowserFullSessionModel();

    /** Where remote files dropped onto the local side are downloaded to. */
    private final BrowserTransferModel localTransfersStage =
            new BrowserTransferModel(Path.of(System.getProperty("java.io.tmpdir"), "miraria-downloads"));
}
