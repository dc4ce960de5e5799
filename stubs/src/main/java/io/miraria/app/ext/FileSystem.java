// Stand-in for the host application's FileSystem: a connection's file system that listed entries belong to.
package io.miraria.app.ext;

public interface FileSystem extends AutoCloseable {}
