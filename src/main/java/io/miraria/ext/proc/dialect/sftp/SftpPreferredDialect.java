package io.miraria.ext.proc.dialect.sftp;

import io.miraria.app.process.ShellDialect;

/**
 * Marks a dialect whose systems are reached through the sftp client rather than an ssh shell. An
 * ssh store whose last detected dialect implements this opens its shell and file system with sftp.
 */
public interface SftpPreferredDialect extends ShellDialect {}
