/*
 * Tests RealVTDownload, driven through VTDownloadMgr, against the server whose address
 * StandInServer.start() returns. One shared callback turns each download event into a text step in
 * `steps` and each percentage into `progress`. waitFor polls until the latest step begins with an
 * expected prefix. The tests then assert the exact order of those steps and check the files left
 * on disk.
 */
package com.dravaren.vtbrsdk;

import android.app.Application;
import android.os.Looper;

import com.dravaren.vtbrsdk.base.AbstractVTDownload;
import com.dravaren.vtbrsdk.base.RealVTDownload;
import com.dravaren.vtbrsdk.base.VTDownloadMgr;
import com.dravaren.vtbrsdk.download.DownloaderInfo;
import com.dravaren.vtbrsdk.utils.PathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit 4 makes a new instance for each test, so this list and `progress` start empty in every
     * test.
     */
    private final List<String> steps = new ArrayList<>();
    /**
     * Percentages are kept apart from `steps`, so the step indexes asserted below (0, 1, 2) stay
     * fixed however many progress events arrive.
     */
    private final List<Integer> progress = new ArrayList<>();

    private final AbstractVTDownload.IVTDownloadCallback callback = new AbstractVTDownload.IVTDownloadCallback() {
        @Override
        public void onStart(int downloadType, int downloadOper) {
            steps.add("start " + downloadType + " " + downloadOper);
        }

        @Override
        public void onFileSize(int downloadType, long fileSize, int downloadOper) {
            steps.add("size " + fileSize);
        }

        @Override
        public void onProgress(int downloadType, int progressInt, int downloadOper) {
            progress.add(progressInt);
        }

        @Override
        public void onComplete(int downloadType, DownloaderInfo downInfo, int downloadOper) {
            // Only the file name is recorded, so the assertions do not depend on the download
            // directory's full path.
            steps.add("complete " + downloadType + " " + downloadOper + " " + new File(downInfo.filePath).getName());
        }

        @Override
        public void onError(int downloadType, int errCode, DownloaderInfo downInfo, int downloadOper) {
            // For a missing file the HTTP status arrives here, giving "error 404 1" in the second
            // test.
            steps.add("error " + errCode + " " + downloadOper);
        }

        @Override
        public void onUnzipStart(int downloadType, DownloaderInfo downloaderInfo, int downloadOper) {
            steps.add("unzip start");
        }

        @Override
        public void onUnzipError(int downloadType, String message, DownloaderInfo downloaderInfo, int downloadOper) {
            steps.add("unzip error");
        }

        @Override
        public void onUnzipComplete(int downloadType, DownloaderInfo downloaderInfo, int downloadOper) {
            steps.add("unzip end");
        }
    };

    /**
     * Looks only at the last step. waitFor("complete") stops once "complete 1 1 update.apk" is
     * last. The loop gives up after 300 rounds of 20 ms, about 6 s, without failing, so a timeout
     * shows up as a failed assertion after it.
     */
    private void waitFor(String last) throws InterruptedException {
        for (int i = 0; i < 300 && (steps.isEmpty() || !steps.get(steps.size() - 1).startsWith(last)); i++) {
            Thread.sleep(20);
            // Runs whatever is queued on the main looper, so callbacks delivered there can reach
            // `steps` before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theUpdateApkIsSavedWithItsProgressAsUpdateApk() throws Exception {
        String server = StandInServer.start();
        VTDownloadMgr downloads = new VTDownloadMgr(new RealVTDownload(app, callback));
        // The last argument is -1 here, while the audio downloads below pass the number in their
        // file name.
        downloads.startDownload(server + "/files/app/bantong-1.1.0.apk", AbstractVTDownload.TYPE_APP_UPDATE,
                PathUtils.getDownloadDirPath(app), -1);
        waitFor("complete");
        // The file is saved as update.apk, not under the name in the URL.
        File apk = new File(PathUtils.getDownloadDirPath(app), "update.apk");
        assertEquals("start 1 1", steps.get(0));
        // The reported size must equal the final file length, so the whole body was written.
        assertEquals("size " + apk.length(), steps.get(1));
        assertEquals("complete 1 1 update.apk", steps.get(2));
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        // Each percentage must be strictly greater than the one before, so repeated values fail as
        // well as backward ones.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) > progress.get(i - 1));
        }
        assertTrue(apk.length() > 90_000);
        downloads.onDetach();
    }

    @Test
    public void aMissingFileIsReportedAsAnErrorAndAZipIsUnpacked() throws Exception {
        String server = StandInServer.start();
        VTDownloadMgr downloads = new VTDownloadMgr(new RealVTDownload(app, callback));
        // Audio for book folder 102 goes into a subdirectory "102" of the download directory.
        String dir = new File(PathUtils.getDownloadDirPath(app), "102").getPath();
        downloads.startDownload(server + "/files/audio/102/9999.wav", AbstractVTDownload.TYPE_PAGE_AUDIO, dir, 9999);
        waitFor("error");
        // The whole sequence is checked, so a 404 must produce no size, progress or complete step.
        assertEquals("[start 2 1, error 404 1]", steps.toString());
        // No partial file may be left behind for the missing audio.
        assertFalse(new File(dir, "9999.wav").exists());

        // Cleared so that the zip run's steps are read without the earlier error.
        steps.clear();
        downloads.startDownload(server + "/files/audio/102/1022.zip", AbstractVTDownload.TYPE_PAGE_AUDIO, dir, 1022);
        waitFor("unzip end");
        // "unzip start" second to last and "unzip end" last means no other step came between them.
        assertEquals("unzip start", steps.get(steps.size() - 2));
        // The archive 1022.zip is unpacked into a folder named "1022" inside dir.
        assertTrue(new File(dir, "1022/1022.wav").length() > 0);
        downloads.onDetach();
    }
}
