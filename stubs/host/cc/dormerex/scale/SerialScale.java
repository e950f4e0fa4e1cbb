/*
 * Stand-in for a serial scale (Dahua or Aclas) cabled to the cashier's serial port, for runs on
 * the host: socat opens a pseudo-terminal linked under the serial driver's root that
 * /proc/tty/drivers names (e.g. /dev/ttyS9, so SerialPortFinder lists it) and this writes a frame
 * of the set weight to it every 100 ms. close() ends socat, which removes the link.
 */
package cc.dormerex.scale;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SerialScale implements AutoCloseable {

    public enum Model { DAHUA, ACLAS }

    private final Model model;
    private final Path device;
    private final Process socat;
    private final Thread writer;
    private volatile int grams;
    private volatile boolean silent;

    public SerialScale(Model model, int grams) throws IOException, InterruptedException {
        this.model = model;
        this.grams = grams;
        device = freeSerialPath();
        socat = new ProcessBuilder("socat", "pty,link=" + device + ",raw,echo=0", "STDIN")
                .redirectErrorStream(true).start();
        for (int i = 0; i < 100 && !Files.exists(device); i++) {
            if (socat.waitFor(50, TimeUnit.MILLISECONDS)) {
                throw new IOException("socat ended: " + socat.exitValue());
            }
        }
        if (!Files.exists(device)) {
            socat.destroy();
            throw new IOException("no " + device);
        }
        writer = new Thread(this::write, "serial-scale");
        writer.setDaemon(true);
        writer.start();
    }

    /** The first free path from 9 under the root of the first serial driver, e.g. /dev/ttyS9. */
    private static Path freeSerialPath() throws IOException {
        for (String line : Files.readAllLines(Paths.get("/proc/tty/drivers"))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length >= 5 && "serial".equals(fields[fields.length - 1])) {
                for (int n = 9; ; n++) {
                    Path path = Paths.get(fields[fields.length - 4] + n);
                    if (!Files.exists(path)) return path;
                }
            }
        }
        throw new IOException("no serial driver in /proc/tty/drivers");
    }

    public void setGrams(int grams) {
        this.grams = grams;
    }

    /** A silent scale stays cabled but sends nothing. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /**
     * Dahua: LF, CR, then 5 characters of grams ("-" and 4 digits when negative).
     * Aclas: 0x01, 0x02, status S (stable), 7 characters of kilograms, "kg", 0x03, 0x04, CR, LF.
     */
    private byte[] frame() {
        int g = grams;
        String text = model == Model.DAHUA
                ? (g < 0 ? String.format(Locale.ROOT, "\n\r-%04d", -g) : String.format(Locale.ROOT, "\n\r%05d", g))
                : String.format(Locale.ROOT, "\1\2S%7.3fkg\3\4\r\n", g / 1000f);
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private void write() {
        try {
            OutputStream out = socat.getOutputStream();
            while (!Thread.currentThread().isInterrupted()) {
                if (!silent) {
                    out.write(frame());
                    out.flush();
                }
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // closed
        }
    }

    @Override
    public void close() throws IOException, InterruptedException {
        writer.interrupt();
        writer.join(2000);
        socat.getOutputStream().close();
        if (!socat.waitFor(3, TimeUnit.SECONDS)) {
            socat.destroy();
            socat.waitFor(3, TimeUnit.SECONDS);
        }
        if (Files.isSymbolicLink(device)) {
            Files.delete(device);
        }
    }
}
