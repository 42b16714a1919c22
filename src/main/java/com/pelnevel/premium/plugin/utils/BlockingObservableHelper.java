/*
 * Reads a value synchronously from an rx Observable. A ValueObservable is read directly; any other
 * source is subscribed to and waited on. Any failure yields null.
 */
package com.pelnevel.premium.plugin.utils;

import rx.Observable;
import rx.functions.Action1;

public abstract class BlockingObservableHelper {
    public static <T> T blockingGet(Observable<T> observable) {
        // One-element holder, so the anonymous callbacks can write a result the method can return.
        final Object[] result = new Object[1];
        // Observables that already hold their value are read directly instead of subscribing
        if (observable instanceof ValueObservable) {
            try {
                result[0] = ((ValueObservable) observable).getValue();
            } catch (Exception unused) {
                result[0] = null;
            }
            return (T) result[0];
        }
        // Each emitted item overwrites the holder, so the last item wins. An error sets the holder
        // to null, and a source that emits nothing also leaves it null.
        observable.toBlocking().subscribe(new Action1<T>() {
            public void call(T t) {
                result[0] = t;
            }
        }, new Action1<Throwable>() {
            public void call(Throwable th) {
                result[0] = null;
            }
        });
        return (T) result[0];
    }
}
