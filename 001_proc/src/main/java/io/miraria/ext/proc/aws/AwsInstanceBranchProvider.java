/*
 * Groups the lifecycle and address actions for EC2 instances into one major hub branch labelled by
 * the "instanceActions" text with a package icon, applying only to AwsEc2InstanceStore entries.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubBranchProvider;
import io.miraria.app.hub.action.HubMenuItemProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.ext.base.host.CopyIpActionProvider;
import io.miraria.ext.base.store.StorePauseActionProvider;
import io.miraria.ext.base.store.StoreRestartActionProvider;
import io.miraria.ext.base.store.StoreStartActionProvider;
import io.miraria.ext.base.store.StoreStopActionProvider;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class AwsInstanceBranchProvider implements HubBranchProvider<AwsEc2InstanceStore> {

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<AwsEc2InstanceStore> store) {
        return AppI18n.observable("instanceActions");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<AwsEc2InstanceStore> store) {
        return new LabelGraphic.IconGraphic("mdi2p-package-variant-closed");
    }

    @Override
    public Class<AwsEc2InstanceStore> getApplicableClass() {
        return AwsEc2InstanceStore.class;
    }

    @Override
    public List<HubMenuItemProvider<?>> getChildren(DataStoreEntryRef<AwsEc2InstanceStore> store) {
        // Fresh providers are created on each call, shown in the order start, stop, pause,
        // restart, copy IP; each provider decides for itself whether it applies.
        return List.of(
                new StoreStartActionProvider(),
                new StoreStopActionProvider(),
                new StorePauseActionProvider(),
                new StoreRestartActionProvider(),
                new CopyIpActionProvider());
    }
}
