package com.jallanex.bantong;

import com.dravaren.basesdk.network.base.BaseObserver;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * Every licence stand-in refuses, so a success path begins at the app's own callback: the action
 * makes its SDK call, the call's reply is dropped, and the callback the app handed in is returned
 * for the test to call.
 */
public final class Behind {
    private Behind() {
    }

    /**
     * The action must make at least one call observed by a BaseObserver. Only the first is used,
     * and it must have a val$listener field holding the app's callback of type T.
     */
    public static <T> T appCallback(Runnable action, Class<T> type) {
        List<Object> observers = new ArrayList<>();
        RxJavaPlugins.setOnObservableSubscribe((observable, observer) -> {
            // Observers of any other kind pass through untouched.
            if (!(observer instanceof BaseObserver)) {
                return observer;
            }
            observers.add(observer);
            // The captured observer never sees the reply, because this observer discards
            // everything.
            return new Observer<Object>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(Object o) {
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onComplete() {
                }
            };
        });
        try {
            action.run();
        } finally {
            // The hook is removed even if the action throws, so later subscriptions behave
            // normally.
            RxJavaPlugins.setOnObservableSubscribe(null);
        }
        return type.cast(ReflectionHelpers.getField(observers.get(0), "val$listener"));
    }
}
