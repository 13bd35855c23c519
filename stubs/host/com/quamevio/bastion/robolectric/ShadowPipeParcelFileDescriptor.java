/*
 * Stands in for the kernel pipe behind ParcelFileDescriptor.createPipe(). Robolectric keeps its
 * pipe in a plain file, so a reader that starts before the writer sees an empty stream; this shadow
 * makes a named pipe (mkfifo) instead: reads wait for data and end when the write side is closed.
 * Module data exports (ModuleDataCalls.export) stream through such a pipe.
 * Use with @Config(shadows = ShadowPipeParcelFileDescriptor.class).
 */
package com.quamevio.bastion.robolectric;

import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowPipeParcelFileDescriptor extends ShadowParcelFileDescriptor {

    @Implementation
    protected static ParcelFileDescriptor[] createPipe() throws IOException {
        File fifo = File.createTempFile("pipe", ".fifo");
        if (!fifo.delete()) throw new IOException("cannot make a pipe");
        try {
            if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) {
                throw new IOException("mkfifo failed");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        // The write side opens read-write, which does not wait for a reader; the read side then
        // finds a writer and opens at once. The name goes; the open ends keep the pipe.
        ParcelFileDescriptor write = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
        ParcelFileDescriptor read = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
        fifo.delete();
        return new ParcelFileDescriptor[] {read, write};
    }
}
