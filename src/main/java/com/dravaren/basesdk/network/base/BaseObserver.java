/*
 * Turns the RxJava events of one service call into two results for subclasses. onSubscribe stamps
 * the start time, onNext splits the reply envelope on its code, and onError maps the exception
 * type to an HttpErrCode constant. A subclass supplies only onSuccess and onFailure; onComplete
 * adds nothing.
 */
package com.dravaren.basesdk.network.base;

import com.dravaren.basesdk.network.entity.BaseEntity;
import com.google.gson.JsonParseException;

import org.json.JSONException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import retrofit2.HttpException;

/**
 * Observer of one service call: code 0 goes to onSuccess with the elapsed ms since subscription,
 * any other code to onFailure with the server's code and message, and a transport error to
 * onFailure with its HttpErrCode.
 */
public abstract class BaseObserver<T> implements Observer<BaseEntity<T>> {
    /**
     * Written only in onSubscribe. The duration handed to onSuccess is measured from it, so it is
     * meaningful only after a subscription.
     */
    private long startAtMillis;

    public long getStartAtMillis() {
        return startAtMillis;
    }

    @Override
    public void onSubscribe(Disposable d) {
        startAtMillis = System.currentTimeMillis();
    }

    @Override
    public void onNext(BaseEntity<T> entity) {
        if (entity.getCode() == 0) {
            // For example, a subscription at 1000 ms and a reply at 1350 ms report a duration of
            // 350. The whole envelope is passed on, not just its data.
            onSuccess(entity, System.currentTimeMillis() - startAtMillis);
        } else {
            // A non-zero code is a server-side failure, and its own code and message go to the
            // subclass unchanged.
            onFailure(entity.getCode(), entity.getMsg());
        }
    }

    @Override
    public void onError(Throwable e) {
        // String.valueOf turns a null exception message into the text "null", so onFailure never
        // gets a null message from this path.
        onFailure(errorCode(e), String.valueOf(e.getMessage()));
    }

    @Override
    public void onComplete() {
    }

    /**
     * The order of the checks matters. ConnectException and UnknownHostException are IOExceptions,
     * and InterruptedIOException also covers socket timeouts, so all three must come before the
     * general IOException test or they would be reported as plain network errors.
     */
    private static int errorCode(Throwable e) {
        if (e instanceof ConnectException) {
            return HttpErrCode.CODE_CONNECT_EXCEPTION;
        } else if (e instanceof InterruptedIOException) {
            return HttpErrCode.CODE_TIMEOUT_EXCEPTION;
        } else if (e instanceof UnknownHostException) {
            return HttpErrCode.CODE_UNKNOWN_HOST_EXCEPTION;
        } else if (e instanceof JsonParseException || e instanceof JSONException) {
            return HttpErrCode.CODE_PARSE_EXCEPTION;
        } else if (e instanceof HttpException) {
            return HttpErrCode.CODE_HTTP_EXCEPTION;
        } else if (e instanceof IOException) {
            return HttpErrCode.CODE_NETWORK_ERROR_EXCEPTION;
        }
        // Anything else, such as an unexpected runtime exception, gets the base error code.
        return HttpErrCode.CODE_ERR_BASE;
    }

    protected abstract void onSuccess(BaseEntity<T> entity, long duration);

    protected abstract void onFailure(int code, String msg);
}
