/*
 * Groups several remote-editor open actions under one hub submenu for a store. getChildren builds
 * one leaf per editor value, each pairing that value with a supplier that builds the matching
 * action for the same store reference. A leaf is shown only when its editor value accepts the
 * store, and its action is created only when createAction calls the supplier.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
import io.miraria.app.hub.action.HubBranchProvider;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.HubMenuItemProvider;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LabelGraphic;

import java.util.List;
import java.util.function.Supplier;

import javafx.beans.value.ObservableValue;

public final class SshOpenInEditorProvider implements HubBranchProvider<DataStore> {

    @Override
    public List<HubMenuItemProvider<?>> getChildren(DataStoreEntryRef<DataStore> o) {
        // Each supplier captures the branch's reference o, so a later-built action targets the
        // store this submenu was built for. These builders set only ref, so the actions' file
        // field stays unset.
        return List.of(
                new EditorLeafProvider(
                        y.em,
                        () -> z.a.builder()
                                .ref(o)
                                .build()),
                new EditorLeafProvider(
                        y.en,
                        () -> SshVsCodeInsidersActionProvider.Action.builder()
                                .ref(o)
                                .build()),
                new EditorLeafProvider(
                        y.eo,
                        () -> n.a.builder()
                                .ref(o)
                                .build()),
                new EditorLeafProvider(
                        y.ep,
                        () -> E.a.builder()
                                .ref(o)
                                .build()),
                new EditorLeafProvider(
                        y.eq,
                        () -> q.a.builder()
                                .ref(o)
                                .build()),
                new EditorLeafProvider(
                        y.er,
                        () -> w.a.builder()
                                .ref(o)
                                .build()),
                new EditorLeafProvider(
                        y.es,
                        () -> SshVsCodiumActionProvider.Action.builder()
                                .ref(o)
                                .build()));
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<DataStore> store) {
        // The branch label and icon are fixed and do not depend on the store.
        return AppI18n.observable("openInVsCode");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<DataStore> store) {
        return new LabelGraphic.IconGraphic("mdi2m-microsoft-visual-studio-code");
    }

    @Override
    public Class<DataStore> getApplicableClass() {
        return DataStore.class;
    }

    /**
     * Leaf entry for one editor; it holds no state besides its editor value and its action
     * supplier.
     */
    private static final class EditorLeafProvider implements HubLeafProvider<DataStore> {

        private final y editor;
        private final Supplier<AbstractAction> actionSupplier;

        private EditorLeafProvider(y editor, Supplier<AbstractAction> actionSupplier) {
            this.editor = editor;
            this.actionSupplier = actionSupplier;
        }

        @Override
        public AbstractAction createAction(DataStoreEntryRef<DataStore> o) {
            // The supplier is invoked anew on each call, so every selection gets a fresh action
            // instance.
            return actionSupplier.get();
        }

        @Override
        public boolean isApplicable(DataStoreEntryRef<DataStore> o) {
            // Visibility is delegated to editor.d with the raw store, so each leaf can be hidden
            // independently of the others.
            return editor.d(o.getStore());
        }

        @Override
        public ObservableValue<String> getName(DataStoreEntryRef<DataStore> store) {
            // Each leaf's label comes from its own editor's i18n key, while the branch uses a
            // single fixed key.
            return AppI18n.observable(editor.getNameKey());
        }

        @Override
        public LabelGraphic getIcon(DataStoreEntryRef<DataStore> store) {
            // Leaves carry no icon of their own.
            return LabelGraphic.none();
        }

        @Override
        public Class<DataStore> getApplicableClass() {
            return DataStore.class;
        }
    }
}
