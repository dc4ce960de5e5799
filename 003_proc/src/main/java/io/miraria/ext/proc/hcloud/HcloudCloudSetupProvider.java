/*
 * Registers hcloud as a cloud setup choice with id "hcloud", the name key "hetznerCloud" and a
 * 16-pixel icon. Each getScan call returns a new HcloudScanProvider.
 */
package io.miraria.ext.proc.hcloud;

import io.miraria.app.ext.CloudSetupProvider;
import io.miraria.app.ext.ScanProvider;
import io.miraria.app.platform.LabelGraphic;

public class HcloudCloudSetupProvider implements CloudSetupProvider {

    @Override
    public String getId() {
        return "hcloud";
    }

    @Override
    public String getNameKey() {
        return "hetznerCloud";
    }

    @Override
    public LabelGraphic getGraphic() {
        return new LabelGraphic.ImageGraphic("proc:hetzner_icon.svg", 16);
    }

    @Override
    public ScanProvider getScan() {
        return new HcloudScanProvider();
    }
}
