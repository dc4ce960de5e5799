/*
 * Opens a VM's configuration file in the text editor by browsing the host's file system. The
 * action opens a synchronous browser session on the install store's host, starting in the config
 * directory. It searches that listing for the file named after the VM id, and hands the raw file
 * entry to the editor. If the file is not in the listing, nothing happens.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.browser.file.BrowserFileOpener;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.core.FilePath;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class ProxmoxVmEditActionProvider implements HubLeafProvider<ProxmoxVmStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<ProxmoxVmStore> shellStoreRef) {
        return Action.builder().ref(shellStoreRef).build();
    }

    @Override
    public String getId() {
        // The id "editProxmoxVm" names this action; changing it can break anything that refers to
        // it by id.
        return "editProxmoxVm";
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<ProxmoxVmStore> store) {
        return AppI18n.observable("editConfiguration");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<ProxmoxVmStore> store) {
        return new LabelGraphic.IconGraphic("mdal-edit");
    }

    @Override
    public Class<ProxmoxVmStore> getApplicableClass() {
        return ProxmoxVmStore.class;
    }

    @Override
    public boolean requiresValidStore() {
        // Works on invalid VM stores because it edits the file on the host and needs only the VM
        // id.
        return false;
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<ProxmoxVmStore> {

        @Override
        public void executeImpl() {
            var p = (ProxmoxVmStore) ref.getStore();
            // The host comes from the install store, and the lambda fixes the starting directory
            // to /etc/pve/qemu-server; being synchronous, the listing is loaded before the search
            // below.
            var session = BrowserFullSessionModel.DEFAULT.openFileSystemSync(
                    ((ProxmoxStore) p.getInstall().getStore()).getHost(),
                    null,
                    model -> FilePath.of("/etc/pve/qemu-server"),
                    null,
                    true);
            // Matches names exactly against the VM id plus ".conf", e.g. VM id 101 matches only
            // "101.conf". Only the current directory listing is searched, and the first match is
            // used.
            var file = session.getFileList().getAll().getValue().stream()
                    .filter(ref -> ref.getFileName().equals(p.getVmid() + ".conf"))
                    .findFirst()
                    .map(browserEntry -> browserEntry.getRawFileEntry());
            // A VM whose config is not in that directory leaves the browser session open but opens
            // no editor.
            if (file.isEmpty()) {
                return;
            }

            BrowserFileOpener.openInTextEditor(session, file.get());
        }

        @Override
        protected void checkLicense() {
            var store = (ProxmoxVmStore) ref.getStore();
            ((ProxmoxStore) store.getInstall().getStore()).checkLicenseOrThrow();
        }
    }
}
