// Stand-in for the host application's ShellSession: a background shell kept open for a store.
package io.miraria.app.ext;

import io.miraria.app.process.ShellControl;
import io.miraria.core.FailableSupplier;

import lombok.Getter;

public class ShellSession extends Session {

    private final FailableSupplier<ShellControl> supplier;

    @Getter
    private ShellControl shellControl;

    public ShellSession(FailableSupplier<ShellControl> supplier) {
        this.supplier = supplier;
    }

    @Override
    public boolean isRunning() {
        return shellControl != null && shellControl.isRunning(true);
    }

    @Override
    public void start() throws Exception {
        if (isRunning()) {
            return;
        }
        var sc = supplier.get();
        // The licensed features the store's shell requires are checked before it is opened.
        sc.checkLicenseOrThrow();
        shellControl = sc;
        shellControl.start();
        // The features the shell requires (a licensed connection type) are checked before it is used.
        try {
            shellControl.checkLicenseOrThrow();
        } catch (RuntimeException e) {
            stop();
            throw e;
        }
    }

    @Override
    public void stop() {
        if (shellControl != null) {
            shellControl.close();
            shellControl = null;
        }
    }
}
