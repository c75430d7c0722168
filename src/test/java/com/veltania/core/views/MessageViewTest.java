/*
 * Drives MessageView through three question rounds, answered with yes, no and the close button.
 * The listener must receive the matching Answer each time, and the view must end hidden. The ask
 * and tap helpers each advance the main looper by a second, so show and hide transitions finish
 * between rounds.
 */
package com.veltania.core.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;


import com.veltania.hungrynow.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageViewTest {

    private MessageView messageView;
    /**
     * Answers are kept in arrival order, so the final assertion also checks their order.
     */
    private final List<MessageView.Answer> answers = new ArrayList<>();
    private final MessageView.AnswerListener listener = new MessageView.AnswerListener() {
        @Override
        public void onAnswer(MessageView.Answer answer) {
            answers.add(answer);
        }
    };

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Inflating the real layout gives the view its yes, no and close buttons by id.
        messageView = (MessageView) View.inflate(activity, R.layout.message_view, null);
        activity.setContentView(messageView);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void ask() {
        // The same listener is passed on every round; the labels and icons are given in
        // no-then-yes order.
        messageView.showWithOptions(0, R.string.attention, R.string.quitProcedure, R.string.no, R.string.yes,
                R.drawable.button_icon_no, R.drawable.button_icon_yes, true, listener);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Each round must leave the view visible before a button is tapped.
        assertEquals(View.VISIBLE, messageView.getVisibility());
    }

    private void tap(int id) {
        messageView.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void answersEachQuestionAndACloseReportsNoAnswer() {
        ask();
        tap(R.id.yesButton);
        ask();
        tap(R.id.noButton);
        ask();
        // Closing instead of choosing must report NOT_DEFINED, not leave the listener uncalled.
        tap(R.id.closeButton);

        assertEquals(List.of(MessageView.Answer.YES, MessageView.Answer.NO, MessageView.Answer.NOT_DEFINED), answers);
        assertEquals(View.GONE, messageView.getVisibility());
    }
}
