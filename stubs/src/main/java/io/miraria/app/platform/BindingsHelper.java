// Stand-in for the host application's BindingsHelper: derived observable values.
package io.miraria.app.platform;

import java.util.function.Function;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;

public final class BindingsHelper {

    private BindingsHelper() {}

    /** A value that follows the source through the function (also for a null source value). */
    public static <T, V> ObservableValue<V> map(ObservableValue<T> source, Function<? super T, ? extends V> function) {
        return Bindings.createObjectBinding(() -> function.apply(source.getValue()), source);
    }

    /** A value that follows the observable the function gives for the source value (also for null). */
    public static <T, V> ObservableValue<V> flatMap(ObservableValue<T> source, Function<? super T, ? extends ObservableValue<? extends V>> function) {
        var result = new javafx.beans.property.SimpleObjectProperty<V>();
        source.subscribe(value -> {
            var inner = function.apply(value);
            result.unbind();
            if (inner != null) {
                result.bind(inner);
            } else {
                result.set(null);
            }
        });
        return result;
    }
}
