// Stand-in for the host application's DataStoreDependencies: joins the entry references a store depends on into one list.
package io.miraria.app.ext;

import io.miraria.app.storage.DataStoreEntryRef;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class DataStoreDependencies {

    private DataStoreDependencies() {}

    /** Accepts single references and lists of them; nulls are skipped. */
    public static List<DataStoreEntryRef<?>> of(Object... parts) {
        var list = new ArrayList<DataStoreEntryRef<?>>();
        for (var p : parts) {
            if (p instanceof DataStoreEntryRef<?> r) {
                list.add(r);
            } else if (p instanceof List<?> l) {
                l.stream().filter(Objects::nonNull).map(o -> (DataStoreEntryRef<?>) o).forEach(list::add);
            }
        }
        return list;
    }
}
