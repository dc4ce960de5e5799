// Stand-in for the host application's FileKind: what a listed file system entry is.
package io.miraria.core;

public enum FileKind {
    FILE,
    DIRECTORY,
    LINK,
    OTHER
}
