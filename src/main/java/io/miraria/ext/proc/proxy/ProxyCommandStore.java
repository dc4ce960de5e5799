package io.miraria.ext.proc.proxy;

import io.miraria.app.ext.DataStore;
import io.miraria.app.process.CommandBuilder;

/**
 * A store through which a connection can be relayed: it gives the command (usable as an ssh
 * ProxyCommand) that opens a stream to the destination address and port through it.
 */
public interface ProxyCommandStore extends DataStore {

    /**
     * Used as an ssh ProxyCommand, the command's stdin and stdout carry the stream to the
     * destination.
     */
    CommandBuilder getProxyCommand(String destinationAddress, int destinationPort);
}
