/*
 * Builds the license status panel. A title and a manage link sit above a masked key field with an
 * activate or clear button, and a status and licensee legend sits on the right. Every part is
 * bound to LicenseManager's active key and license observables, so the panel updates whenever a
 * key is applied or cleared. lastFoundKey holds the field's text: it mirrors the active key while
 * one exists and otherwise holds what the user typed. The button runs applyKey off the UI thread,
 * and listeners hop back to the FX thread before touching controls.
 */
package io.miraria.ext.uacc;

import atlantafx.base.controls.Spacer;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.RegionDescriptor;
import io.miraria.app.comp.SimpleRegionBuilder;
import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.HorizontalComp;
import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.comp.base.SecretFieldComp;
import io.miraria.app.comp.base.VerticalComp;
import io.miraria.app.core.AppFontSizes;
import io.miraria.app.core.AppI18n;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.util.HttpHelper;
import io.miraria.app.util.Hyperlinks;
import io.miraria.app.util.ThreadHelper;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.Region;

public final class LicenseStatusComp extends SimpleRegionBuilder {
    @Override
    protected Region createSimple() {
        // Seeded from the active key so the field shows it at once; null when no key is active.
        var lastFoundKey = new SimpleObjectProperty<>(
                LicenseManager.getActiveKey().getValue() != null
                        ? LicenseManager.getActiveKey().getValue().getKey()
                        : null);

        // Active key changes can arrive from the background task that runs applyKey, so the update
        // to the field-bound property is moved onto the FX thread.
        LicenseManager.getActiveKey().addListener((observable, oldValue, newValue) -> {
            PlatformThread.runLaterIfNeeded(() -> lastFoundKey.set(newValue != null ? newValue.getKey() : null));
        });

        var keyField = SecretFieldComp.ofString(lastFoundKey);
        keyField.applyStructure(struc -> {
            AppFontSizes.xs(struc.get());
            // The field is disabled while a key is active, so clearing is the only action left.
            // subscribe also runs once with the current value, which sets the initial state.
            LicenseManager.getActiveKey().subscribe(value -> {
                PlatformThread.runLaterIfNeeded(() -> {
                    struc.getField().setDisable(value != null);
                });
            });

            struc.get().focusedProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue) {
                    Platform.runLater(() -> struc.getField().selectAll());
                }
            });
        });

        // The button label switches between "clear" and "activate" as the active key appears or
        // disappears.
        var buttonText = BindingsHelper.flatMap(LicenseManager.getActiveKey(), info -> {
            if (info != null) {
                return AppI18n.observable("clear");
            } else {
                return AppI18n.observable("activate");
            }
        });
        keyField.addButton(new ButtonComp(buttonText, () -> {
            ThreadHelper.runFailableAsync(() -> {
                // A typed key is applied only when no key is active. In every other case null is
                // passed, which is how an active key gets cleared; an empty field with no active
                // key also passes null.
                var toApply = LicenseManager.getActiveKey().getValue() == null && lastFoundKey.get() != null ? lastFoundKey.get() : null;
                var valid = LicenseManager.applyKey(toApply);
                if (valid) {
                    // The welcome dialog reads the active key right after applyKey reports a valid
                    // key, so it relies on that key being set by then.
                    WelcomeDialog.showWelcome(LicenseManager.getActiveKey().getValue().getProductName());
                }
            });
        }).minWidth(Region.USE_PREF_SIZE));

        var title = new LabelComp(
                        BindingsHelper.flatMap(LicenseManager.getActiveKey(), info -> {
                            if (info == null) {
                                return AppI18n.observable("enterLicenseKey");
                            } else {
                                // Wrapped in a fresh SimpleStringProperty, so the title is read
                                // once per active-key change and does not follow later license
                                // changes on its own.
                                return new SimpleStringProperty(LicenseManager.getLicense().getValue().getDisplayTitle());
                            }
                        })
                )
                .describe(d -> d.focusTraversal(RegionDescriptor.FocusTraversal.ENABLED_FOR_ACCESSIBILITY))
                .style("title");

        var manageLink = RegionBuilder.of(() -> {
                    var b = new Hyperlink();
                    b.textProperty().bind(AppI18n.observable("manageSubscription"));
                    return b;
                })
                .apply(struc -> struc.setOnAction(event -> {
                    // Requests the management page for the active order and opens response.uri(),
                    // which is the URI of the final response after any redirects the client
                    // follows. A send failure becomes an error event. A status of 400 or above
                    // does nothing.
                    var order = LicenseManager.getActiveKey().getValue();
                    var client = HttpHelper.client();
                    HttpResponse<Void> response;
                    try {
                        response = client.send(HttpRequest.newBuilder(URI.create("https://api.appsuite.example/manage?order_id=" + order.getOrderId() + "&order_item_id=" + order.getOrderItemId())).build(), HttpResponse.BodyHandlers.discarding());
                    } catch (Exception e) {
                        ErrorEventFactory.fromThrowable(e).handle();
                        return;
                    }
                    if (response.statusCode() >= 400) {
                        return;
                    }

                    Hyperlinks.open(response.uri().toString());
                    event.consume();
                })).hide(BindingsHelper.map(LicenseManager.getLicense(), info -> {
                    return !info.isManageable();
                }))
                .style("manage");

        var licenseHeaderContent = new HorizontalComp(List.of(
                title,
                RegionBuilder.hspacer(15),
                manageLink,
                RegionBuilder.hspacer()
        ));
        var licenseLeft = new VerticalComp(List.of(
                licenseHeaderContent,
                keyField
        )).apply(struc -> {
                    struc.setAlignment(Pos.CENTER_LEFT);
                    struc.setSpacing(8);
                })
                .minWidth(240);

        var licenseContent = new HorizontalComp(List.of(
                RegionBuilder.empty(),
                licenseLeft
        )).apply(struc -> struc.setSpacing(15));
        // The status and licensee rows are shown at 70% opacity. The whole legend is hidden when
        // there is no license or the license has no licensee.
        var licenseLegend = new OptionsBuilder()
                .name("status")
                .addComp(new LabelComp(Bindings.createStringBinding(() -> LicenseManager.getLicense().getValue().getStatus(), LicenseManager.getLicense())).describe(d -> d.focusTraversal(RegionDescriptor.FocusTraversal.ENABLED_FOR_ACCESSIBILITY))
                        .apply(s -> s.setOpacity(0.70)))
                .name("licensedTo")
                .addComp(new LabelComp(Bindings.createStringBinding(() -> {
                    var v = LicenseManager.getLicense().getValue();
                    return v != null ? v.getLicensee() : null;
                }, LicenseManager.getLicense())).describe(d -> d.focusTraversal(RegionDescriptor.FocusTraversal.ENABLED_FOR_ACCESSIBILITY))
                        .apply(s -> s.setOpacity(0.70)))
                .buildComp()
                .hide(Bindings.createBooleanBinding(
                        () -> {
                            var v = LicenseManager.getLicense().getValue();
                            return v == null || v.getLicensee() == null;
                        },
                        LicenseManager.getLicense()))
                .prefWidth(390);

        var content = new HorizontalComp(List.of(
                licenseContent,
                RegionBuilder.of(() -> new Spacer()),
                licenseLegend
        )).apply(struc -> struc.setAlignment(Pos.CENTER_LEFT))
                .apply(struc -> struc.setSpacing(15))
                .style("plan-status")
                .style("color-box")
                .style("gray");
        return content.build();
    }
}
