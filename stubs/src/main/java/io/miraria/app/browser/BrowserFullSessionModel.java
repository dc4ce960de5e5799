// Stand-in for the host application's BrowserFullSessionModel: the file browser's set of open session tabs.
package io.miraria.app.browser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;

@Getter
public class BrowserFullSessionModel {

    private final List<BrowserStoreSessionTab<?>> sessionEntries = new CopyOnWriteArrayList<>();
}
