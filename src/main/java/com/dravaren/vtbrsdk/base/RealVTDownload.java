/*
 * start queues each DownloaderInfo on a single worker thread, so downloads run one after another
 * in start order. A generation counter lets stopAll(true) drop queued work: each task remembers
 * the generation it was queued in and skips itself if that has changed. Running calls are kept in
 * a list guarded by its own lock, so stopAll can cancel them from another thread. A cancelled call
 * makes oper report OPER_STOPPED on every later step. detach stops everything, drops the callback
 * so that reports still pending are discarded, and shuts the executor down, after which it rejects
 * start.
 */
package com.dravaren.vtbrsdk.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dravaren.vtbrsdk.download.DownloaderInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads with OkHttp, one file at a time on a worker thread, into a .part file renamed when
 * complete; zips are then unpacked beside it. Steps reach the callback through the main looper,
 * with OPER_STOPPED once the download has been stopped.
 */
public class RealVTDownload extends AbstractVTDownload {
    /**
     * Passed as errCode for I/O failures. HTTP failures pass the response's status code instead.
     */
    private static final int ERR_IO = -1;

    private final OkHttpClient client = new OkHttpClient();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Call> calls = new ArrayList<>();
    private volatile IVTDownloadCallback callback;
    /**
     * Volatile because stopAll changes it on the caller's thread and the worker reads it.
     */
    private volatile int generation;

    public RealVTDownload(Context context, IVTDownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void start(DownloaderInfo info) {
        // For example: start A, start B, then stopAll(true) moves generation from 0 to 1. When B's
        // turn comes, 0 != 1, so B is skipped.
        final int startedIn = generation;
        executor.execute(() -> {
            if (startedIn == generation) {
                download(info);
            }
        });
    }

    @Override
    public void stopAll(boolean clearQueue) {
        // With false, only the running call is cancelled; queued tasks keep their generation and
        // still run.
        if (clearQueue) {
            generation++;
        }
        synchronized (calls) {
            for (Call call : calls) {
                call.cancel();
            }
        }
    }

    @Override
    public void detach() {
        stopAll(true);
        // Nulled after cancelling, so reports already posted find no callback in report and are
        // dropped.
        callback = null;
        executor.shutdown();
    }

    private void download(DownloaderInfo info) {
        // Registered before any network work, so stopAll can cancel it from the start.
        Call call = client.newCall(new Request.Builder().url(info.url).build());
        synchronized (calls) {
            calls.add(call);
        }
        File file = new File(info.filePath);
        File part = new File(info.filePath + ".part");
        report(cb -> cb.onStart(info.type, oper(call)));
        try (Response response = call.execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                // For example, a 404 reaches onError as errCode 404. The .part file has not been
                // created at this point.
                report(cb -> cb.onError(info.type, response.code(), info, oper(call)));
                return;
            }
            // contentLength is -1 when the length is unknown; progress then stays at 0.
            info.fileSize = body.contentLength();
            report(cb -> cb.onFileSize(info.type, info.fileSize, oper(call)));
            file.getParentFile().mkdirs();
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastPercent = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    // For example, fileSize 2000 and done 500 give 25. Progress is posted only
                    // when the percent changes, not once per 8 KiB buffer.
                    int percent = info.fileSize > 0 ? (int) (done * 100 / info.fileSize) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        report(cb -> cb.onProgress(info.type, percent, oper(call)));
                    }
                }
            }
            // The rename happens after the stream is fully written and closed, so filePath only
            // ever holds a complete file. A failed rename goes to the catch below, which deletes
            // the part file.
            if (!part.renameTo(file)) {
                throw new IOException("cannot save " + file);
            }
            report(cb -> cb.onComplete(info.type, info, oper(call)));
            // onComplete has already been sent. An unpack failure keeps the zip and is reported
            // through onUnzipError, separately from download errors.
            if (info.isZip()) {
                report(cb -> cb.onUnzipStart(info.type, info, oper(call)));
                try {
                    unzip(file, new File(info.getUnzipDirPath()));
                    report(cb -> cb.onUnzipComplete(info.type, info, oper(call)));
                } catch (IOException e) {
                    report(cb -> cb.onUnzipError(info.type, e.getMessage(), info, oper(call)));
                }
            }
        } catch (IOException e) {
            // A cancelled call also lands here, so a stopped download reports onError with
            // OPER_STOPPED.
            part.delete();
            report(cb -> cb.onError(info.type, ERR_IO, info, oper(call)));
        } finally {
            synchronized (calls) {
                // Removed in finally, so the list holds only calls still running.
                calls.remove(call);
            }
        }
    }

    private static int oper(Call call) {
        return call.isCanceled() ? OPER_STOPPED : OPER_LIVE;
    }

    /**
     * dir is the zip's path without .zip, as given by getUnzipDirPath.
     */
    private static void unzip(File zip, File dir) throws IOException {
        dir.mkdirs();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                // Any entry name containing ".." aborts the whole unpack; files written before it
                // stay.
                if (entry.getName().contains("..")) {
                    throw new IOException("bad entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent folders are made for every file, because an archive may list files
                // without their directory entries.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    // The stream returns -1 at the end of the current entry, and getNextEntry then
                    // moves to the next one.
                    while ((n = in.read(buffer)) != -1) {
                        os.write(buffer, 0, n);
                    }
                }
            }
        }
    }

    private interface Step {
        void run(IVTDownloadCallback callback);
    }

    private void report(Step step) {
        mainHandler.post(() -> {
            // The callback is read on the main thread when the step runs, so after detach nothing
            // reaches it.
            IVTDownloadCallback cb = callback;
            if (cb != null) {
                step.run(cb);
            }
        });
    }
}
