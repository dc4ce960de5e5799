// Stand-in for the host application's VncBaseStore: a store the built-in VNC viewer can open.
package io.miraria.app.vnc;

import io.miraria.app.ext.DataStore;

public interface VncBaseStore extends DataStore {}
