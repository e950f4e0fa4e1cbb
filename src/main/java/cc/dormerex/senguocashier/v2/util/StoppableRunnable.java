package cc.dormerex.senguocashier.v2.util;

/**
 * A Runnable that its owner can ask to stop; run() reads the stopped flag after each slow step.
 */
public abstract class StoppableRunnable implements Runnable {

    protected volatile boolean stopped = false;

    public void stop() {
        stopped = true;
    }

    public boolean stopped() {
        return stopped;
    }
}
