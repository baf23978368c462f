/*
 * Robolectric tests of the base SDK helpers: crash logging, the log dumper, the countdown task,
 * file utilities, device configuration and device id storage. Several tests read or reset static
 * state through ReflectionHelpers, such as each logger's logDir and DeviceConfig's cached config,
 * and set it back at the end. Logging tests first mark the shadow external storage as mounted
 * before starting LoggerService. Timing tests drive the main looper's shadow clock with idleFor
 * instead of waiting.
 */
package com.dravaren.basesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.dravaren.basesdk.common.CountDownTask;
import com.dravaren.basesdk.common.DeviceConfig;
import com.dravaren.basesdk.common.utils.FileUtils;
import com.dravaren.basesdk.common.utils.LogUtils;
import com.dravaren.basesdk.deviceid.DeviceIdStore;
import com.dravaren.basesdk.deviceid.DeviceIdentity;
import com.dravaren.basesdk.logger.LoggerService;
import com.dravaren.basesdk.network.entity.DeviceConfigEntity;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * The Robolectric application is the context for every helper under test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The logger's folder under external storage, fixed when its class is first used.
     */
    private static String logDir(String loggerClass) throws ClassNotFoundException {
        // Reads the private static logDir field of the named class in the logger package.
        return ReflectionHelpers.getStaticField(Class.forName("com.dravaren.basesdk.logger." + loggerClass), "logDir");
    }

    @Test
    public void aCrashIsLoggedToStorageAndPassedOn() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // Installed before start, so the crash handler finds this recorder as the earlier handler
        // and passes crashes to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        try {
            LoggerService.getInstance().start(context);
            // Starting twice must still give one pass-on and one log file below, so a second start
            // cannot chain the handler onto itself.
            LoggerService.getInstance().start(context);
            IllegalStateException crash = new IllegalStateException("reader crashed");
            // The crash goes through whichever handler start installed as the default.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(1, passedOn.size());
            File[] logs = new File(logDir("CrashHandler")).listFiles();
            assertEquals(1, logs.length);
            String trace = new String(FileUtils.readFile(logs[0]), "UTF-8");
            assertTrue(trace.contains("IllegalStateException: reader crashed"));
            // The crash log must also carry the version line, here expected as 1.0.9.
            assertTrue(trace.contains("App Version: 1.0.9"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void logLinesNameTheCallingMethodAndReachTheLogFileInOrderUntilStopped() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File log = new File(logDir("LogDumper"), "log.txt");
        // A file left from an earlier run would break the exact line count below.
        log.delete();
        LoggerService.getInstance().start(context);
        LogUtils.w("Helpers", "frame dropped");
        LogUtils.e("Helpers", "camera lost");
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("basesdk-Helpers").get(0);
        // The logcat tag gains a basesdk- prefix and the message starts with the calling method
        // and its line.
        assertTrue(item.msg, item.msg.matches("logLinesNameTheCallingMethodAndReachTheLogFileInOrderUntilStopped\\(Line:\\d+\\) frame dropped"));
        // Writing to the file is asynchronous, so this polls up to 100 times at 20 ms, about two
        // seconds, until the second line appears.
        for (int i = 0; i < 100 && !(log.exists() && new String(FileUtils.readFile(log), "UTF-8").contains("camera lost")); i++) {
            Thread.sleep(20);
        }
        // After stop the info line must not reach the file; the 100 ms pause gives a late write
        // time to show.
        LoggerService.getInstance().stop();
        LogUtils.i("Helpers", "after stop");
        Thread.sleep(100);
        String[] lines = new String(FileUtils.readFile(log), "UTF-8").split("\r\n");
        // Exactly the two lines logged before stop, split on CRLF, in call order.
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].matches(".* W/Helpers .*\\) frame dropped"));
        assertTrue(lines[1], lines[1].matches(".* E/Helpers .*\\) camera lost"));
    }

    @Test
    public void aCountdownFiresOnceAfterItsTimeNotWhilePaused() {
        AtomicInteger fired = new AtomicInteger();
        // The task runs on the main looper, whose clock advances only when the shadow's idleFor is
        // called.
        CountDownTask task = new CountDownTask(Looper.getMainLooper());
        assertFalse(task.isRunning());
        task.start(1000, fired::incrementAndGet);
        assertTrue(task.isRunning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Paused after 400 of 1000 ms, so 600 remain.
        task.pause();
        assertTrue(task.isPaused());
        assertEquals(600, task.timeLeft());
        // Time passing while paused does not count down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(0, fired.get());
        task.resume();
        // After resume the remaining 600 ms run in full: nothing at 599, one firing at 600.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(599));
        assertEquals(0, fired.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, fired.get());
        assertFalse(task.isRunning());
        // A fired task fires once and is then no longer running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1, fired.get());

        // A zero delay fires at once inside start, without the looper advancing.
        task.start(0, fired::incrementAndGet);
        assertEquals(2, fired.get());
    }

    @Test
    public void filesAreSavedReadSortedAndDeleted() throws Exception {
        File dir = new File(context.getCacheDir(), "books");
        // saveFile creates a missing subfolder such as a and returns the saved file's path.
        String first = FileUtils.saveFile(new byte[]{1, 2}, dir.getPath(), "a/first.bin");
        String second = FileUtils.saveFile(new byte[]{3}, dir.getPath(), "second.bin");
        // Folder a is set older than second.bin, so descending order lists second.bin first and
        // ascending lists a first.
        new File(first).getParentFile().setLastModified(1_000_000L);
        new File(second).setLastModified(2_000_000L);
        assertArrayEquals(new byte[]{1, 2}, FileUtils.readFile(new File(first)));
        assertEquals("second.bin", FileUtils.sortByTimeDescend(dir.getPath()).get(0).getName());
        assertEquals("a", FileUtils.sortByTimeAscend(dir.getPath()).get(0).getName());
        String cover = FileUtils.saveFile(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), dir.getPath(), "cover.jpg");
        // Counts open file descriptors; twenty bitmap reads must add fewer than ten, so each read
        // has to close what it opens.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            assertNotNull(FileUtils.readFile2Bitmap(cover));
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
        assertTrue(FileUtils.deleteDir(dir));
        assertFalse(dir.exists());
        // readFile returns null once the file has been deleted.
        assertNull(FileUtils.readFile(new File(first)));
    }

    @Test
    public void deviceConfigHasDefaultsAndKeepsTheServersRoiInsideThePreview() {
        // Clearing the cached config exposes the defaults: preview width 640, ROI height 480 and
        // no image parameters.
        ReflectionHelpers.setStaticField(DeviceConfig.class, "config", null);
        assertEquals(640, DeviceConfig.getPreviewWidth());
        assertEquals(480, DeviceConfig.getRoiHeight());
        assertNull(DeviceConfig.getImageParams(DeviceConfig.DEVICE_ID_DEFAULT));

        DeviceConfig.setConfig(new Gson().fromJson("{\"projectParam\":{\"cameraId\":1,\"isFinger\":true,"
                + "\"previewSize\":{\"width\":320,\"height\":240}},\"edgeAljParam\":{\"roi\":{\"x\":100,\"y\":50,"
                + "\"width\":400,\"height\":400}},\"imageConfigParam\":[{\"parameters\":\"mlu\"}]}",
                DeviceConfigEntity.class));
        // Passing null keeps the config already set, as the checks below show.
        DeviceConfig.setConfig(null);
        assertEquals(1, DeviceConfig.getCameraId());
        assertTrue(DeviceConfig.isSupportFinger());
        // The ROI is clipped to the 320 by 240 preview: width 320 - 100 = 220, height 240 - 50 =
        // 190.
        assertEquals(220, DeviceConfig.getRoiWidth());
        assertEquals(190, DeviceConfig.getRoiHeight());
        assertEquals("mlu", DeviceConfig.getImageParams(DeviceConfig.DEVICE_ID_DEFAULT));
        // Resets the static config so later tests see the defaults again.
        ReflectionHelpers.setStaticField(DeviceConfig.class, "config", null);
    }

    @Test
    public void aPlaceholderMacIsNoDeviceIdAndTheFirstRealIdIsKept() {
        VTBaseSDKManagerExt.getInstance().initialize(context);
        // A custom id is set so that, with no stored id, the device id falls back to it.
        VTBaseConfigure.customizeDeviceID("custom-7");
        try {
            // The placeholder MAC is not kept as a device id, so loading gives null and the custom
            // id is used.
            DeviceIdStore.saveDeviceId(context, "020000000000");
            assertNull(DeviceIdStore.loadDeviceId(context));
            assertEquals("custom-7", DeviceIdentity.getDeviceId(context));

            DeviceIdStore.saveDeviceId(context, "A1B2C3D4E5F6_9774d56d682e549c");
            // A later save does not replace a real id already stored; the first one stays.
            DeviceIdStore.saveDeviceId(context, "FFFFFFFFFFFF_0");
            assertEquals("A1B2C3D4E5F6_9774d56d682e549c", DeviceIdentity.getDeviceId(context));
            // Device info starts with twelve upper-case hex characters and an underscore.
            assertTrue(DeviceIdentity.getDeviceInfo(context).matches("[0-9A-F]{12}_.*"));
        } finally {
            // Clears the custom id so other tests do not see it.
            VTBaseConfigure.customizeDeviceID(null);
        }
    }
}
