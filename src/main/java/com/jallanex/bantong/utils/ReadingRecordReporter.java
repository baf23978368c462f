package com.jallanex.bantong.utils;

import android.os.Handler;
import android.util.Log;

import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.dravaren.basesdk.api.UploadReadRecordCallback;
import com.dravaren.vtbrsdk.model.VTBRBookDataModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Keeps a record per book read: from its cover, the pages turned and the time its page audio
 * played. A book's record is uploaded when the next book starts or the reporter stops, and every
 * record of this run is listed by the reading record summary.
 */
public class ReadingRecordReporter {
    private static final String TAG = "ReadingRecordReporter";

    /**
     * All state is static and guarded by the class lock. getReadingRecordSummary takes that lock
     * explicitly; the other public methods are synchronized.
     */
    private static String sOpenId = "";
    private static String sDeviceId = "";
    /**
     * This holds every book of this run, uploaded or not. sCurrent is the same object as the last
     * entry, so its updates show in the summary.
     */
    private static final List<JSONObject> sRecords = new ArrayList<>();
    private static JSONObject sCurrent;
    // the page audio playing: when it started and the time counted for it so far
    private static long sPageStart;
    private static long sPageElapse;

    public static synchronized void init(String openId, String deviceId) {
        sOpenId = openId;
        sDeviceId = deviceId;
    }

    public static synchronized void reportNewCover(VTBRBookDataModel model) {
        // The previous book is settled and uploaded before the new one starts.
        finishCurrent();
        try {
            sCurrent = new JSONObject()
                    .put("bookId", model.bookId)
                    .put("bookName", model.bookInfo.getBookName())
                    .put("thumbnailCoverImage", model.bookInfo.getThumbnailCoverImage())
                    .put("read_time", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date()))
                    .put("pages", 0)
                    .put("duration", 0L);
            sRecords.add(sCurrent);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    public static synchronized void reportNewPage(VTBRBookDataModel model) {
        // A page of another book, or a page before any cover, is not counted.
        if (isCurrentBook(model.bookId)) {
            put("pages", sCurrent.optInt("pages") + 1);
        }
    }

    /**
     * A page's audio started: elapse is counted for it until adjustReportPageElapse puts the time
     * really played in its place.
     */
    public static synchronized void reportPageElapse(long elapse, int bookId, int pageId) {
        // The previous page's estimate is settled first. elapse has to be in milliseconds to match
        // currentTimeMillis. For example, 5000 is added now; if the audio stops after 3000 ms, the
        // adjustment makes the net gain 3000.
        adjustPageElapse();
        if (isCurrentBook(bookId)) {
            sPageStart = System.currentTimeMillis();
            sPageElapse = elapse;
            put("duration", sCurrent.optLong("duration") + elapse);
        }
    }

    public static synchronized void adjustReportPageElapse() {
        adjustPageElapse();
    }

    public static synchronized void stopReporter() {
        finishCurrent();
    }

    /**
     * Posts {"bookcount": n, "bookinfos": [records]} to the handler as a string.
     */
    public static void getReadingRecordSummary(Handler handler) {
        String summary;
        synchronized (ReadingRecordReporter.class) {
            // The running page's time is settled so the summary includes what has played so far.
            adjustPageElapse();
            try {
                summary = new JSONObject()
                        .put("bookcount", sRecords.size())
                        .put("bookinfos", new JSONArray(sRecords))
                        .toString();
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
                return;
            }
        }
        // This is posted outside the lock, with what 0 and the JSON string as obj.
        handler.obtainMessage(0, summary).sendToTarget();
    }

    private static boolean isCurrentBook(int bookId) {
        return sCurrent != null && sCurrent.optInt("bookId") == bookId;
    }

    private static void adjustPageElapse() {
        // sPageStart 0 means no page audio is being counted.
        if (sPageStart > 0 && sCurrent != null) {
            put("duration", sCurrent.optLong("duration") - sPageElapse + (System.currentTimeMillis() - sPageStart));
        }
        sPageStart = 0;
        sPageElapse = 0;
    }

    private static void put(String key, Object value) {
        try {
            sCurrent.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    private static void finishCurrent() {
        adjustPageElapse();
        if (sCurrent == null) {
            return;
        }
        String record;
        try {
            // The upload copy alone gets openId and deviceId. The entry in sRecords stays without
            // them.
            record = new JSONObject(sCurrent.toString()).put("openId", sOpenId).put("deviceId", sDeviceId).toString();
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            return;
        } finally {
            // sCurrent is cleared even when the copy fails, so that book stops being counted
            // either way.
            sCurrent = null;
        }
        // A failed upload is only logged and not retried. The record stays in sRecords for the
        // summary.
        VTBaseSDKManagerExt.getInstance().uploadReadRecord(record, new UploadReadRecordCallback() {
            @Override
            public void onUploadReadRecordSuccess() {
            }

            @Override
            public void onUploadReadRecordFail(int code, String message) {
                Log.w(TAG, "record not uploaded: " + code + " " + message);
            }
        });
    }
}
