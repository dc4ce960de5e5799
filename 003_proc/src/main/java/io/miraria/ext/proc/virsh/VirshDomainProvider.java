/*
 * Describes libvirt domain entries to the application: their id, help link, icon and store class,
 * when they are listed, which entry they sit under, the edit dialog and the one-line summary. Each
 * method that reads an entry casts its store to VirshDomainStore, so it relies on the entry
 * holding that type. The visibility check and the parent lookup also reach through the domain to
 * its VirshHypervisorStore.
 */
package io.miraria.ext.proc.virsh;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.proc.vm.VmStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public class VirshDomainProvider extends VmStoreProvider {

    @Override
    public String getId() {
        return "virshDomain";
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.KVM;
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(VirshDomainStore.class);
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:virsh_icon.svg";
    }

    /**
     * Running is tested with Boolean.TRUE.equals, so a null running flag counts as not running.
     * Such domains are still listed when the hypervisor's state has showNonRunning set.
     */
    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        var ds = (VirshDomainStore) w.getEntry().getStore().asNeeded();
        return Boolean.TRUE.equals(
                        ds.getState().getRunning())
                || ((VirshHypervisorStore) ds.getHypervisor().getStore())
                        .getState()
                        .isShowNonRunning();
    }

    /**
     * Places the domain under the hypervisor entry it references.
     */
    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var s = (VirshDomainStore) store.getStore().asNeeded();
        return s.getHypervisor().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        // Each editable field is copied into its own property. Null Boolean flags start as false
        // so the check boxes have a definite value.
        var store2 = (VirshDomainStore) p.getValue();
        var customIp = new SimpleObjectProperty<>(store2.getCustomIp());
        var dontUseGateway =
                new SimpleBooleanProperty(store2.getDontUseGateway() != null ? store2.getDontUseGateway() : false);
        var port = new SimpleObjectProperty<>(store2.getPort());
        var identity = new SimpleObjectProperty<>(store2.getIdentity());
        var x11 = new SimpleBooleanProperty(
                store2.getForwardX11() != null ? store2.getForwardX11() : false);
        var additionalOptions = new SimpleStringProperty(store2.getAdditionalOptions());

        var ob = new OptionsBuilder();
        ob.sub(IdentityChoiceBuilder.ssh(identity, true), identity);
        addVmOptions(ob, port, customIp, dontUseGateway, x11, additionalOptions, null);
        // The binding rebuilds a fresh store from the properties. Hypervisor and name are carried
        // over unchanged from the store being edited, since the dialog offers no controls for
        // them.
        ob.bind(
                () -> {
                    return VirshDomainStore.builder()
                            .hypervisor(store2.getHypervisor())
                            .name(store2.getName())
                            .customIp(customIp.getValue())
                            .port(port.getValue())
                            .identity(identity.getValue())
                            .forwardX11(x11.getValue())
                            .additionalOptions(additionalOptions.getValue())
                            .dontUseGateway(dontUseGateway.get())
                            .build();
                },
                p);
        return ob.buildDialog();
    }

    @Override
    public String summaryString(StoreEntryWrapper wrapper) {

        // Returns null, not an empty string, when the domain has no effective IP yet.
        var store = (VirshDomainStore) wrapper.getEntry().getStore().asNeeded();
        var ip = store.getEffectiveIp();
        if (ip != null) {
            return "IP " + ip;
        }

        return null;
    }
}
