package com.ralralor.appcloner.classes.secondary.util;

import android.app.Activity;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * A task that has already succeeded with its result, handed back in place of work that was
 * skipped. Listeners are called at once: success and complete ones with this result, failure and
 * cancel ones never.
 */
public class SuccessfulTask<T> extends Task<T> {
    private static final String TAG = SuccessfulTask.class.getSimpleName();

    private final T mResult;

    public SuccessfulTask(T result) {
        mResult = result;
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public boolean isSuccessful() {
        return true;
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public T getResult() {
        return mResult;
    }

    @Override
    public <X extends Throwable> T getResult(Class<X> exceptionType) {
        // The result is returned as it is, since this task has no failure that could be thrown as
        // exceptionType.
        return mResult;
    }

    @Override
    public Exception getException() {
        // Null because the task has always succeeded.
        return null;
    }

    @Override
    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        // The listener runs on the calling thread before this method returns, not later.
        listener.onSuccess(mResult);
        return this;
    }

    @Override
    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        // The activity is ignored because the listener has already run, so there is nothing left
        // to unregister when it stops.
        return addOnSuccessListener(listener);
    }

    @Override
    public Task<T> addOnSuccessListener(Executor executor, OnSuccessListener<? super T> listener) {
        // This is the only success form that leaves the thread and timing to the caller's
        // executor.
        executor.execute(() -> listener.onSuccess(mResult));
        return this;
    }

    @Override
    public Task<T> addOnFailureListener(OnFailureListener listener) {
        // Failure listeners are dropped because this task never fails.
        return this;
    }

    @Override
    public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return this;
    }

    @Override
    public Task<T> addOnFailureListener(Executor executor, OnFailureListener listener) {
        return this;
    }

    // Task's own complete and cancel forms throw UnsupportedOperationException, so they are
    // answered here too.
    @Override
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        // The listener receives this task, whose isSuccessful() is always true.
        listener.onComplete(this);
        return this;
    }

    @Override
    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        return addOnCompleteListener(listener);
    }

    @Override
    public Task<T> addOnCompleteListener(Executor executor, OnCompleteListener<T> listener) {
        executor.execute(() -> listener.onComplete(this));
        return this;
    }

    @Override
    public Task<T> addOnCanceledListener(OnCanceledListener listener) {
        // Cancel listeners are dropped because this task is never canceled.
        return this;
    }

    @Override
    public Task<T> addOnCanceledListener(Activity activity, OnCanceledListener listener) {
        return this;
    }

    @Override
    public Task<T> addOnCanceledListener(Executor executor, OnCanceledListener listener) {
        return this;
    }
}
