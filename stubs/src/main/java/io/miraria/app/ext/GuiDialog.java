// Stand-in for the host application's GuiDialog: the content of a store's creation dialog.
package io.miraria.app.ext;

import io.miraria.app.comp.Comp;

import lombok.Value;

@Value
public class GuiDialog {

    Comp<?> comp;
}
