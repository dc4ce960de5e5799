// Stand-in for the host application's FileSystemStore: a store whose files the browser can open.
package io.miraria.app.ext;

public interface FileSystemStore extends DataStore {

    FileSystem createFileSystem();
}
