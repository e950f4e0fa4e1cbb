package cc.dormerex.senguocashier.v2.global;

import android.content.Context;
import android.util.Log;

import cc.dormerex.senguocashier.v2.util.CashierLogger;

/**
 * Records an uncaught exception through CashierLogger, then hands it on to the handler that was
 * there before.
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public UncaughtExceptionHandler(Context context) {
        this.context = context;
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        CashierLogger.log(context, "crash", Log.getStackTraceString(throwable));
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
