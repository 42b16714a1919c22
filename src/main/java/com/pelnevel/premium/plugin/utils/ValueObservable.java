package com.pelnevel.premium.plugin.utils;

import rx.Observable;

/**
 * An observable that already holds its value, so BlockingObservableHelper reads it without
 * subscribing.
 */
public abstract class ValueObservable<T> extends Observable<T> {
    protected ValueObservable(OnSubscribe<T> onSubscribe) {
        super(onSubscribe);
    }

    public abstract T getValue();
}
