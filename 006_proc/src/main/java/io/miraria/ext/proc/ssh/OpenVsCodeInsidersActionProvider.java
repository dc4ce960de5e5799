package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.miraria.app.action.ActionProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.core.FilePath;

import lombok.Generated;

public final class OpenVsCodeInsidersActionProvider implements ActionProvider {

    @Override
    public void init() {
        SshProviders.VS_CODE_INSIDERS.init();
    }

    @JsonTypeName("openVsCodeInsiders")
    @JsonDeserialize(builder = OpenVsCodeInsidersAction.ActionBuilderImpl.class)
    public static class OpenVsCodeInsidersAction extends StoreAction<DataStore> {

        FilePath file;

        public void executeImpl() {
            SshProviders.VS_CODE_INSIDERS.open(ref.getStore(), file);
        }

        @Generated
        protected OpenVsCodeInsidersAction(ActionBuilder<?, ?> builder) {
            super(builder);
            file = builder.file;
        }

        @Generated
        public static ActionBuilder<?, ?> builder() {
            return new ActionBuilderImpl();
        }

        @Generated
        public abstract static class ActionBuilder<C extends OpenVsCodeInsidersAction, B extends ActionBuilder<C, B>>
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
                return "SshVsCodeInsidersActionProvider.Action.ActionBuilder(super=" + super.toString() + ", file="
                        + file + ")";
            }
        }

        @JsonTypeName("openVsCodeInsiders")
        @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
        @Generated
        static final class ActionBuilderImpl extends ActionBuilder<OpenVsCodeInsidersAction, ActionBuilderImpl> {
            @Generated
            private ActionBuilderImpl() {}

            @Override
            @Generated
            public OpenVsCodeInsidersAction build() {
                return new OpenVsCodeInsidersAction(this);
            }

            @Override
            @Generated
            protected ActionBuilderImpl self() {
                return this;
            }
        }
    }
}
