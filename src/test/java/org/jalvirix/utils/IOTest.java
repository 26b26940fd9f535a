package org.jalvirix.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class IOTest {
    @TempDir
    File dir;

    @Test
    void everyErrorReachesTheHandlerAndIsThrown() throws Exception {
        final List<String> seen = new ArrayList<String>();
        IO.setErrorHandler(new IOErrorHandler() {
            public void onWriteException(final Throwable e, final File file, final byte[] data) {
                seen.add("write " + file.getName() + " " + data.length);
            }

            public void onReadStreamException(final Throwable e, final InputStream is) {
                seen.add("read");
            }

            public void onCopyException(final Throwable e, final File in, final File out) {
                seen.add("copy " + in.getName());
            }
        });
        try {
            final File missing = new File(dir, "missing");
            final File blocked = new File(new File(dir, "file"), "x");
            IO.writeStringToFile(new File(dir, "file"), "abc");
            assertEquals("abc", IO.readFileToTrimmedString(new File(dir, "file")));
            // a file that does not exist yet is thrown on without being reported; a folder is a read error
            assertThrows(IOException.class, () -> IO.readFileToString(missing));
            assertThrows(IOException.class, () -> IO.readFileToString(dir));
            assertThrows(IOException.class, () -> IO.readURLToString(missing.toURI().toURL()));
            assertThrows(IOException.class, () -> IO.writeStringToFile(blocked, "12"));
            assertThrows(IOException.class, () -> IO.secureWrite(blocked, new byte[3]));
            assertThrows(IOException.class, () -> IO.copyFile(missing, new File(dir, "copy")));
            assertEquals(List.of("read", "read", "write x 2", "write x.tmp 3", "copy missing"), seen);
        } finally {
            IO.setErrorHandler(null);
        }
    }
}
