/*
 * Robolectric tests of EncodeUtil's licence decoding and of CheckVersion's update check, whose
 * answer arrives as a message on a main-looper Handler and depends on the version StandInServer
 * publishes.
 */
package com.jallanex.bantong.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {

    @Test
    public void anEventLicenceIsDecodedDigitByDigit() {
        assertEquals("1p4q0-x", EncodeUtil.EncodeLicense("mj-r2e3s-x"));
        // A licence not in the expected form gives the four-letter text "null", not a null
        // reference.
        assertEquals("null", EncodeUtil.EncodeLicense("ab-r2e"));
    }

    private static CheckVersion.Result check() throws InterruptedException {
        List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied with Message.obtain because the looper recycles the original once
                // handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
        new CheckVersion().checkUpdate(handler);
        // Up to 200 rounds of 20 ms, four seconds in all, idling the main looper each time so a
        // message posted by the check gets delivered.
        for (int i = 0; i < 200 && messages.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CheckVersion.INTENT_APP_UPDATE_EVENT, messages.get(0).what);
        return (CheckVersion.Result) messages.get(0).obj;
    }

    @Test
    public void theUpdateHostsVersionIsComparedWithThisOne() throws Exception {
        StandInServer.start();
        assertFalse(check().mUpdate);
        StandInServer.setPublishedVersion("1.1.0");
        try {
            CheckVersion.Result result = check();
            assertTrue(result.mUpdate);
            // With an update, the result's URL is the address given in the bantong.server system
            // property.
            assertEquals(System.getProperty("bantong.server"), result.mUrl);
        } finally {
            StandInServer.setPublishedVersion("1.0.9");
        }
    }
}
