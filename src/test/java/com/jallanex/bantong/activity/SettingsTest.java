/*
 * Robolectric tests of the main screen's settings: each entry's screen or dialog, the privacy and
 * agreement links in the version text, the eye-protection switch with its stored flag and window
 * brightness, and reading records uploaded to StandInServer and then listed with their totals.
 * Helpers click a view and read the next started activity, or look up a dialog fragment by tag
 * across fragment managers.
 */
package com.jallanex.bantong.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.jallanex.bantong.AppRun;
import com.jallanex.bantong.R;
import com.jallanex.bantong.fragment.dialog.CopyrightDialogFragment;
import com.jallanex.bantong.fragment.dialog.QRCodeDialogFragment;
import com.jallanex.bantong.fragment.dialog.ReadingRecordDialogFragment;
import com.jallanex.bantong.utils.ReadingRecordReporter;
import com.jallanex.bantong.utils.SharedPrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import standin.StandInServer;

import static com.jallanex.bantong.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static Intent clicked(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Returns null when the click started no activity, so a wrong entry fails at getComponent
        // below.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static DialogFragment shown(FragmentActivity activity, String tag) {
        until(() -> true);
        // A dialog shown from inside a fragment is kept by that fragment's child manager, so each
        // child manager is searched before the activity's own; the result is null if no manager
        // has the tag, and the cast throws if the tagged fragment is not a DialogFragment.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            Fragment found = fragment.getChildFragmentManager().findFragmentByTag(tag);
            if (found != null) {
                return (DialogFragment) found;
            }
        }
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void eachSettingsEntryOpensItsScreenOrDialog() {
        Application app = AppRun.host();
        SharedPrefsUtil.setKeyOriginLicense(app, "mj-code-1");
        VTBRU3dActivity activity = AppRun.mainScreen().get();

        assertEquals(ReadingRecordActivity.class.getName(),
                clicked(activity, R.id.ll_reading_record).getComponent().getClassName());
        assertEquals(SearchBookActivity.class.getName(),
                clicked(activity, R.id.ll_search_book).getComponent().getClassName());
        activity.findViewById(R.id.ll_copyright).performClick();
        // Both dialogs are found with their canonical class names as tags.
        assertTrue(shown(activity, CopyrightDialogFragment.class.getCanonicalName()).getDialog().isShowing());
        activity.findViewById(R.id.ll_show_activation_code).performClick();
        assertTrue(shown(activity, QRCodeDialogFragment.class.getCanonicalName()).getDialog().isShowing());

        TextView version = activity.findViewById(R.id.tv_version_name);
        assertTrue(version.getText().toString().endsWith("伴瞳阅读 v1.0.9"));
        // The version text carries clickable spans in text order: links[0] starts the agreement
        // and links[1] the privacy policy, each told apart by its "type" extra.
        ClickableSpan[] links = ((Spanned) version.getText()).getSpans(0, version.length(), ClickableSpan.class);
        links[1].onClick(version);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals("privacy", privacy.getStringExtra("type"));
        // Built from the privacy intent, ShowAgreement shows text that begins with the privacy
        // policy's title.
        ShowAgreement agreement = Robolectric.buildActivity(ShowAgreement.class, privacy).setup().get();
        assertTrue(((TextView) agreement.findViewById(R.id.tv_agreement)).getText().toString().startsWith("隐私政策"));
        links[0].onClick(version);
        assertEquals("agreement", shadowOf(activity).getNextStartedActivity().getStringExtra("type"));

        SearchBookActivity search = Robolectric.buildActivity(SearchBookActivity.class).setup().get();
        // The search screen opens its own dialog tagged BookSearchDialogFragment; clicking
        // tv_free_book_bottom and idling the looper finishes the screen.
        DialogFragment searchDialog = shown(search, "BookSearchDialogFragment");
        searchDialog.getDialog().findViewById(R.id.tv_free_book_bottom).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(search.isFinishing());
    }

    @Test
    public void theEyeProtectionSwitchIsStoredAndTintsTheScreen() {
        AppRun.host();
        VTBRU3dActivity activity = AppRun.mainScreen().get();
        // The view with id translate is the tint layer, hidden until the switch is on.
        View tint = activity.findViewById(R.id.translate);
        assertEquals(View.GONE, tint.getVisibility());
        activity.findViewById(R.id.switch_eye).performClick();
        assertTrue(SharedPrefsUtil.getOpenEyeMode(activity));
        assertEquals(View.VISIBLE, tint.getVisibility());
        // Eye mode sets window brightness to 0.5, and turning it off restores
        // BRIGHTNESS_OVERRIDE_NONE so the system level applies again; the zero delta asks for
        // exact values.
        assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 0f);
        activity.findViewById(R.id.switch_eye).performClick();
        assertFalse(SharedPrefsUtil.getOpenEyeMode(activity));
        assertEquals(View.GONE, tint.getVisibility());
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
                activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    /**
     * Starts behind the licence check; pages reach the screen at its recognition listener.
     */
    @Test
    public void readingRecordsAreKeptUploadedAndListedWithTheirTotals() throws Exception {
        // The reporter keeps records in a static list, cleared first so records from other tests
        // stay out of the totals checked below.
        ReflectionHelpers.<List<?>>getStaticField(ReadingRecordReporter.class, "sRecords").clear();
        VTBRU3dActivity activity = AppRun.startedMainScreen().get();
        int uploads = StandInServer.records().size();
        // Book 101 is opened at page 1011 with a fast reply and its audio runs across a real 1.1 s
        // sleep; recognizing book 102 afterwards is followed by one upload whose body names book
        // 101 and open-1.
        activity.onRecognizeSuccess(AppRun.page(101, "小熊过河", 1011, 300));
        activity.onAudioStart(2, 1010);
        Thread.sleep(1100);
        activity.onAudioComplete(2, 1010);
        activity.onRecognizeSuccess(AppRun.page(102, "月亮船", 1021, 300));
        until(() -> StandInServer.records().size() == uploads + 1);
        String record = StandInServer.records().get(uploads);
        assertTrue(record, record.contains("\"bookId\":101") && record.contains("\"openId\":\"open-1\""));

        // The records screen opens its dialog under the fragment's simple class name, listing the
        // two books read above.
        ReadingRecordActivity records = Robolectric.buildActivity(ReadingRecordActivity.class).setup().get();
        ReadingRecordDialogFragment dialog = (ReadingRecordDialogFragment) shown(records,
                ReadingRecordDialogFragment.class.getSimpleName());
        TextView total = dialog.getDialog().findViewById(R.id.tv_total_read_book_info);
        assertEquals("总共阅读 2本书，时长  1分钟", total.getText().toString());
        assertEquals(2, ((ListView) dialog.getDialog().findViewById(R.id.lv_read_book_list)).getCount());
        // Showing one new fragment twice under the same tag must still leave its dialog showing
        // after the looper idles.
        ReadingRecordDialogFragment again = new ReadingRecordDialogFragment();
        again.show(records.getSupportFragmentManager(), "again");
        again.show(records.getSupportFragmentManager(), "again");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.getDialog().isShowing());
        // Back on the records dialog finishes the records screen.
        dialog.getDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(records.isFinishing());
    }
}
