/*
 * Turns a file descriptor into an IPDBFile that reads that file's records.
 */
package com.fenlerel.pdb;

public interface PDBFileProvider {
    public IPDBFile getPDBFile(IPDBFileDescriptor descriptor);
}
