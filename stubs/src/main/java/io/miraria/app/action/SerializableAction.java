// Stand-in for the host application's SerializableAction: an action that can be written down and run later (e.g. from a URL).
package io.miraria.app.action;

import lombok.experimental.SuperBuilder;

@SuperBuilder
public abstract class SerializableAction extends AbstractAction {}
