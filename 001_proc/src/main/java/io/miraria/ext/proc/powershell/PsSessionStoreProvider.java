/*
 * Registers PsSessionStore with the application's store system under the id "psSession": it
 * supplies the default store, search terms, summary text, icon and the editing dialog. The dialog
 * edits a computer name, an optional gateway and an identity, and rebuilds a new immutable store
 * on every change. The summary and search terms both come from the connection method's summary and
 * the fixed username, when there is one.
 */
package io.miraria.ext.proc.powershell;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

public final class PsSessionStoreProvider implements ShellStoreProvider {

    @Override
    public int getOrderPriority() {
        return 1;
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.PSSESSION;
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        // Adds the connection summary, then the username only when the strategy has a fixed one.
        var p = store.<PsSessionStore>asNeeded();
        var list = new ArrayList<String>();
        list.add(p.getConnectionMethod().toSummary());
        p.getCredentialUser().getFixedUsername().ifPresent(list::add);
        return list;
    }

    @Override
    public String getId() {
        return "psSession";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(PsSessionStore.class);
    }

    @Override
    public boolean shouldShowScan() {
        return false;
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:powershell_icon.svg";
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.HOST;
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // Sets only the identity, from the category; the connection method and gateway stay null,
        // so checkComplete fails until a computer name is entered.
        return PsSessionStore.builder()
                .identity(IdentityValue.ofCategory(category))
                .build();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry existing, Property<DataStore> p) {
        var store = (PsSessionStore) p.getValue();
        var gateway = new SimpleObjectProperty<>(store.getGateway());
        // Only a ComputerName connection fills the field; a VmId connection or no connection
        // leaves it null.
        var computerName = new SimpleObjectProperty<>(
                store.getConnectionMethod() instanceof PsSessionStore.ComputerName cn ? cn.getComputerName() : null);
        var user = new SimpleObjectProperty<>(store.getIdentity());
        var identity = new IdentityChoiceBuilder(user, true, true, true, false,false, "credentialUser", "credentialPassword").build();
        // The computer name field is marked nonNull. A bound edit still builds a ComputerName from
        // a null field unless the existing method is a VmId.
        var comp = new OptionsBuilder()
                .name("computerName")
                .description("pssComputerNameDescription")
                .addString(computerName)
                .nonNull()
                .nameAndDescription("gateway")
                .addComp(
                        new StoreChoiceComp<>(
                                existing,
                                gateway,
                                ShellStore.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory()),
                        gateway)
                .sub(identity, user)
                .bind(
                        () -> {
                            // Every edit rebuilds the store from the fields; a VM id
                            // connection keeps its VM id while the field stays empty.
                            return PsSessionStore.builder()
                                    .gateway(gateway.getValue())
                                    .connectionMethod(computerName.getValue() == null
                                                    && store.getConnectionMethod() instanceof PsSessionStore.VmId
                                            ? store.getConnectionMethod()
                                            : new PsSessionStore.ComputerName(computerName.getValue()))
                                    .identity(user.getValue())
                                    .build();
                        },
                        p)
                .buildDialog();
        return comp;
    }

    @Override
    public String summaryString(StoreEntryWrapper wrapper) {
        PsSessionStore p = wrapper.getEntry().getStore().asNeeded();
        // Gives, for example, "admin@host1" for a fixed username; without one, "?@host1".
        var user = p.getCredentialUser().getFixedUsername().orElse("?");
        return user + "@" + p.getConnectionMethod().toSummary();
    }
}
