package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.miraria.app.action.ActionProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.core.FilePath;

import lombok.Generated;

public final class OpenVsCodiumActionProvider implements ActionProvider {

    @Override
    public void init() {
        OpenActionKind.VS_CODIUM.init();
    }

    @JsonTypeName("openVsCodium")
    @JsonDeserialize(builder = OpenVsCodiumAction.ActionBuilderImpl.class)
    public static class OpenVsCodiumAction extends StoreAction<DataStore> {

        FilePath file;

        public void executeImpl() {
            OpenActionKind.VS_CODIUM.open(ref.getStore(), file);
        }

        @Generated
        protected OpenVsCodiumAction(ActionBuilder<?, ?> builder) {
            super(builder);
            file = builder.file;
        }

        @Generated
        public static ActionBuilder<?, ?> builder() {
            return new ActionBuilderImpl();
        }

        @Generated
        public abstract static class ActionBuilder<C extends OpenVsCodiumAction, B extends ActionBuilder<C, B>>
                extends StoreAction.StoreActionBuilder<DataStore, C, B> {
            @Generated
            private FilePath file;

            @Generated
            public B file(FilePath file) {
                this.file = file;
                return self();
            }

            @Override
            @Generated
            protected abstract B self();

            @Override
            @Generated
            public abstract C build();

            @Override
            @Generated
            public String toString() {
                return "SshVsCodiumActionProvider.Action.ActionBuilder(super=" + super.toString() + ", file=" + file
                        + ")";
            }
        }

        @JsonTypeName("openVsCodium")
        @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
        @Generated
        static final class ActionBuilderImpl extends ActionBuilder<OpenVsCodiumAction, ActionBuilderImpl> {
            @Generated
            private ActionBuilderImpl() {}

            @Override
            @Generated
            public OpenVsCodiumAction build() {
                return new OpenVsCodiumAction(this);
            }

            @Override
            @Generated
            protected ActionBuilderImpl self() {
                return this;
            }
        }
    }
}
