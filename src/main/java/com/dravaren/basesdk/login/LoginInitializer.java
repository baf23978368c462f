/*
 * Operations a login strategy offers: start with a license and callback, query completion,
 * release.
 */
package com.dravaren.basesdk.login;

import android.content.Context;

import com.dravaren.basesdk.api.InitializeCallback;

public interface LoginInitializer {

    void init(Context context, String license, InitializeCallback callback);

    boolean isInitialized();

    void release();
}
