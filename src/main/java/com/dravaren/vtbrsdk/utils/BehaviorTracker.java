/*
 * track adds one JSON entry per model, but only between startTrack and stopTrack. uploadData takes
 * a snapshot of the list, wraps it with the open id and passes it to the base SDK's upload. Every
 * access to the list is synchronized on the instance. Building the JSON and the upload call happen
 * outside the lock, so track can keep adding while an upload is in flight. Entries added after the
 * snapshot wait for the next upload.
 */
package com.dravaren.vtbrsdk.utils;

import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.dravaren.basesdk.api.UploadReadRecordCallback;
import com.dravaren.basesdk.common.utils.LogUtils;
import com.dravaren.vtbrsdk.model.VTBRBookDataModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the pages the reader is shown while tracking, and uploads them as a read record; what was
 * uploaded is dropped once the server has it.
 */
public class BehaviorTracker {
    private static final String TAG = "BehaviorTracker";

    private final List<JSONObject> behaviors = new ArrayList<>();
    /**
     * False until startTrack, so nothing is recorded before it.
     */
    private boolean tracking;

    private BehaviorTracker() {
    }

    private static class InstanceHolder {
        private static final BehaviorTracker instance = new BehaviorTracker();
    }

    public static BehaviorTracker getInstance() {
        return InstanceHolder.instance;
    }

    public synchronized void startTrack() {
        tracking = true;
    }

    public synchronized void stopTrack() {
        tracking = false;
    }

    public synchronized void track(VTBRBookDataModel model) {
        if (!tracking) {
            return;
        }
        try {
            // time is the wall clock at tracking; an entry that can't be built is logged and not
            // kept.
            behaviors.add(new JSONObject()
                    .put("bookId", model.bookId)
                    .put("pageId", model.pageId)
                    .put("pageType", model.pageType)
                    .put("elapsedTime", model.elapsedTime)
                    .put("time", System.currentTimeMillis()));
        } catch (JSONException e) {
            LogUtils.e(TAG, e.toString());
        }
    }

    public void uploadData() {
        final List<JSONObject> sent;
        synchronized (this) {
            // With nothing recorded, no request is made.
            if (behaviors.isEmpty()) {
                return;
            }
            // A copy, so track can change the list while the upload runs.
            sent = new ArrayList<>(behaviors);
        }
        String record;
        try {
            record = new JSONObject()
                    .put("openId", VTBaseSDKManager.getInstance().getOpenID())
                    .put("behaviors", new JSONArray(sent))
                    .toString();
        } catch (JSONException e) {
            LogUtils.e(TAG, e.toString());
            return;
        }
        VTBaseSDKManagerExt.getInstance().uploadReadRecord(record, new UploadReadRecordCallback() {
            @Override
            public void onUploadReadRecordSuccess() {
                synchronized (BehaviorTracker.this) {
                    // Only the snapshot's entries are removed; entries tracked during the upload
                    // stay.
                    behaviors.removeAll(sent);
                }
            }

            @Override
            public void onUploadReadRecordFail(int code, String message) {
                // The entries are kept, so the next uploadData sends them again together with any
                // new ones.
                LogUtils.w(TAG, "upload failed " + code + " " + message);
            }
        });
    }
}
