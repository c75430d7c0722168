// Stand-in for Google Play services' Tasks: makes finished Tasks. Their listeners run on the main
// looper, and not at all once the activity they were added with is destroyed.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new FinishedTask<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return new FinishedTask<>(null, e);
    }

    private static final class FinishedTask<TResult> extends Task<TResult> {
        private final TResult result;
        private final Exception error;

        FinishedTask(TResult result, Exception error) {
            this.result = result;
            this.error = error;
        }

        @Override
        public Task<TResult> addOnSuccessListener(final Activity activity, final OnSuccessListener<? super TResult> listener) {
            if (error == null) {
                post(activity, new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(result);
                    }
                });
            }
            return this;
        }

        @Override
        public Task<TResult> addOnFailureListener(final Activity activity, final OnFailureListener listener) {
            if (error != null) {
                post(activity, new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(error);
                    }
                });
            }
            return this;
        }

        private static void post(final Activity activity, final Runnable delivery) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Only a destroyed activity stops delivery here, whereas Play services already
                    // removes a listener added with an activity when that activity stops.
                    if (!activity.isDestroyed()) {
                        delivery.run();
                    }
                }
            });
        }
    }
}
