// Stand-in for the host application's BrowserFileListModel: the rows of the directory a browser tab shows.
package io.miraria.app.browser.file;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

import lombok.Getter;

@Getter
public class BrowserFileListModel {

    /** Every row of the shown directory. */
    private final Property<List<BrowserEntry>> all = new SimpleObjectProperty<>(List.of());
}
