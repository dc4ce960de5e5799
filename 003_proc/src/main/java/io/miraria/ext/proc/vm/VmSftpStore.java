/*
 * Supplies the SFTP login details (user, host address and port) and creates the matching file
 * system.
 */
package io.miraria.ext.proc.vm;

import io.miraria.app.ext.FileSystem;
import io.miraria.app.ext.FileSystemStore;

public interface VmSftpStore extends FileSystemStore {

    String getSftpUser();

    String getSftpHostAddress();

    int getSftpPort();

    FileSystem createSftpFileSystem();
}
