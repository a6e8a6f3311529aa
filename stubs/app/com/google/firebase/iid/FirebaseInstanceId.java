// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (firebase-iid). A token comes
// from Google's push server, which cannot be reached here (no run may leave this machine). So the
// token request fails the way the real one does when that server does not answer: the task
// completes with IOException("SERVICE_NOT_AVAILABLE"), and the app falls back to its own push
// service.
package com.google.firebase.iid;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;

public class FirebaseInstanceId {

    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private static FirebaseInstanceId sInstance;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new FailedTask(new IOException(ERROR_SERVICE_NOT_AVAILABLE));
    }

    private static final class FailedTask extends Task<InstanceIdResult> {
        private final Exception _exception;

        FailedTask(Exception exception) {
            _exception = exception;
        }

        @Override
        public boolean isSuccessful() {
            return false;
        }

        @Override
        public InstanceIdResult getResult() {
            throw new IllegalStateException(_exception);
        }

        @Override
        public Exception getException() {
            return _exception;
        }

        @Override
        public Task<InstanceIdResult> addOnCompleteListener(final OnCompleteListener<InstanceIdResult> listener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(FailedTask.this);
                }
            });
            return this;
        }
    }
}
