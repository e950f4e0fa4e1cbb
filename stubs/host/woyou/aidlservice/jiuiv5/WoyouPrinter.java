/*
 * Stand-in for the Sunmi printer behind its printer service (a device that no registry serves): a
 * local IWoyouService.Stub that a run hands to the app's bindService. It lays what it is asked to
 * print on the paper, each item with its alignment, tears the paper off as a receipt at each cut,
 * and counts the drawer openings.
 */
package woyou.aidlservice.jiuiv5;

import java.util.ArrayList;
import java.util.List;

public class WoyouPrinter extends IWoyouService.Stub {
    private final StringBuilder paper = new StringBuilder();
    private final List<String> receipts = new ArrayList<>();
    private int alignment = 0;
    public int drawerOpenings = 0;

    @Override
    public synchronized void setAlignment(int alignment, ICallback callback) {
        this.alignment = alignment;
    }

    @Override
    public synchronized void printText(String text, ICallback callback) {
        paper.append(alignment).append(':').append(text);
    }

    @Override
    public synchronized void printQRCode(String data, int moduleSize, int errorLevel, ICallback callback) {
        paper.append(alignment).append(":QR(").append(data).append(' ').append(moduleSize).append(' ')
                .append(errorLevel).append(')');
    }

    @Override
    public synchronized void lineWrap(int lines, ICallback callback) {
        for (int i = 0; i < lines; i++) {
            paper.append('\n');
        }
    }

    @Override
    public synchronized void cutPaper(ICallback callback) {
        receipts.add(paper.toString());
        paper.setLength(0);
        notifyAll();
    }

    @Override
    public synchronized void openDrawer(ICallback callback) {
        drawerOpenings++;
    }

    /**
     * The first receipt cut off, waiting up to millis for it; null if none was cut by then.
     */
    public synchronized String awaitReceipt(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (receipts.isEmpty() && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return receipts.isEmpty() ? null : receipts.get(0);
    }
}
