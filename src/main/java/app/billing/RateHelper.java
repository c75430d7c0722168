/*
 * Decides when to prompt the user to rate the app, keeping its state as a Checkpoint serialized to
 * JSON under the "rate" preference key. shouldAskForRating reads and advances that state, while
 * remindLater and rateApp overwrite it with a fresh checkpoint after the user chooses. The created
 * date acts as a not-before date, modified records when the user rated, label the version rated
 * and count the early calls skipped.
 */
package app.billing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.model2.Checkpoint;
import app.util.CommonUtils;
import app.util.Prefs;

import java.util.Date;

import org.json.JSONException;

public class RateHelper {
    /**
     * Days after a rating before the user may be asked again.
     */
    private static final int daysInPeriod = 180;

    /** Decides whether the user should be asked to rate the app now, updating the stored state. */
    public static boolean shouldAskForRating() {
        // Unreadable stored state is logged and treated as empty.
        Checkpoint checkpoint = null;
        try {
            String str = Prefs.getString("rate");
            checkpoint = Checkpoint.parse(str);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        if (checkpoint == null) {
            checkpoint = new Checkpoint();
        }

        // After a rating, this never asks again for the same version. Within 180 days of the
        // rating, it moves the wait into created (rating date plus 180 days) and clears the
        // rating, so the created branch handles later calls. Otherwise it falls through and asks.
        if (checkpoint.getModified() != null) {
            if (!CommonUtils.isBlank(checkpoint.getLabel()) && checkpoint.getLabel().equals(CommonUtils.getAppVersion())) {
                return false;
            }
            if (CommonUtils.daysBetween(checkpoint.getModified(), new Date()) < daysInPeriod) {
                checkpoint.setCreated(CommonUtils.addDays(checkpoint.getModified(), daysInPeriod));
                checkpoint.setModified(null);
                checkpoint.setLabel(null);
                try {
                    Prefs.putString("rate", checkpoint.toJson().toString());
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                return false;
            }
        } else if (checkpoint.getCreated() != null) {
            if (CommonUtils.daysBetween(checkpoint.getCreated(), new Date()) < 0L) {
                return false;
            }
        } else if (checkpoint.getCount() < 4) {
            checkpoint.setCount(checkpoint.getCount() + 1);
            try {
                Prefs.putString("rate", checkpoint.toJson().toString());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return false;
        }

        return true;
    }

    public static void remindLater() {
        // Replaces all state, count included, with a 10-day wait.
        Checkpoint checkpoint = new Checkpoint();
        checkpoint.setCreated(CommonUtils.addDays(new Date(), 10));

        try {
            Prefs.putString("rate", checkpoint.toJson().toString());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Records the rating with the current version, then opens the store page only if some activity
     * can handle the intent.
     */
    public static void rateApp(Activity activity) {
        Checkpoint checkpoint = new Checkpoint();
        checkpoint.setModified(new Date());
        checkpoint.setLabel(CommonUtils.getAppVersion());
        try {
            Prefs.putString("rate", checkpoint.toJson().toString());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            activity.startActivity(intent);
        }
    }
}
