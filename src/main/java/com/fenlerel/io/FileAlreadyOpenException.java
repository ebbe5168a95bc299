package com.fenlerel.io;

/** Throwed when an already opened file should get
    opened again. */
public class FileAlreadyOpenException extends FileException
{
}
