/*
 * Collects bytes written to it, such as the output of a PrintStream wrapped around it, in a fixed
 * buffer and publishes each batch as a CONFIG LogRecord straight to a FileHandler, without going
 * through a Logger or its level.
 */
package lv.log;

import java.io.OutputStream;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Provides an OutputStream that writes to a FileHandler
 */


public class LogOutputStream extends OutputStream {
    private static final int MAX_BUFFER = 512;
    private int count = 0;
    private byte[] ba = new byte[MAX_BUFFER];
    private FileHandler fh = null;

    public LogOutputStream(FileHandler fh) {
        this.fh = fh;
    }

    @Override
    public void write(int b) {
        // A full buffer is published before the new byte is stored; writing 600 bytes yields one
        // 512-byte record, and 88 bytes wait for the next flush.
        if (count == MAX_BUFFER) flush();
        ba[count ++] = (byte)b;
    }

    // publish byte array to logging facility
    @Override
    public void flush() {
        if (count == 0) return;

        LogRecord lr = null;

        // A partial buffer is copied out so that leftover bytes from earlier batches past count
        // are not included.
        if (count != MAX_BUFFER) {
            byte[] tba = new byte[count];
            System.arraycopy(ba, 0, tba, 0, count);
            lr = new LogRecord(Level.CONFIG, new String(tba));

        } else
            lr = new LogRecord(Level.CONFIG, new String(ba));

        fh.publish(lr);
        // Resetting count reuses the buffer for the next batch.
        count = 0;
    }

    // close is not implemented
    @Override
    public void close() {}
}
