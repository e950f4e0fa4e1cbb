package cc.dormerex.jni;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

/**
 * A serial device opened for reading and writing. stty sets the baud rate and raw mode first; it
 * opens the device without blocking, and clocal keeps the open below from waiting for a carrier,
 * so a port with nothing attached fails at once instead of hanging.
 */
public class SerialPort {

    private final RandomAccessFile file;
    private final FileInputStream inputStream;

    public SerialPort(File device, int baudrate, int flags) throws IOException {
        Process stty = new ProcessBuilder("stty", "-F", device.getAbsolutePath(),
                String.valueOf(baudrate), "raw", "-echo", "clocal")
                .redirectErrorStream(true).start();
        try {
            if (!stty.waitFor(2, TimeUnit.SECONDS) || stty.exitValue() != 0) {
                stty.destroy();
                throw new IOException("Cannot open serial port " + device);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        file = new RandomAccessFile(device, "rw");
        inputStream = new FileInputStream(file.getFD()) {
            // A tty cannot seek, so skip reads past the bytes, as Android's FileInputStream does.
            @Override
            public long skip(long n) throws IOException {
                return Math.max(0, read(new byte[(int) n]));
            }
        };
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void close() {
        try {
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
