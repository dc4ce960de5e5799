// Stand-in for the host application's SimpleScriptStore: a script whose commands are written in place.
package io.miraria.ext.base.script;

public interface SimpleScriptStore extends ScriptStore {}
