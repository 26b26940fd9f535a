package org.jalvirix.utils;

import java.io.File;
import java.io.InputStream;

/**
 * Told of every read, write and copy error of IO before IO throws it on.
 */
public interface IOErrorHandler {
    void onWriteException(Throwable e, File file, byte[] data);

    void onReadStreamException(Throwable e, InputStream is);

    void onCopyException(Throwable e, File in, File out);
}
