/*
 * Adds a major hub action to libvirt hypervisor entries that opens an interactive virsh terminal.
 * The provider supplies the translated name, a console icon and the applicable store class.
 * createAction wraps the entry reference in an Action. When executed, the Action checks the
 * libvirt license feature, then launches a terminal for the entry running the command from the
 * hypervisor's command view.
 */
package io.miraria.ext.proc.virsh;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.terminal.TerminalLaunch;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicensedFeature;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class VirshInteractiveTerminalActionProvider implements HubLeafProvider<VirshHypervisorStore> {

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<VirshHypervisorStore> store) {
        return AppI18n.observable("interactiveTerminal");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<VirshHypervisorStore> store) {
        return new LabelGraphic.IconGraphic("mdi2c-console");
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends StoreAction<VirshHypervisorStore> {

        @Override
        public LicensedFeature getLicensedFeature() {
            return LicenseProvider.get().getFeature("libvirt");
        }

        @Override
        public void executeImpl() throws Exception {
            // The cast gives access to the hypervisor's command view, which is the source of the
            // terminal command.
            var store = (VirshHypervisorStore) ref.getStore();
            // The license check comes before the command view is built, so an unsupported feature
            // stops the action before anything is launched.
            LicenseProvider.get().getFeature("libvirt").throwIfUnsupported();
            var launcher = store.commandView();
            // The terminal is bound to the hypervisor's own entry and runs a fresh command from
            // the launcher.
            TerminalLaunch.builder()
                    .entry(ref.get())
                    .command(launcher.newCommand())
                    .launch();
        }
    }

    @Override
    public Class<VirshHypervisorStore> getApplicableClass() {
        return VirshHypervisorStore.class;
    }

    @Override
    public AbstractAction createAction(DataStoreEntryRef<VirshHypervisorStore> store) {
        return Action.builder().ref(store).build();
    }

    @Override
    public boolean requiresValidStore() {
        return false;
    }

    @Override
    public String getId() {
        return "openVirshInteractiveTerminal";
    }
}
