/*
 * Sends a feedback message with the sender's email through a ReportTask and reports the outcome to
 * an optional listener.
 */
package com.veltania.hungrynow.controller;

import app.analytics.AnalyticsManager;
import app.analytics.ReportTask;
import app.model.FeedbackRequest;
import c.c.b.event.EventBus;

/**
 * The email is also set as the analytics custom id before the request is sent in the background.
 */
public class FeedbackPresenter extends EventBus {
    public interface FeedbackListener {
        void onComplete(Exception error);
    }

    /**
     * Returns at once; the listener hears back only after the task finishes, through
     * onPostExecute.
     */
    public void sendFeedback(final String email, final String message, final FeedbackListener listener) {
        AnalyticsManager am = AnalyticsManager.getInstance();
        am.setCustomId(email);
        // The request carries just the email and message given here; neither is checked before
        // sending.
        FeedbackRequest request = new FeedbackRequest();
        request.setEmail(email);
        request.setMessage(message);
        // A new task is made for each call, and the anonymous subclass keeps the listener it was
        // given.
        new ReportTask() {
            @Override
            protected void onPostExecute(Void v) {
                // The listener gets null on success or the task's error; a null listener is
                // skipped.
                if (listener != null) {
                    listener.onComplete(getError());
                }
            }
        }.execute(request);
    }
}
