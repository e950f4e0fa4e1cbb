/*
 * Checks the cashier server for a newer app version: checkUpdate posts a check_version request on
 * an I/O thread, then answer runs on the main thread, compares version_code with the installed
 * versionCode, and shows a download dialog or, for a manual check, a toast.
 */
package cc.dormerex.senguocashier.v2.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import cc.dormerex.senguocashier.v2.global.Application;
import cc.dormerex.senguocashier.v2.service.WeighingOrderPollingService;

import chihane.utils.T;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Asks the cashier server for the newest version of the app and offers its download.
 */
public class Updater {

    private final Activity activity;

    public Updater(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param byHand asked by the user: an app that is up to date says so. At start (false) it stays
     *               silent unless a newer version is there.
     */
    public void checkUpdate(boolean byHand) {
        // The blocking network call runs on RxJava's I/O scheduler; the dialog and toast are
        // posted back to the main thread because they touch the UI.
        Schedulers.io().scheduleDirect(() -> {
            try {
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "{\"action\": \"check_version\"}");
                Request request = new Request.Builder()
                        .url(WeighingOrderPollingService.ENDPOINT)
                        .post(requestBody)
                        .build();
                JSONObject version;
                try (Response response = Application.component.okHttpClient().newCall(request).execute()) {
                    version = new JSONObject(response.body().string());
                }
                // A reply without version_code reads as 0, which never exceeds the installed code,
                // so no dialog appears.
                int versionCode = version.optInt("version_code");
                String url = version.optString("download_url");
                AndroidSchedulers.mainThread().scheduleDirect(() -> answer(byHand, versionCode, url));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void answer(boolean byHand, int versionCode, String url) {
        // With version_code 12 and 11 installed the dialog appears; with 11 a manual check shows
        // the up-to-date toast and a start-up check stays silent.
        if (versionCode > currentVersionCode()) {
            new AlertDialog.Builder(activity)
                    .setTitle("发现新版本")
                    .setMessage("有新版本可以下载，是否现在更新？")
                    .setPositiveButton("下载", (dialog, which) ->
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
                    .setNegativeButton("以后再说", null)
                    .show();
        } else if (byHand) {
            T.showShort(activity, "已是最新版本");
        }
    }

    private int currentVersionCode() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package counts as version 0, so any positive version_code offers the
            // update.
            return 0;
        }
    }
}
