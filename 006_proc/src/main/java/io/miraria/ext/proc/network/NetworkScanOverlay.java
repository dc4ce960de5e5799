package io.miraria.ext.proc.network;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.comp.base.ModalOverlayContentComp;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ScanProvider;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellTtyState;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.util.ScanDialogAction;
import io.miraria.app.util.ScanDialogBase;
import io.miraria.app.util.ThreadHelper;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.ssh.SshHostChecks;
import io.miraria.ext.proc.ssh.SshStore;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.layout.Region;

/**
 * Modal content that discovers hosts reachable from a chosen shell store and offers one SSH
 * connection entry per discovered host.
 */
public final class NetworkScanOverlay extends ModalOverlayContentComp {

    private final Property<DataStoreEntryRef<ShellStore>> store = new SimpleObjectProperty<>();
    private final BooleanProperty useAsGateway = new SimpleBooleanProperty();
    /**
     * Ports probed in list order for each host; starts with 22 and is rebuilt whenever the ports
     * text field changes.
     */
    private final ObservableList<Integer> ports = FXCollections.observableArrayList(22);
    private final ScanDialogBase scanDialog;

    public NetworkScanOverlay() {
        // Single-element list handed to the scan dialog so it always scans the currently chosen
        // store, or nothing when none is chosen.
        ObservableList<DataStoreEntryRef<ShellStore>> provider = FXCollections.observableArrayList();
        store.subscribe(ref -> {
            if (ref != null) {
                provider.setAll(List.of(ref));
            } else {
                provider.clear();
            }
        });

        scanDialog = new ScanDialogBase(
                false,
                () -> {},
                        new ScanDialogAction() {
                            @Override
                            public boolean scan(
                                    ObservableList<ScanProvider.ScanOpportunity> all,
                                    ObservableList<ScanProvider.ScanOpportunity> selected,
                                    DataStoreEntry gateway,
                                    ShellControl shell) {
                                // Returning false rejects shells that cannot run the probes: no
                                // subshells, a dialect with no possible interaction, or an
                                // allocated TTY.
                                if (!shell.canHaveSubshells()) {
                                    return false;
                                }

                                if (!shell.getShellDialect().getDumbMode().supportsAnyPossibleInteraction()) {
                                    return false;
                                }

                                if (shell.getTtyState() != ShellTtyState.NONE) {
                                    return false;
                                }

                                try {
                                    var hosts = HostDiscovery.discover(shell);
                                    for (var host : hosts) {
                                        // Stays null when no configured port answers, which turns
                                        // the host into a disabled "no listening server"
                                        // opportunity.
                                        DataStoreEntryRef active = null;
                                        // Use the first configured port on which an SSH server answers
                                        for (Integer port : ports) {
                                            var works = SshHostChecks.canScanHost(shell, host.getHost(), port);
                                            if (works) {
                                                var identity = IdentityValue.ofBreakout(gateway);
                                                var store = SshStore.builder()
                                                        .proxy(useAsGateway.get() ? gateway.ref() : DataStorage.get().local().ref())
                                                        .host(HostAddress.of(host.getHost()))
                                                        .port(port)
                                                        .identity(identity)
                                                        .build();
                                                // Falls back to the raw host address when discovery
                                                // found no name.
                                                var entry = DataStoreEntry.createNew(host.getName() != null ? host.getName() : host.getHost(), store);
                                                // New entries land in the gateway's category.
                                                entry.setCategoryUuid(gateway.getCategoryUuid());
                                                active = entry.ref();
                                                // Only the first answering port counts; later ports
                                                // are not probed for this host.
                                                break;
                                            }
                                        }

                                        ScanProvider provider;
                                        if (active != null) {
                                            provider = new ExistingTunnelScanProvider(host, active);
                                        } else {
                                            provider = new UnlistenedSshScanProvider(host);
                                        }

                                        var opportunity = provider.create(gateway, shell);
                                        // An enabled result replaces earlier disabled placeholders
                                        // for an equal provider in both lists, so a host that now
                                        // answers is no longer shown as unreachable.
                                        if (!opportunity.isDisabled()) {
                                            // Remove any disabled opportunities for the same provider
                                            selected.removeIf(sc -> {
                                                var sameProvider = sc.getProvider().equals(opportunity.getProvider());
                                                var manual = sc.isDisabled();
                                                return sameProvider && manual;
                                            });
                                            all.removeIf(sc -> {
                                                var sameProvider = sc.getProvider().equals(opportunity.getProvider());
                                                var manual = sc.isDisabled();
                                                return sameProvider && manual;
                                            });
                                        }

                                        // Only select it if nothing for the same provider is selected yet
                                        if (opportunity.isDisabled()
                                                || selected.stream().anyMatch(sc -> sc.getProvider().equals(opportunity.getProvider()))) {
                                        } else {
                                            // Enabled results go to the front so they appear above
                                            // disabled ones.
                                            selected.addFirst(opportunity);
                                        }

                                        // Only list it if nothing for the same provider is listed yet
                                        if (all.contains(opportunity)
                                                || all.stream().anyMatch(sc -> sc.getProvider().equals(opportunity.getProvider()))) {
                                        } else {
                                            // Disabled entries are appended and can never be
                                            // selected, only listed.
                                            if (opportunity.isDisabled()) {
                                                all.add(opportunity);
                                            } else {
                                                all.addFirst(opportunity);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    // A failure during discovery is reported but still counts as a
                                    // completed scan, keeping results already added.
                                    ErrorEventFactory.fromThrowable(ex).handle();
                                }

                                return true;
                            }
                        },
                provider,
                true);

        // Switching from one store to another clears old results; the first selection from null
        // does not.
        store.addListener((observable, oldValue, newValue) -> {
            if (oldValue != null) {
                scanDialog.reset();
            }
        });
    }

    public static ModalOverlay createOverlay() {
        var o = new NetworkScanOverlay();
        var busy = new SimpleBooleanProperty();
        // Latches true once a scan has started and never resets, so the restart button stays
        // hidden until the first scan finishes.
        o.scanDialog.getBusy().subscribe((value) -> {
            if (value) {
                busy.set(true);
            }
        });
        // True only after a scan has run and nothing is scanning now.
        var hasResults = PlatformThread.sync(Bindings.createBooleanBinding(() -> {
            return busy.get() && !o.scanDialog.getBusy().getValue();
        }, busy, o.scanDialog.getBusy()));
        var modal = ModalOverlay.of("networkScan", o.prefWidth(600).prefHeight(600));
        // Reset and rescan run off the UI thread because scanning opens shell sessions.
        modal.addButton(new ModalButton("restart", () -> ThreadHelper.runAsync(() -> {
            o.scanDialog.reset();
            o.scanDialog.onUpdate();
        }), false, false).augment(button -> button.visibleProperty().bind(hasResults)));
        modal.addButtonBarComp(Comp.hspacer());
        modal.addButton(ModalButton.cancel());
        // Finishing runs the selected providers' scan methods, which add entries to storage, so it
        // runs in the background and the store list is refreshed afterwards.
        modal.addButton(ModalButton.ok(() -> ThreadHelper.runAsync(() -> {
            try {
                o.scanDialog.finish();
                StoreViewState.get().triggerStoreListUpdate();
            } catch (Exception ex) {
                ErrorEventFactory.fromThrowable(ex).handle();
            }
        })));
        return modal;
    }

    @Override
    protected Region createSimple() {
        // Parses a comma-separated list such as "22, 2222,x" into [22, 2222]; unparsable pieces
        // are silently dropped, and empty input leaves no ports, so every host becomes unlistened.
        var portsString = new SimpleStringProperty("22");
        portsString.subscribe((value) -> {
            ports.clear();
            if (value != null) {
                var split = value.split(",");
                for (String s : split) {
                    try {
                        var r = Integer.parseInt(s.strip());
                        ports.add(r);
                    } catch (NumberFormatException nfe) {
                    }
                }
            }
        });
        var comp = new OptionsBuilder()
                .nameAndDescription("networkScanStore")
                .addComp(StoreChoiceComp.host(store, null), store)
                .nameAndDescription("networkScanPorts")
                .addString(portsString)
                .nameAndDescription("useAsGateway")
                .addToggle(useAsGateway)
                .disable(
                        Bindings.createBooleanBinding(() -> {
                            // The gateway toggle is disabled when the chosen store cannot act as a
                            // network tunnel.
                            return store.getValue() != null
                                    && !(store.getValue().getStore() instanceof NetworkTunnelStore);
                        }, store))
                .nameAndDescription("networkScanResults")
                .addComp(scanDialog.createComp())
                .buildComp()
                .disable(scanDialog.getBusy());
        return comp.createRegion();
    }
}
