/*
 * Each public call sends one request on the IO scheduler and handles the reply on the main thread,
 * so the dialog, toasts and notifications are all made on the UI thread. The Activity given to the
 * constructor is the context for strings, the dialog, the started intent and the
 * NotificationHelper. Each request's Disposable goes into the caller's CompositeDisposable; if
 * that container is already disposed, RxJava disposes the new request at once. checkAppVersion
 * leads to showUpdateDialog and, on the positive button, to openUpdateLink, while
 * fetchNotifications stands alone. Neither call retries.
 */
package com.zalteno.fikisha.realestatetz;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zalteno.fikisha.realestatetz.Retrofit.FikishaServiceAPI;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the backend whether a newer app version exists (and offers the update in a dialog) and
 * fetches the backend's notifications, posting each one through NotificationHelper. Requests go
 * into the caller's CompositeDisposable, so they end with the calling screen. Failures are only
 * logged.
 */
public class AppControlManager {

    private static final String TAG = "AppControlManager";

    /**
     * The constructor sets all three fields and nothing replaces them later, so this object keeps
     * the given screen reachable for as long as it lives.
     */
    private Activity activity;
    private FikishaServiceAPI mService;
    private CompositeDisposable compositeDisposable;

    public AppControlManager(Activity activity, FikishaServiceAPI mService, CompositeDisposable compositeDisposable) {
        this.activity = activity;
        this.mService = mService;
        this.compositeDisposable = compositeDisposable;
    }

    /**
     * Compares the server's latestVersionCode with the installed BuildConfig.VERSION_CODE and
     * opens the update dialog only when the server's value is strictly greater.
     */
    public void checkAppVersion() {
        compositeDisposable.add(
                mService.getAppVersion()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String response) throws Exception {
                                // A reply that is not a JSON object makes this constructor throw.
                                // RxJava passes an exception thrown in the success consumer on to
                                // the error consumer below, so it is only logged.
                                JSONObject jsonObject = new JSONObject(response);

                                // A missing or non-numeric field reads as 0, so no dialog appears
                                // for any positive installed version code. Example: server 12 with
                                // installed 11 shows the dialog; server 11 with installed 11 does
                                // not.
                                int latestVersionCode = jsonObject.optInt("latestVersionCode", 0);

                                if (latestVersionCode > BuildConfig.VERSION_CODE) {
                                    // A missing name, URL or message arrives as an empty string,
                                    // which showUpdateDialog and openUpdateLink treat as absent.
                                    showUpdateDialog(
                                            jsonObject.optString("latestVersionName", ""),
                                            jsonObject.optString("updateUrl", ""),
                                            jsonObject.optString("message", "")
                                    );
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // Network failures, HTTP errors and parse errors all end here, and
                                // the user sees nothing.
                                Log.e(TAG, "checkAppVersion ERROR: " + throwable.getMessage(), throwable);
                            }
                        })
        );
    }

    /**
     * Builds the message from up to three paragraphs joined by a blank line: the fixed update
     * text, then the latest-version label if versionName is not blank, then serverMessage if it is
     * not blank. Example: name "2.1" with an empty server message gives the fixed text plus one
     * label paragraph.
     */
    private void showUpdateDialog(String versionName, final String updateUrl, String serverMessage) {
        // The reply can arrive after the screen has begun finishing, and a dialog shown on a
        // finishing activity can fail for lack of a window, so in that case the offer is dropped.
        if (activity.isFinishing()) {
            return;
        }

        String message = activity.getString(R.string.update_available_message);

        if (!versionName.trim().isEmpty()) {
            message = message + "\n\n" + activity.getString(R.string.latest_version_label, versionName);
        }

        if (!serverMessage.trim().isEmpty()) {
            message = message + "\n\n" + serverMessage;
        }

        // The dialog keeps the builder's default of being cancelable, so Back or a tap outside
        // closes it just as Later does.
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.update_available_title))
                .setMessage(message)
                .setPositiveButton(activity.getString(R.string.update_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        openUpdateLink(updateUrl);
                    }
                })
                .setNegativeButton(activity.getString(R.string.later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    /**
     * Opens the URL, trimmed of surrounding spaces, with an ACTION_VIEW intent. A blank URL shows
     * a toast instead.
     */
    private void openUpdateLink(String updateUrl) {
        if (updateUrl.trim().isEmpty()) {
            Toast.makeText(activity, activity.getString(R.string.update_link_missing), Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl.trim())));
        } catch (ActivityNotFoundException e) {
            // Reached when no installed app handles ACTION_VIEW for this URI. The user gets a
            // toast instead of a crash.
            Log.e(TAG, "No app can open the update link: " + e.getMessage(), e);
            Toast.makeText(activity, activity.getString(R.string.unable_open_update_link), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts one system notification for each element of the reply's notifications array, in array
     * order, each with the default notification sound.
     */
    public void fetchNotifications() {
        compositeDisposable.add(
                mService.getNotifications()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String response) throws Exception {
                                JSONObject jsonObject = new JSONObject(response);
                                // optJSONArray returns null when the key is absent or holds
                                // something other than an array, and in that case nothing is
                                // posted.
                                JSONArray notifications = jsonObject.optJSONArray("notifications");

                                if (notifications == null) {
                                    return;
                                }

                                // One helper and one sound URI serve the whole batch.
                                NotificationHelper notificationHelper = new NotificationHelper(activity);
                                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                                for (int i = 0; i < notifications.length(); i++) {
                                    // An element that is not an object throws here and ends the
                                    // loop. Notifications already posted stay up, and the error
                                    // consumer logs the failure.
                                    JSONObject item = notifications.getJSONObject(i);

                                    String title = item.optString("title", "");
                                    String body = item.optString("message", "");

                                    // A blank title falls back to the app's own notification
                                    // title, while an empty body is posted as it is.
                                    if (title.trim().isEmpty()) {
                                        title = activity.getString(R.string.app_notification_title);
                                    }

                                    // The server's id keeps each notification apart; fetching the
                                    // same one again replaces it instead of posting it twice.
                                    int notificationId = item.optInt("id", i);

                                    // Posting with an id that is already showing replaces that
                                    // notification, so two items with the same id in one reply
                                    // leave only the later one.
                                    notificationHelper.getManager().notify(
                                            notificationId,
                                            notificationHelper.getAppNotification(title, body, soundUri).build()
                                    );
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Log.e(TAG, "fetchNotifications ERROR: " + throwable.getMessage(), throwable);
                            }
                        })
        );
    }
}
