package io.miraria.ext.uacc.feature;

import io.miraria.app.util.LicensedFeature;
import io.miraria.ext.uacc.LicensePlan;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The features that need a paid plan, by the ids the code asks for. A null or unknown id is no
 * paid feature: it gets a COMMUNITY feature, which is always supported.
 */
public final class FeatureRegistry {

    /**
     * toUnmodifiableMap throws on a duplicate id, so a repeated id fails when the class loads.
     */
    private static final Map<String, ProductFeature> FEATURES = List.of(
                    paid("aws", "AWS", false),
                    paid("dockerCommercial", "Docker Enterprise engines", true),
                    paid("dockerContext", "Docker contexts", true),
                    paid("hcloud", "Hetzner Cloud", false),
                    paid("hyperV", "Hyper-V", false),
                    paid("k8sCommercial", "Enterprise Kubernetes clusters", true),
                    paid("libvirt", "libvirt", false),
                    paid("netbird", "NetBird", false),
                    paid("proxmox", "Proxmox", false),
                    paid("proxmoxEnterprise", "Proxmox enterprise hosts", true),
                    paid("tailscale", "Tailscale", false),
                    paid("team", "Vaults with several users", true),
                    paid("teleport", "Teleport", false),
                    paid("vmware", "VMware", false))
            .stream()
            .collect(Collectors.toUnmodifiableMap(ProductFeature::getId, Function.identity()));

    private FeatureRegistry() {}

    private static ProductFeature paid(String id, String displayName, boolean plural) {
        // Every listed feature needs PROFESSIONAL and has no ended preview.
        return new ProductFeature(id, displayName, plural, LicensePlan.PROFESSIONAL, false);
    }

    public static LicensedFeature getFeature(String id) {
        var feature = id != null ? FEATURES.get(id) : null;
        // Unknown ids get a new feature on each call. A null id gets an empty display name.
        return feature != null ? feature : new ProductFeature(id, id != null ? id : "", false, LicensePlan.COMMUNITY, false);
    }
}
