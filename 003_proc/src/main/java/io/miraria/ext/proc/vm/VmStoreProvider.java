/*
 * Shared UI logic for VM connection providers. It builds an advanced options section for port,
 * custom IP, gateway, X11 forwarding and extra SSH settings. It also turns a VmStoreState into a
 * status indicator and short description lines for the entry list. The custom IP editor uses two
 * local properties, an enabled flag and an address, and writes a combined VmCustomIp back whenever
 * either changes. Status checks running, then reachable, then connectable, and the first explicit
 * false decides the result.
 */
package io.miraria.ext.proc.vm;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.HorizontalComp;
import io.miraria.app.comp.base.TextAreaComp;
import io.miraria.app.comp.base.TextFieldComp;
import io.miraria.app.comp.base.ToggleSwitchComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.comp.OsLogoComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.core.OsType;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;

import org.kordamp.ikonli.javafx.FontIcon;

public abstract class VmStoreProvider implements ShellStoreProvider {

    protected Comp<?> createGatewayToggle(BooleanProperty prop) {
        // Off Windows, only the toggle is shown. On Windows, a button beside it opens the "ssh"
        // preferences category.
        if (OsType.ofLocal() != OsType.WINDOWS) {
            return new ToggleSwitchComp(prop, null, null);
        } else {
            // On Windows, add a shortcut to the SSH settings
            return new HorizontalComp(List.of(
                            new ToggleSwitchComp(prop, null, null),
                            Comp.hspacer(),
                            new ButtonComp(null, new FontIcon("mdomz-settings"), () -> {
                                        AppPrefs.get().selectCategory("ssh");
                                    })
                                    .padding(new Insets(7))
                                    .grow(false, true)))
                    .apply(struc -> {
                        struc.setSpacing(10);
                    });
        }
    }

    protected void addVmOptions(
            OptionsBuilder b,
            Property<Integer> vmPort,
            Property<VmCustomIp> customIp,
            BooleanProperty dontUseGateway,
            BooleanProperty sshForwardX11,
            Property<String> additionalConfig,
            Consumer<OptionsBuilder> additional) {
        // All options go into a separate builder that is attached as one advanced subsection.
        // Options from the additional callback are placed before the port field.
        var localSub = new OptionsBuilder();

        if (additional != null) {
            additional.accept(localSub);
        }

        localSub.nameAndDescription("vmPort").addInteger(vmPort).nonNull();

        // The editor is seeded from the current value; a null customIp starts with the toggle off
        // and an empty field.
        var enabledProp = new SimpleBooleanProperty(customIp.getValue() != null && customIp.getValue().getEnabled());
        var ipProp = new SimpleStringProperty(
                customIp.getValue() != null ? customIp.getValue().getIp() : null);
        // Both listeners rebuild the VmCustomIp from the latest address and flag together. When
        // VmCustomIp.of yields empty, the bound property is set to null rather than keeping a
        // stale value.
        enabledProp.addListener((observable, oldValue, newValue) -> {
            customIp.setValue(
                    VmCustomIp.of(ipProp.get(), newValue).orElse(null));
        });
        ipProp.addListener((observable, oldValue, newValue) -> {
            customIp.setValue(
                    VmCustomIp.of(newValue, enabledProp.get()).orElse(null));
        });
        var ipField = new TextFieldComp(ipProp);
        ipField.hgrow();
        ipField.apply(struc -> struc.promptTextProperty().bind(AppI18n.observable("automaticallyDetect")));
        var toggle = new ToggleSwitchComp(enabledProp, null, null);
        // While the toggle is off, the field is greyed out but keeps its text, so turning the
        // toggle back on restores the address.
        ipField.disable(enabledProp.not());
        var ipComp = new HorizontalComp(List.of(ipField, toggle)).spacing(10);
        localSub.nameAndDescription("customIp").addComp(ipComp, customIp);

        localSub.nameAndDescription("dontUseGateway")
                .addToggle(dontUseGateway)
                .nameAndDescription("sshForwardX11")
                .documentationLink(DocumentationLink.SSH_X11)
                .addComp(createGatewayToggle(sshForwardX11), sshForwardX11)
                .name("sshAdditionalConfigOptions")
                .description("sshConfigStringContentDescription")
                .documentationLink(DocumentationLink.SSH_OPTIONS)
                .addComp(
                        new TextAreaComp(additionalConfig, false).apply(struc -> {
                            struc.getTextArea()
                                    .setPromptText(
                                            "KexAlgorithms +diffie-hellman-group1-sha1\r...\rOption1 Value1\rOption2 Value2\r");
                            struc.getTextArea().setPrefRowCount(5);
                        }),
                        additionalConfig);

        // The sub-builder is only handed to b here, after every option has been added to it.
        b.subAdvanced(localSub);
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        // The indicator is recomputed whenever the persistent state changes. For example,
        // running=true, reachable=null and connectable=null match no check and give OTHER. Adding
        // connectable=true gives SUCCESS, while reachable=false gives FAILURE whatever connectable
        // holds.
        var trait = Bindings.createObjectBinding(
                () -> {
                    var v = (VmStoreState) w.getPersistentState().getValue();
                    if (v.getRunning() != null && !v.getRunning()) {
                        return SystemStateComp.State.FAILURE;
                    }

                    if (v.getReachable() != null && !v.getReachable()) {
                        return SystemStateComp.State.FAILURE;
                    }

                    if (v.getConnectable() != null && !v.getConnectable()) {
                        return SystemStateComp.State.FAILURE;
                    }

                    if (v.getConnectable() != null && v.getConnectable()) {
                        return SystemStateComp.State.SUCCESS;
                    }
                    return SystemStateComp.State.OTHER;
                },
                w.getPersistentState());

        return new OsLogoComp(w, trait);
    }

    public boolean showIncompleteInfo() {
        return true;
    }

    public ObservableValue<String> informationString(StoreSection sec) {
        return StoreStateFormat.shellStore(sec, state -> {
            var s = (VmStoreState) state;
            return describeState(s);
        }, null);
    }

    /**
     * The checks mirror stateDisplay, and the returned lines name the first failure. For example,
     * running=false with a null stateString yields "Not running". reachable=false yields "Not
     * reachable" followed by the capitalized state string.
     */
    protected String[] describeState(VmStoreState s) {
        var str = DataStoreFormatter.capitalize(s.getStateString());
        if (s.getRunning() != null && !s.getRunning()) {
            // When the VM is stopped and reports its own state string, that string alone is shown.
            return s.getStateString() != null ? new String[] { str } : new String[] {"Not running"};
        }

        if (s.getReachable() != null && !s.getReachable()) {
            return new String[] {"Not reachable", str};
        }

        if (s.getConnectable() != null && !s.getConnectable()) {
            return new String[] {"Connection failed", str};
        }

        return new String[] { str};
    }
}
