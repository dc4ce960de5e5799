// Stand-in for the host application's ShellControlFunction: how a shell store opens its shell.
package io.miraria.app.ext;

import io.miraria.app.process.ShellControl;

@FunctionalInterface
public interface ShellControlFunction {

    ShellControl control() throws Exception;

    /** The same shell, refused at its start unless the licence covers the feature. */
    default ShellControlFunction withLicenseRequirement(io.miraria.app.util.LicensedFeature feature) {
        if (this instanceof ShellControlParentStoreFunction p) {
            return new ShellControlParentStoreFunction() {
                @Override
                public ShellStore getParentStore() {
                    return p.getParentStore();
                }

                @Override
                public ShellControl control(ShellControl parent) throws Exception {
                    var c = p.control(parent);
                    c.requireLicensedFeature(feature);
                    return c;
                }
            };
        }
        return () -> {
            var c = control();
            c.requireLicensedFeature(feature);
            return c;
        };
    }
}
