// Stand-in for the host application's ActionProvider: an action the host offers (menus, hub); the registered ones are loaded by the start.
package io.miraria.app.action;

public interface ActionProvider {

    default void init() throws Exception {}

    /** By default the JSON type name of the provider's serializable action, if it has one. */
    default String getId() {
        for (var c : getClass().getDeclaredClasses()) {
            var name = c.getAnnotation(com.fasterxml.jackson.annotation.JsonTypeName.class);
            if (name != null && AbstractAction.class.isAssignableFrom(c)) {
                return name.value();
            }
        }
        return null;
    }
}
