/*
 * Base for scales read over a serial port. connect() starts a search on an RxJava io worker that
 * opens each device path the finder lists at baudrate(), keeps the first port a subclass accepts
 * in isPortAvailable, and closes each rejected port that did open. The accepted port goes into the
 * shared port field, and a second io task then loops: it reads raw bytes through readWeighingData,
 * turns them into currentWeight with parseWeighingData and sleeps weighingInterval() between
 * reads. Both tasks check their stopped flag between steps, so disconnect() can end them midway;
 * it also closes and clears port, which ends the weighing loop, and resets the weight to 0.
 */
package cc.dormerex.senguocashier.v2.device.balance;

import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cc.dormerex.jni.SerialPort;
import cc.dormerex.jni.SerialPortFinder;
import cc.dormerex.senguocashier.v2.device.Weighable;
import cc.dormerex.senguocashier.v2.util.StoppableRunnable;

import chihane.utils.Arrs;
import chihane.utils.Threads;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.InputStream;

abstract public class SerialPortBalance implements Weighable {
    /**
     * Long.MAX_VALUE means a gap in readings never counts as a timeout unless a subclass overrides
     * weighingTimeout().
     */
    protected final static long DEFAULT_WEIGHING_TIMEOUT = Long.MAX_VALUE;
    protected final static long DEFAULT_WEIGHING_INTERVAL = 125;
    protected final static int DEFAULT_BAUDRATE = 9600;
    protected final SerialPortFinder serialPortFinder = new SerialPortFinder();
    protected SerialPort port;
    /**
     * Wall-clock millis of the last non-empty read; 0 means no reading yet, which keeps the
     * timeout check off until the first one arrives.
     */
    protected long timeLastWeigh;
    /**
     * Written by the weighing task and read by getWeight on other threads; disconnect sets it back
     * to 0.
     */
    protected float currentWeight;
    private StoppableRunnable availablePortFindingRunnable;
    private Scheduler.Worker availablePortFindingWorker;
    private StoppableRunnable weighingRunnable;

    @Override
    public float getWeight() {
        return currentWeight;
    }

    @CallSuper
    @Override
    public void connect() {
        findAvailablePort();
    }

    @Override
    public boolean isRunning() {
        // True while either the port search or the weighing loop exists and has not been stopped,
        // so it is already true during the search, before any port is accepted.
        return (availablePortFindingRunnable != null && !availablePortFindingRunnable.stopped())
                || (weighingRunnable != null && !weighingRunnable.stopped());
    }

    @Override
    public boolean isConnected() {
        return weighingRunnable != null && !weighingRunnable.stopped();
    }

    protected void findAvailablePort() {
        availablePortFindingRunnable = new StoppableRunnable() {
            @Override
            public void run() {
                String[] portsPath = serialPortFinder.getAllDevicesPath();

                // The stopped checks around each slow step (listing devices, opening a port,
                // probing it) let disconnect() abandon the search midway without acting on a port.
                if (stopped) return;

                if (Arrs.isEmpty(portsPath)) {
                    onNoPortFound();
                    return;
                }

                for (String path : portsPath) {
                    if (stopped)
                        return;
                    // connectPort yields null when opening fails, so isPortAvailable must accept
                    // null; a rejected port that did open is closed before the next path is tried.
                    SerialPort port = connectPort(path);
                    if (stopped)
                        return;
                    if (isPortAvailable(port)) {
                        if (stopped)
                            return;
                        onAvailablePortFound(port);
                        return;
                    } else {
                        if (port != null)
                            port.close();
                    }
                }

                // No paths at all ends in onNoPortFound, which disconnects; paths that were all
                // rejected end in onNoAvailablePortFound, which does nothing here.
                if (stopped) return;
                onNoAvailablePortFound();
            }
        };
        // The worker is kept so stopFindingPort can dispose it; the weighing task, by contrast, is
        // scheduled directly.
        availablePortFindingWorker = Schedulers.io().createWorker();
        availablePortFindingWorker.schedule(availablePortFindingRunnable);
    }

    protected final SerialPort connectPort(String path) {
        try {
            // Any exception while opening, for example for a missing or unreadable device file,
            // becomes a null result.
            return new SerialPort(new File(path), baudrate(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @CallSuper
    protected void onAvailablePortFound(@NonNull SerialPort port) {
        // Storing the port before starting lets the weighing loop pick it up on its first check.
        this.port = port;
        startWeighing();
    }

    protected abstract boolean isPortAvailable(@Nullable SerialPort port);

    protected void onNoPortFound() {
        disconnect();
    }

    protected void onNoAvailablePortFound() {

    }

    protected final void startWeighing() {
        // Stopping the old loop makes it exit at its next stopped check, so only the new task
        // keeps reading the port.
        if (weighingRunnable != null && !weighingRunnable.stopped()) {
            weighingRunnable.stop();
        }

        weighingRunnable = new StoppableRunnable() {
            @Override
            public void run() {
                SerialPort port;
                // Re-reads the shared port field on each pass, so disconnect() clearing it ends
                // the loop even without stop().
                while ((port = SerialPortBalance.this.port) != null && port.getInputStream() != null && !stopped) {
                    byte[] bytes = readWeighingData(port.getInputStream());
                    if (stopped) return;
                    // A null or empty read keeps the old weight. Once at least one reading exists,
                    // a gap longer than weighingTimeout() calls onWeighingTimeout on every empty
                    // pass until data returns. For example, with a 3000 timeout and the last
                    // reading at 10000, an empty read at 13500 triggers it.
                    if (bytes != null && bytes.length > 0) {
                        timeLastWeigh = System.currentTimeMillis();
                        currentWeight = parseWeighingData(bytes);
                    } else if (timeLastWeigh != 0 &&
                            System.currentTimeMillis() - timeLastWeigh > weighingTimeout()) {
                        onWeighingTimeout(timeLastWeigh);
                    }
                    if (stopped) return;
                    Threads.sleep(weighingInterval());
                }
            }
        };
        // The worker is released when the loop ends, through its stopped flag or when port
        // becomes null.
        Schedulers.io().scheduleDirect(weighingRunnable);
    }

    @CallSuper
    @Override
    public void disconnect() {
        // Clearing port also ends the weighing loop, whose condition sees null on its next check.
        if (port != null) {
            port.close();
            port = null;
        }

        stopFindingPort();
        stopWeighing();

        currentWeight = 0;
    }

    private void stopFindingPort() {
        if (availablePortFindingRunnable != null) {
            availablePortFindingRunnable.stop();
            availablePortFindingRunnable = null;
        }

        if (availablePortFindingWorker != null) {
            availablePortFindingWorker.dispose();
            availablePortFindingWorker = null;
        }
    }

    protected final void stopWeighing() {
        if (weighingRunnable != null) {
            weighingRunnable.stop();
            weighingRunnable = null;
        }
    }

    /**
     * Subclasses return the bytes of one reading, or null or empty when none came in; empty
     * results count toward the timeout.
     */
    protected abstract byte[] readWeighingData(InputStream inStream);

    protected abstract float parseWeighingData(byte[] data);

    /**
     * Called on the weighing task's io thread, not on the caller's thread.
     */
    protected void onWeighingTimeout(long timeLastWeigh) {

    }

    protected int baudrate() {
        return DEFAULT_BAUDRATE;
    }

    protected long weighingInterval() {
        return DEFAULT_WEIGHING_INTERVAL;
    }

    protected long weighingTimeout() {
        return DEFAULT_WEIGHING_TIMEOUT;
    }
}
