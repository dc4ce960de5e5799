// Stand-in for the host application's FileInfo: owner and permission details of a listed file.
package io.miraria.core;

public sealed interface FileInfo {

    record Windows(String attributes) implements FileInfo {}

    record Unix(String permissions, Integer uid, String user, Integer gid, String group) implements FileInfo {}
}
