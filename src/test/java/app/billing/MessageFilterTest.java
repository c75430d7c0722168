/*
 * Checks how MessageFilter shows fetched messages. show adds one message view to the given
 * container, with title and body taken from the "EN" entries of the Category's maps, and reports
 * to the callback once the user closes it. Closing must record the message as seen, so a second
 * show of the same message adds nothing. excludeSeen merges stored and fetched messages and leaves
 * out those already seen.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.model2.Category;

import com.veltania.hungrynow.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageFilterTest {

    @Test
    public void showsANewMessageOnceUntilItIsClosed() {
        // setup takes the activity through create, start and resume before the container is
        // attached.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        Category message = new Category();
        message.setId(7);
        message.setTitles(Map.of("EN", "New brands"));
        message.setDescriptions(Map.of("EN", "Two more chains are on the map."));
        final List<Boolean> finished = new ArrayList<>();
        MessageFilter.Callback callback = new MessageFilter.Callback() {
            @Override
            public void onFinished(boolean foundNewMessage) {
                finished.add(foundNewMessage);
            }
        };

        MessageFilter.show(List.of(message), container, callback);
        // The message view is added through the main looper, so the looper must be idled before
        // the child count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, container.getChildCount());
        assertEquals("New brands", ((TextView) container.findViewById(R.id.title)).getText().toString());
        assertEquals("Two more chains are on the map.", ((TextView) container.findViewById(R.id.body)).getText().toString());
        container.findViewById(R.id.closeButton).performClick();
        // Advances the clock one second after the close click, since the view is expected to be
        // gone only after delayed work on the looper has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, container.getChildCount());
        // The callback fires exactly once, with true because a message not yet seen was found.
        assertEquals(List.of(true), finished);

        // Seen: the next start shows it no more.
        MessageFilter.show(List.of(message), container, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void storedMessagesNotYetSeenAreKeptBesideTheFetchedOnes() {
        // Ids 3 and 4 differ, so this checks only filtering by seen state, with stored messages
        // ordered before fetched ones.
        Category stored = new Category();
        stored.setId(3);
        Category fetched = new Category();
        fetched.setId(4);
        // No message log yet: nothing has been seen.
        assertEquals(List.of(stored, fetched), MessageFilter.excludeSeen(List.of(stored), List.of(fetched)));
    }
}
