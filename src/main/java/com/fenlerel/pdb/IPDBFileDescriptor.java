/*
 * Identifies a file by its name plus major and minor version numbers.
 */
package com.fenlerel.pdb;

public interface IPDBFileDescriptor {
    public String getFileName();
    
    public int getMajorVersion();
    public int getMinorVersion();
}
