// Stand-in for the host application's ActionProvider: an action the host offers (menus, hub); the registered ones are loaded by the start.
package io.miraria.app.action;

public interface ActionProvider {

    default void init() throws Exception {}

    default String getId() {
        return null;
    }
}
