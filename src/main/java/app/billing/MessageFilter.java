/*
 * Chooses which message categories to show and hides ones already seen, using a log stored in
 * Prefs under "messageLog" as JSON of an Alert. excludeSeen filters a list against the logged ids
 * and appends native advertisements. show walks the categories, adds at most one
 * MessageNotificationView to the container and reports through Callback. show writes its log
 * changes with saveMessageLog, either when its loop ends or when the view is dismissed.
 */
package app.billing;

import android.view.View;
import android.view.ViewGroup;

import app.analytics.Settings;
import app.util.CommonUtils;
import app.util.Prefs;
import app.places.LayoutIds;
import app.model2.Alert;
import app.model2.Category;

import com.veltania.core.views.MessageNotificationView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class MessageFilter {

    /**
     * Receives true after a shown message is dismissed, or false at once when show displays
     * nothing.
     */
    public interface Callback {
        void onFinished(boolean foundNewMessage);
    }

    /**
     * Hides messages that user already seen
     */
    public static List<Category> excludeSeen(List<Category> list, List<Category> nativeAdvertisements) {
        // A null list yields the advertisements list itself, not a copy; otherwise the result is a
        // new list with surviving categories first and advertisements last.
        if (list == null)
            return nativeAdvertisements;
        ArrayList<Category> res = new ArrayList<>();
        Alert messageLog = loadMessageLog();
        if (messageLog != null && messageLog.getIds() != null && messageLog.getIds().size() > 0) {
            for (Category category : list) {
                if (!messageLog.getIds().contains(category.getId())) {
                    res.add(category);
                }
            }
            // if we seen all the messages - give them a second try
            if (res.size() == 0 && messageLog.getIds().size() > 0) {
                // Clearing the ids means the next call returns the full list, while this call
                // returns only the advertisements.
                messageLog.setIds(null);
                try {
                    Prefs.putString("messageLog", messageLog.toJson().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            res.addAll(list);
        }
        res.addAll(nativeAdvertisements);
        return res;
    }

    /**
     * Yields null when parsing throws; excludeSeen then lets every category through, and show
     * starts from a new Alert.
     */
    private static Alert loadMessageLog() {
        String data = Prefs.getString("messageLog");
        Alert messageLog = null;
        try {
            messageLog = Alert.fromJson(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return messageLog;
    }

    private static void saveMessageLog(Alert messageLog) {
        try {
            Prefs.putString("messageLog", messageLog.toJson().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void show(List<Category> categories, final ViewGroup container, Callback callback) {
        if (categories != null) {
            Alert messageLog = loadMessageLog();
            if (messageLog == null) {
                messageLog = new Alert();
            }
            // showCount counts calls to show. showsSinceDismissal counts calls since the last
            // dismissal, which resets it to 0.
            messageLog.setShowCount(messageLog.getShowCount() + 1);
            messageLog.setShowsSinceDismissal(messageLog.getShowsSinceDismissal() + 1);
            final Alert finalAlert = messageLog;
            for (int i = 0; i < categories.size(); i++) {
                Category category = categories.get(i);
                if (messageLog.getIds() != null && messageLog.getIds().contains(category.getId()))
                    continue;
                boolean criteria1 = false, criteria2 = false;
                // the target flags do not include the current mode
                if (category.getTarget() != 0) {
                    // Example: with target 2 and Settings.isBeforeInfoDate() false, bit 1 is
                    // tested and 2 & 1 is 0, so criteria1 is true. Target 3 passes in either mode,
                    // and target 0 always passes.
                    criteria1 = (category.getTarget() &
                            (Settings.isBeforeInfoDate() ? 2 : 1)) == 0;
                }
                // too early to show a message now
                if (messageLog.getDate() != null) {
                    criteria2 |= CommonUtils.daysBetween(messageLog.getDate(), new Date()) < 7;
                    // After a dismissal, messages are held back until showsSinceDismissal
                    // reaches 3, that is, the third call since then.
                    criteria2 |= messageLog.getShowCount() > messageLog.getShowsSinceDismissal() && messageLog.getShowsSinceDismissal() < 3;
                }
                // A category also waits until the total show count reaches its use count, so
                // useCount 4 holds it back for show counts 1 to 3.
                criteria2 |= messageLog.getShowCount() < category.getUseCount();

                if (criteria1 || !criteria2) {
                    ArrayList<Integer> ids = new ArrayList<>();
                    if (messageLog.getIds() != null)
                        ids = new ArrayList<>(messageLog.getIds());
                    ids.add(category.getId());
                    messageLog.setIds(ids);
                    // Within this branch that reduces to criteria1, because criteria2 is false
                    // whenever criteria1 is: mismatched categories are marked seen and skipped.
                    // Categories held back only by criteria2 never enter the branch, so they are
                    // neither recorded nor shown.
                    if (criteria1 || criteria2)
                        continue;
                    final MessageNotificationView view = (MessageNotificationView) View.inflate(container.getContext(), LayoutIds.messageNotification, null);
                    container.addView(view);
                    view.setMessage(category, new MessageNotificationView.DismissListener() {
                        @Override
                        public void onDismiss() {
                            container.removeView(view);
                            // Resetting the counter and stamping the date start the seven-day and
                            // three-call hold-offs for later calls.
                            finalAlert.setShowsSinceDismissal(0);
                            finalAlert.setDate(new Date());
                            saveMessageLog(finalAlert);
                            if (callback != null)
                                callback.onFinished(true);
                        }
                    });
                    // Returning here skips the save below, so this call's counter increments and
                    // new id are written only when the dismiss listener runs.
                    return;
                }
            }
            // Reached when no category was shown; persists the incremented counters and any ids
            // marked seen.
            saveMessageLog(messageLog);
        }
        if (callback != null)
            callback.onFinished(false);
    }
}
