/*
 * Appends log lines to cashier.log in the app's files directory and uploads them in one request
 * through the shared OkHttpClient. log and sync are synchronized on the class, so no line can be
 * appended between sync reading the file and deleting it; a line logged meanwhile waits and lands
 * in a fresh file.
 */
package cc.dormerex.senguocashier.v2.util;

import android.content.Context;

import cc.dormerex.senguocashier.v2.global.Application;
import cc.dormerex.senguocashier.v2.global.Constants;
import cc.dormerex.senguocashier.v2.service.WeighingOrderPollingService;

import chihane.utils.Prefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps log lines on the device, one JSON object (time, event, message) a line, until sync()
 * uploads them to the cashier server.
 */
public class CashierLogger {

    private static Context context;
    private static File file;

    public static synchronized void init(Context context) {
        // The application context is kept so that the static field does not hold on to an
        // activity.
        CashierLogger.context = context.getApplicationContext();
        file = new File(CashierLogger.context.getFilesDir(), "cashier.log");
    }

    public static synchronized void log(Context context, String event, String message) {
        // log works before init: the first call initialises from the context it is given.
        if (file == null) init(context);
        // Opened in append mode, so each call adds one line such as
        // {"time":1700000000000,"event":"crash","message":"..."}; a write or JSON error drops only
        // that line.
        try (OutputStream out = new FileOutputStream(file, true)) {
            JSONObject line = new JSONObject()
                    .put("time", System.currentTimeMillis())
                    .put("event", event)
                    .put("message", message);
            out.write((line.toString() + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the stored lines with the device's UUID, and drops them once the server took them.
     */
    public static synchronized void sync() {
        // Nothing to send until log or init has run and a line has been written.
        if (file == null || !file.exists()) return;
        try {
            List<String> lines = readLines();
            if (lines.isEmpty()) return;
            JSONArray logs = new JSONArray();
            for (String line : lines) {
                // A line that is not valid JSON throws here, which abandons this upload and leaves
                // the file in place.
                logs.put(new JSONObject(line));
            }
            JSONObject body = new JSONObject()
                    .put("action", "upload_logs")
                    .put("uuid", Prefs.get(context, Constants.KEY_UUID, ""))
                    .put("logs", logs);
            Request request = new Request.Builder()
                    .url(WeighingOrderPollingService.ENDPOINT)
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()))
                    .build();
            // execute blocks until the server answers, so sync must be called off the main thread.
            try (Response response = Application.component.okHttpClient().newCall(request).execute()) {
                // The file is deleted only on a 2xx answer; otherwise its lines stay for the next
                // sync.
                if (response.isSuccessful()) {
                    file.delete();
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    private static List<String> readLines() throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped so that they never reach the JSON parser.
                if (!line.isEmpty()) lines.add(line);
            }
        }
        return lines;
    }
}
