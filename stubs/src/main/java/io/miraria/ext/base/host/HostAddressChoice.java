// Stand-in for the host application's HostAddressChoice: a text field for a host address bound to a property.
package io.miraria.ext.base.host;

import io.miraria.app.comp.base.TextFieldComp;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.platform.OptionsBuilder;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleStringProperty;

import lombok.Builder;

@Builder
public final class HostAddressChoice {

    private final Property<HostAddress> value;
    private final String translationKey;
    private final boolean allowMutation;

    public OptionsBuilder build() {
        var text = new SimpleStringProperty(value.getValue() != null ? value.getValue().get() : null);
        text.addListener((obs, o, n) -> value.setValue(n != null && !n.isBlank() ? HostAddress.of(n.strip()) : null));
        return new OptionsBuilder()
                .name(translationKey != null ? translationKey : "host")
                .addComp(new TextFieldComp(text), value);
    }
}
