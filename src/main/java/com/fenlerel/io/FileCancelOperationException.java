package com.fenlerel.io;

/** Throwed when an ongoing operation has been
    canceled. */
public class FileCancelOperationException extends FileException
{
}
