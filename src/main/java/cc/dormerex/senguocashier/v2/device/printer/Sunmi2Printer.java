/*
 * Prints receipts through a bound printer service interface passed in by the caller, and
 * instance() returns the one stored in MainActivity. print starts one PrintingThread per call.
 * Under the instance lock, that thread splits off a trailing QR tag pair, prints the text, prints
 * the QR payload if there is one, feeds lines and cuts. Each service call gets a null callback, so
 * results are not reported back, and only a RemoteException is caught and logged.
 */
package cc.dormerex.senguocashier.v2.device.printer;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import cc.dormerex.senguocashier.v2.MainActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import woyou.aidlservice.jiuiv5.IWoyouService;

public class Sunmi2Printer {
    private static final String TAG = "Sunmi2Printer";
    private Context context;

    private IWoyouService printerService;

    static public Sunmi2Printer instance() {
        return MainActivity.sunmi2Printer;
    }

    public Sunmi2Printer(Context context, IWoyouService printerService) {
        this.context = context;
        this.printerService = printerService;
    }

    private PrintingThread printingThread;

    public void print(String content) {
        // A null service makes print and openDrawer silent no-ops.
        if (printerService == null)
            return;

        printingThread = new PrintingThread(content);
        printingThread.start();
    }

    public void openDrawer() throws RemoteException {
        if (printerService == null) return;

        printerService.openDrawer(null);
    }

    class PrintingThread extends Thread {

        String content = "";

        private PrintingThread(String content) {
            super();
            this.content = content;
        }

        @Override
        public void run() {
            // One receipt at a time: the next PrintingThread waits for this one.
            synchronized (Sunmi2Printer.this) {
                try {
                    // Same rule as the other printers: only a tag pair at the very end, apart from
                    // whitespace, is taken, and its payload stays on one line.
                    final String qrRegEx = "<QR>(.*)</QR>\\s*$";
                    Matcher matcher = Pattern.compile(qrRegEx).matcher(content);
                    String qrContent = null;
                    if (matcher.find()) {
                        qrContent = matcher.group(1);
                        content = content.replaceFirst(qrRegEx, "");
                    }

                    //把数据发给打印机
                    printerService.setAlignment(0, null);
                    printerService.printText(content, null);
                    printerService.setAlignment(1, null);
                    if (!TextUtils.isEmpty(qrContent))
                        printerService.printQRCode(qrContent, 6, 3, null);
                    printerService.lineWrap(3, null);
                    printerService.cutPaper(null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
