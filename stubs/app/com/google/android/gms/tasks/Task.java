// Stand-in for Google Play services' com.google.android.gms.tasks.Task (play-services-tasks): the
// result of an asynchronous call. Only the members the app uses; FirebaseInstanceId makes the one
// it answers.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();

    /**
     * The listener is called on the main thread once the task is complete.
     */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
