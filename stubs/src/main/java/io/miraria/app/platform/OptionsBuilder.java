// Stand-in for the host application's OptionsBuilder: builds a settings form (label, description, component per row).
package io.miraria.app.platform;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.Comp;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.util.DocumentationLink;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public final class OptionsBuilder {

    private final List<Row> rows = new ArrayList<>();
    private final List<Property<?>> properties = new ArrayList<>();
    private final List<Property<?>> required = new ArrayList<>();
    private String name;
    private String description;
    private DocumentationLink link;
    @lombok.Getter
    private String linkUrl;
    private ObservableValue<Boolean> hidden;

    private record Row(String name, String description, DocumentationLink link, BaseRegionBuilder<?, ?> comp) {}

    public OptionsBuilder name(String nameKey) {
        this.name = nameKey;
        return this;
    }

    public OptionsBuilder description(String descriptionKey) {
        this.description = descriptionKey;
        return this;
    }

    /** A description given as text (shown as it is, there being no translations here). */
    public OptionsBuilder description(javafx.beans.value.ObservableValue<String> text) {
        return description(text.getValue());
    }

    /** Name KEY and description KEYDescription. */
    public OptionsBuilder nameAndDescription(String key) {
        return name(key).description(key + "Description");
    }

    public OptionsBuilder pref(String key, boolean hasDescription, String extraDescription, DocumentationLink link) {
        name(key);
        description(hasDescription ? key + "Description" : extraDescription);
        this.link = link;
        return this;
    }

    public OptionsBuilder addComp(BaseRegionBuilder<?, ?> comp) {
        rows.add(new Row(name, description, link, comp));
        name = null;
        description = null;
        link = null;
        return this;
    }

    public OptionsBuilder addComp(BaseRegionBuilder<?, ?> comp, Property<?> property) {
        properties.add(property);
        return addComp(comp);
    }

    /** The property of the last row must be set for the form to be valid. */
    public OptionsBuilder nonNull() {
        if (!properties.isEmpty()) {
            required.add(properties.getLast());
        }
        return this;
    }

    /** A help page outside the documentation, by its web address (shown as the row's link). */
    public OptionsBuilder documentationLink(String url) {
        this.linkUrl = url;
        return this;
    }

    public OptionsBuilder documentationLink(DocumentationLink link) {
        this.link = link;
        return this;
    }

    /** A longer help text (or a link to one) for the next row; the console form shows none. */
    public OptionsBuilder longDescription(String text) {
        return this;
    }

    /** A property the form's value is built from, set by the last row's component. */
    public OptionsBuilder addProperty(Property<?> property) {
        properties.add(property);
        return this;
    }

    /** Disables the last row while the value is true. */
    public OptionsBuilder disable(ObservableValue<Boolean> disabled) {
        rows.getLast().comp().apply(r -> r.disableProperty().bind(disabled.map(d -> d != null && d)));
        return this;
    }

    public OptionsBuilder hide(ObservableValue<Boolean> hidden) {
        this.hidden = hidden;
        return this;
    }

    /** Keeps the target up to date with the value built from the form's properties. */
    public <T> OptionsBuilder bind(Supplier<T> creator, Property<T> target) {
        for (var p : properties) {
            p.addListener((obs, o, n) -> target.setValue(creator.get()));
        }
        return this;
    }

    public OptionsBuilder disable() {
        return disable(true);
    }

    public OptionsBuilder disable(boolean disabled) {
        return disable(new SimpleBooleanProperty(disabled));
    }

    /** A whole-number field; text that is not a number leaves the value empty. */
    public OptionsBuilder addInteger(Property<Integer> value) {
        return addComp(Comp.of(() -> {
            var field = new TextField(value.getValue() != null ? value.getValue().toString() : "");
            field.textProperty().addListener((obs, o, n) -> {
                try {
                    value.setValue(n == null || n.isBlank() ? null : Integer.parseInt(n.strip()));
                } catch (NumberFormatException e) {
                    value.setValue(null);
                }
            });
            return field;
        }), value);
    }

    /** A text field; empty text leaves the value empty. */
    public OptionsBuilder addString(Property<String> value) {
        return addComp(Comp.of(() -> {
            var field = new TextField(value.getValue() != null ? value.getValue() : "");
            field.textProperty().addListener((obs, o, n) -> value.setValue(n == null || n.isEmpty() ? null : n));
            return field;
        }), value);
    }

    /** A hidden text field for a secret; allowCopy offers copying the secret out. */
    public OptionsBuilder addSecret(Property<io.miraria.core.InPlaceSecretValue> value, boolean allowCopy) {
        return addComp(new io.miraria.app.comp.base.SecretFieldComp(value, allowCopy), value);
    }

    /** An on/off switch. */
    public OptionsBuilder addToggle(Property<Boolean> value) {
        return addComp(Comp.of(() -> {
            var box = new javafx.scene.control.CheckBox();
            box.setSelected(Boolean.TRUE.equals(value.getValue()));
            box.selectedProperty().addListener((obs, o, n) -> value.setValue(n));
            return box;
        }), value);
    }

    /** Nests another form as one row; its properties and required values count as this form's. */
    public OptionsBuilder sub(OptionsBuilder sub) {
        properties.addAll(sub.properties);
        required.addAll(sub.required);
        return addComp(sub.buildComp());
    }

    /** Nests another form as one row whose value is the property. */
    public OptionsBuilder sub(OptionsBuilder sub, Property<?> property) {
        return addComp(sub.buildComp(), property);
    }

    public boolean isValid() {
        return required.stream().allMatch(p -> p.getValue() != null);
    }

    public Region build() {
        var box = new VBox();
        for (var row : rows) {
            if (row.name() != null) {
                box.getChildren().add(new Label(row.name()));
            }
            if (row.description() != null) {
                box.getChildren().add(new Label(row.description()));
            }
            box.getChildren().add(row.comp().build());
        }
        if (hidden != null) {
            box.visibleProperty().bind(hidden.map(h -> h == null || !h));
            box.managedProperty().bind(box.visibleProperty());
        }
        return box;
    }

    public Comp<Region> buildComp() {
        var form = new Form();
        if (hidden != null) {
            form.hide(hidden);
        }
        return form;
    }

    /** The built form; a modal asked on the console fills its rows in order. */
    public final class Form extends Comp<Region> {

        /** Each row's name as a label, then its component. */
        public List<BaseRegionBuilder<?, ?>> getEntries() {
            var list = new ArrayList<BaseRegionBuilder<?, ?>>();
            for (var row : rows) {
                if (row.name() != null) {
                    list.add(new io.miraria.app.comp.base.LabelComp(row.name()));
                }
                list.add(row.comp());
            }
            return list;
        }

        @Override
        protected Region createBase() {
            return OptionsBuilder.this.build();
        }
    }

    public GuiDialog buildDialog() {
        return new GuiDialog(buildComp());
    }

    /** Options shown folded away as advanced ones; here they are simply added. */
    public OptionsBuilder subAdvanced(OptionsBuilder sub) {
        return sub(sub);
    }

    /** A read-only text row. */
    public OptionsBuilder addStaticString(String text) {
        return addStaticString(new javafx.beans.property.SimpleStringProperty(text));
    }

    public OptionsBuilder addStaticString(ObservableValue<String> text) {
        return addComp(new io.miraria.app.comp.base.LabelComp(text));
    }

    /** A fixed value shown as its text. */
    public OptionsBuilder addStaticString(Object value) {
        return addStaticString(new javafx.beans.property.SimpleStringProperty(value != null ? value.toString() : null));
    }
}
