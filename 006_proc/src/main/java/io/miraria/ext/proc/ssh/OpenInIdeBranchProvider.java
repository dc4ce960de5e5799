/*
 * Groups actions for opening a stored connection in several VS Code family editors under one hub
 * menu branch. getChildren builds one leaf per editor kind. Each leaf asks its kind whether the
 * store applies, takes its label from the kind's name key, and creates its action from a supplier
 * bound to the entry reference given to getChildren. The branch itself applies to any DataStore
 * and uses a fixed name key and icon.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
import io.miraria.app.hub.action.HubBranchProvider;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.HubMenuItemProvider;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.platform.LabelGraphic;

import java.util.List;
import java.util.function.Supplier;

import javafx.beans.value.ObservableValue;

public final class OpenInIdeBranchProvider implements HubBranchProvider<DataStore> {

    @Override
    public List<HubMenuItemProvider<?>> getChildren(DataStoreEntryRef<DataStore> dataStoreEntryRef) {
        // The list is immutable and in a fixed order: VS Code, VS Code Insiders, Cursor, Windsurf,
        // Kiro, Trae and VSCodium; no file is set on any of these builders.
        return List.of(
                new IdeLeafProvider(
                        SshProviders.VS_CODE,
                        () -> VsCodeAction.Action.builder()
                                .ref(dataStoreEntryRef)
                                .build()),
                new IdeLeafProvider(
                        SshProviders.VS_CODE_INSIDERS,
                        () -> OpenVsCodeInsidersActionProvider.OpenVsCodeInsidersAction.builder()
                                .ref(dataStoreEntryRef)
                                .build()),
                new IdeLeafProvider(
                        SshProviders.CURSOR,
                        () -> SshCursorActionProvider.Action.builder()
                                .ref(dataStoreEntryRef)
                                .build()),
                new IdeLeafProvider(
                        SshProviders.WINDSURF,
                        () -> SshWindsurfActionProvider.Action.builder()
                                .ref(dataStoreEntryRef)
                                .build()),
                new IdeLeafProvider(
                        SshProviders.KIRO,
                        () -> SshKiroActionProvider.Action.builder()
                                .ref(dataStoreEntryRef)
                                .build()),
                new IdeLeafProvider(
                        SshProviders.TRAE,
                        () -> SshTraeActionProvider.Action.builder()
                                .ref(dataStoreEntryRef)
                                .build()),
                new IdeLeafProvider(
                        SshProviders.VS_CODIUM,
                        () -> SshVsCodiumActionProvider.Action.builder()
                                .ref(dataStoreEntryRef)
                                .build()));
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<DataStore> store) {
        // The branch label is fixed; only the leaves vary by kind.
        return AppI18n.observable("openInVsCode");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<DataStore> o) {
        return new LabelGraphic.IconGraphic("mdi2m-microsoft-visual-studio-code");
    }

    @Override
    public Class<DataStore> getApplicableClass() {
        return DataStore.class;
    }

    /**
     * Adapts one SshProviders kind and an action factory to a hub leaf.
     */
    private static final class IdeLeafProvider implements HubLeafProvider<DataStore> {

        private final SshProviders kind;
        /**
         * Captures the reference from getChildren, so each call builds a fresh action for that
         * entry.
         */
        private final Supplier<AbstractAction> actionSupplier;

        private IdeLeafProvider(SshProviders kind, Supplier<AbstractAction> actionSupplier) {
            this.kind = kind;
            this.actionSupplier = actionSupplier;
        }

        @Override
        public AbstractAction createAction(DataStoreEntryRef<DataStore> ref) {
            // The ref argument is not used; the action targets the entry captured when getChildren
            // built the leaf.
            return actionSupplier.get();
        }

        @Override
        public boolean isApplicable(DataStoreEntryRef<DataStore> storeRef) {
            // The kind decides applicability from the store itself, so each editor is judged per
            // store.
            return kind.isApplicable(storeRef.getStore());
        }

        @Override
        public ObservableValue<String> getName(DataStoreEntryRef<DataStore> store) {
            return AppI18n.observable(kind.getNameKey());
        }

        @Override
        public LabelGraphic getIcon(DataStoreEntryRef<DataStore> o) {
            // Leaves show text only, with no icon.
            return LabelGraphic.none();
        }

        @Override
        public Class<DataStore> getApplicableClass() {
            return DataStore.class;
        }
    }
}
