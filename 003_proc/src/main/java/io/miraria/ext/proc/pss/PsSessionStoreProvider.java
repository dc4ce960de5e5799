/*
 * Registers PsSessionStore with the store framework under the id psSession. It supplies the help
 * link, search terms, summary line, icon, default store and editing dialog for that store. The
 * dialog keeps the gateway, computer name and identity in JavaFX properties. A lambda bound to the
 * store property rebuilds the store from those values. Both getSearchableTerms and summaryString
 * read the connection summary and any fixed user name from the store.
 */
package io.miraria.ext.proc.pss;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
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

public class PsSessionStoreProvider implements ShellStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.PSSESSION;
    }

    @Override
    public int getOrderPriority() {
        return 1;
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        // The cast relies on getStoreClasses listing only PsSessionStore.
        var pss = (PsSessionStore) store.asNeeded();
        var l = new ArrayList<String>();
        l.add(pss.getConnectionMethod().toSummary());
        var u = pss.getCredentialUser();
        // The user name is added only when it is fixed. A fixed user admin on host srv01 gives the
        // terms [srv01, admin].
        u.getFixedUsername().ifPresent(l::add);
        return l;
    }

    @Override
    public boolean shouldShowScan() {
        return false;
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.HOST;
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        var pss = (PsSessionStore) p.getValue();

        // Each dialog property starts from the value in the store being edited.
        var gateway = new SimpleObjectProperty<>(pss.getGateway());
        // The dialog edits only the computer name form. A VM id store opens with an empty field,
        // and keeps its VM id while the field stays empty.
        var computerName = new SimpleObjectProperty<>(
                pss.getConnectionMethod() instanceof PsSessionStore.ComputerNameMethod computerNameMethod
                        ? computerNameMethod.getComputerName()
                        : null);

        var identity = new SimpleObjectProperty<>(pss.getIdentity());
        // The identity chooser edits the identity property, and sub attaches it to the options
        // below the gateway choice.
        var identityChoice = new IdentityChoiceBuilder(
                        identity, true, true, true, false, false, "credentialUser", "credentialPassword")
                .build();
        var optionsBuilder = new OptionsBuilder()
                .name("computerName")
                .description("pssComputerNameDescription")
                .addString(computerName)
                .nonNull()
                .nameAndDescription("gateway")
                .addComp(
                        new StoreChoiceComp<>(
                                StoreChoiceComp.Mode.PROXY,
                                store,
                                gateway,
                                ShellStore.class,
                                s -> true,
                                StoreViewState.get().getAllConnectionsCategory()),
                        gateway)
                .nonNull()
                .sub(identityChoice, identity)
                .bind(
                        () -> {
                            // Called with the current property values each time the binding
                            // updates p. A VM id store whose field is still empty keeps its
                            // VmIdMethod. Every other case, including an empty field on a computer
                            // name store, produces a ComputerNameMethod with the field value,
                            // which may be null.
                            return PsSessionStore.builder()
                                    .gateway(gateway.get())
                                    .connectionMethod(computerName.getValue() == null
                                                    && pss.getConnectionMethod() instanceof PsSessionStore.VmIdMethod
                                            ? pss.getConnectionMethod()
                                            : new PsSessionStore.ComputerNameMethod(computerName.getValue()))
                                    .identity(identity.getValue())
                                    .build();
                        },
                        p);
        return optionsBuilder.buildDialog();
    }

    @Override
    public String summaryString(StoreEntryWrapper wrapper) {
        var pss = (PsSessionStore) wrapper.getEntry().getStore().asNeeded();
        // A store with fixed user admin on srv01 gives admin@ followed by the formatted host. A VM
        // id store without a fixed user gives ? followed by @ and the VM id.
        return pss.getCredentialUser().getFixedUsername().orElse("?")
                + "@"
                + pss.getConnectionMethod().toSummary();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:powershell_logo.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // Uses the local machine as gateway and leaves the connection method unset, so the dialog
        // opens with an empty computer name field.
        return PsSessionStore.builder()
                .gateway(DataStorage.get().local().ref())
                .identity(IdentityValue.ofCategory(category))
                .build();
    }

    @Override
    public String getId() {
        return "psSession";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        // Only PsSessionStore is handled, which the casts in this provider depend on.
        return List.of(PsSessionStore.class);
    }
}
