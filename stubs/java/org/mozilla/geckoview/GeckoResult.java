/*
 * Stand-in for GeckoView's GeckoResult: a value or an exception that arrives later. Callbacks
 * run on the main thread, right away when the result is already complete there.
 */
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class GeckoResult<T> {
    public interface Consumer<T> { void accept(T value); }

    private boolean complete;
    private T value;
    private Throwable error;
    private final List<Runnable> waiting = new ArrayList<>();

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public static <U> GeckoResult<U> fromException(Throwable error) {
        GeckoResult<U> result = new GeckoResult<>();
        result.completeExceptionally(error);
        return result;
    }

    public static GeckoResult<AllowOrDeny> allow() { return fromValue(AllowOrDeny.ALLOW); }

    public static GeckoResult<AllowOrDeny> deny() { return fromValue(AllowOrDeny.DENY); }

    public synchronized void complete(T value) {
        if (complete) throw new IllegalStateException("already complete");
        this.value = value;
        finish();
    }

    public synchronized void completeExceptionally(Throwable error) {
        if (complete) throw new IllegalStateException("already complete");
        this.error = error;
        finish();
    }

    private void finish() {
        complete = true;
        for (Runnable run : waiting) onMain(run);
        waiting.clear();
    }

    public synchronized boolean isComplete() { return complete; }

    /** The value, or null while pending; for callers that poll a finished result. */
    public synchronized T poll() throws Throwable {
        if (error != null) throw error;
        return value;
    }

    public GeckoResult<Void> accept(Consumer<T> onValue) { return accept(onValue, null); }

    public synchronized GeckoResult<Void> accept(Consumer<T> onValue, Consumer<Throwable> onError) {
        GeckoResult<Void> next = new GeckoResult<>();
        Runnable run = () -> {
            try {
                // When the result failed and no onError is given, next still completes normally,
                // so the error stops here; GeckoView's GeckoResult would complete next with that
                // error instead.
                if (error == null) {
                    if (onValue != null) onValue.accept(value);
                } else if (onError != null) {
                    onError.accept(error);
                }
                next.complete(null);
            } catch (RuntimeException e) {
                next.completeExceptionally(e);
            }
        };
        if (complete) onMain(run); else waiting.add(run);
        return next;
    }

    private static void onMain(Runnable run) {
        if (Looper.myLooper() == Looper.getMainLooper()) run.run();
        else new Handler(Looper.getMainLooper()).post(run);
    }
}
