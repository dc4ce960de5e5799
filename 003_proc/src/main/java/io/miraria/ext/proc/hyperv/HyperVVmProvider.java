/*
 * Backs the Hyper-V VM entries in the store list by turning each entry's saved VmStoreState into a
 * status light and a row of description strings. It places each VM under its Hyper-V install
 * entry, and it hides stopped VMs unless the install's state allows them. It also builds an edit
 * dialog that rebuilds a HyperVVmStore from the edited values. stateDisplay and describeState
 * check the same fields in the same order (running, then reachable, then connectable), so the
 * status light and the text agree.
 */
package io.miraria.ext.proc.hyperv;

import io.miraria.app.comp.Comp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.OsLogoComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.OsType;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.proc.vm.VmStoreProvider;
import io.miraria.ext.proc.vm.VmStoreState;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class HyperVVmProvider extends VmStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.HYPERV;
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        // The binding is recomputed whenever the persistent state property changes, because that
        // property is passed as its dependency below. A null field means the value is not known
        // yet, so that check is skipped and evaluation falls through to the next one.
        var binding = Bindings.createObjectBinding(() -> {
            var state = (VmStoreState) w.getPersistentState().getValue();
            if (state.getRunning() != null && !state.getRunning()) {
                return SystemStateComp.State.FAILURE;
            }

            if (state.getReachable() != null && !state.getReachable()) {
                // Windows guests can still be reached through a PowerShell session
                if (state.getOsType() == OsType.WINDOWS && state.getOsName() != null) {
                    return SystemStateComp.State.SUCCESS;
                }

                // An unreachable VM that is not Windows, or whose OS name is unknown, shows as
                // neither success nor failure.
                return SystemStateComp.State.OTHER;
            }

            if (state.getConnectable() != null && !state.getConnectable()) {
                return SystemStateComp.State.FAILURE;
            }

            // Only an explicit true connectable flag yields SUCCESS, so a state whose fields are
            // all null ends at OTHER.
            if (state.getConnectable() != null && state.getConnectable()) {
                return SystemStateComp.State.SUCCESS;
            }

            return SystemStateComp.State.OTHER;
        }, w.getPersistentState());
        return new OsLogoComp(w, binding);
    }

    @Override
    protected String[] describeState(VmStoreState state) {
        // conn becomes the first entry of the result and stays null when neither method applies.
        // Example: reachable false, osType WINDOWS and osName "Windows 11" give conn "PSSession"
        // and ps true, so the method returns {"PSSession", capitalized state}.
        String conn = null;
        boolean ps = false;
        if (state.getReachable() != null && !state.getReachable()) {
            if (state.getOsType() == OsType.WINDOWS && state.getOsName() != null) {
                conn = "PSSession";
                ps = true;
            }
        } else if (state.getConnectable() != null && state.getConnectable() && state.getOsName() != null) {
            conn = "SSH";
        }

        var fixedState = DataStoreFormatter.capitalize(state.getStateString());
        if (state.getRunning() != null && !state.getRunning()) {
            // The capitalized text is used only when a raw state string exists; otherwise "Not
            // running" is shown.
            return new String[] {conn, state.getStateString() != null ? fixedState : "Not running"};
        }

        if (state.getReachable() != null && !state.getReachable()) {
            // Windows guests can still be reached through a PowerShell session
            if (ps) {
                return new String[] {conn, fixedState};
            }

            // When there is no PowerShell fallback, "Not reachable" goes between the connection
            // label and the state text.
            return new String[] {conn, "Not reachable", fixedState};
        }

        if (state.getConnectable() != null && !state.getConnectable()) {
            return new String[] {conn, "Connection failed", fixedState};
        }

        return new String[] {conn, fixedState};
    }

    @Override
    public String getId() {
        return "hyperVVm";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(HyperVVmStore.class);
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // The VM's install reference becomes its display parent, so VMs are listed under their
        // Hyper-V install entry.
        var hyperv = (HyperVVmStore) store.getStore().asNeeded();
        return hyperv.getInstall().get();
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper wrapper) {
        var store = (HyperVVmStore) wrapper.getEntry().getStore().asNeeded();
        // A null running flag counts as not running, so such VMs are shown only when the install
        // state's showNonRunning flag is set.
        return Boolean.TRUE.equals(store.getState().getRunning())
                || ((HyperVInstallStore.State) store.getInstall().getStore().getState())
                        .isShowNonRunning();
    }

    @Override
    public String summaryString(StoreEntryWrapper wrapper) {
        var store = (HyperVVmStore) wrapper.getEntry().getStore().asNeeded();
        var ip = store.getEffectiveIp();
        // Returns no summary when the store has no effective IP.
        return ip != null ? "IP " + ip : null;
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:hyperv_icon.svg";
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        // The editable properties start from the current store's values, and null boolean flags
        // default to false.
        var v = (HyperVVmStore) p.getValue();
        var customIp = new SimpleObjectProperty<>(v.getCustomIp());
        var dontUseGateway = new SimpleBooleanProperty(v.getDontUseGateway() != null
                ? v.getDontUseGateway()
                : false);
        var port = new SimpleObjectProperty<>(v.getPort());
        var identity = new SimpleObjectProperty<>(v.getIdentity());
        var forwardX11 = new SimpleBooleanProperty(v.getForwardX11() != null
                ? v.getForwardX11()
                : false);
        var additionalOptions = new SimpleStringProperty(v.getAdditionalOptions());

        var b = new OptionsBuilder();
        b.sub(IdentityChoiceBuilder.ssh(identity, true), identity);
        addVmOptions(b, port, customIp, dontUseGateway, forwardX11, additionalOptions, null);
        // Each change rebuilds the store into p. The install, vmId and name are copied unchanged
        // because the dialog does not edit them.
        return b.bind(
                        () -> {
                            return HyperVVmStore.builder()
                                    .install(v.getInstall())
                                    .vmId(v.getVmId())
                                    .name(v.getName())
                                    .customIp(customIp.getValue())
                                    .port(port.getValue())
                                    .identity(identity.getValue())
                                    .forwardX11(forwardX11.getValue())
                                    .additionalOptions(additionalOptions.getValue())
                                    .dontUseGateway(dontUseGateway.get())
                                    .build();
                        },
                        p)
                .buildDialog();
    }
}
