package com.dravaren.basesdk.network.base;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * Base of the services: requests run on the io scheduler, and results arrive there too, off the
 * main thread.
 */
public class ObjectLoader {
    /**
     * Only subscribeOn is set, so results arrive on an io thread; callers switch threads before
     * touching UI.
     */
    protected <T> Observable<T> observe(Observable<T> observable) {
        return observable.subscribeOn(Schedulers.io());
    }
}
