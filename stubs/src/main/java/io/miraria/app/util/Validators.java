// Stand-in for the host application's Validators: completeness checks of store fields.
package io.miraria.app.util;

import io.miraria.app.ext.DataStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.storage.DataStoreEntryRef;

public final class Validators {

    private Validators() {}

    public static void nonNull(Object object) {
        if (object == null) {
            throw ErrorEventFactory.expected(new IllegalArgumentException("A required value is missing"));
        }
    }

    public static void isType(DataStoreEntryRef<? extends DataStore> ref, Class<?> type) {
        if (ref == null || !type.isInstance(ref.getStore())) {
            throw ErrorEventFactory.expected(
                    new IllegalArgumentException("The chosen connection is not of type " + type.getSimpleName()));
        }
    }

    public static void notEmpty(String string) {
        if (string.isEmpty()) {
            throw new IllegalArgumentException("Value is empty");
        }
    }
}
