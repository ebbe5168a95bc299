/*
 * Signals that a buffer flush wrote fewer bytes than it held.
 */
package com.fenlerel.io;

public class FileFullException extends FileException
{
}
