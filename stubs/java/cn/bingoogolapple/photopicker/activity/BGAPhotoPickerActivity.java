/*
 * Stand-in for the BGAPhotoPicker-Android library (cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity),
 * written for this project because no Maven registry serves it. It lists the device's pictures
 * (jpg/jpeg/png/webp/bmp files under the public Pictures and DCIM folders, newest first) in a
 * ListView built in code, one file name per row; tapping a row returns RESULT_OK with that path,
 * Back returns RESULT_CANCELED. It has only the members the app calls.
 */
package cn.bingoogolapple.photopicker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BGAPhotoPickerActivity extends Activity {

    private static final String EXTRA_CAMERA_FILE_DIR = "EXTRA_CAMERA_FILE_DIR";
    private static final String EXTRA_MAX_CHOOSE_COUNT = "EXTRA_MAX_CHOOSE_COUNT";
    private static final String EXTRA_SELECTED_PHOTOS = "EXTRA_SELECTED_PHOTOS";
    private static final String EXTRA_PAUSE_ON_SCROLL = "EXTRA_PAUSE_ON_SCROLL";

    /**
     * Every option is put in the intent but this stub's activity never reads one: it always lists
     * file names and returns a single path on the first tap, unlike the library's picker, which
     * lets the user pick up to maxChooseCount photos, marks selectedPhotos and can take a picture
     * into cameraFileDir.
     */
    public static class IntentBuilder {
        private final Intent intent;

        public IntentBuilder(Context context) {
            intent = new Intent(context, BGAPhotoPickerActivity.class);
        }

        public IntentBuilder cameraFileDir(File cameraFileDir) {
            intent.putExtra(EXTRA_CAMERA_FILE_DIR, cameraFileDir);
            return this;
        }

        public IntentBuilder maxChooseCount(int maxChooseCount) {
            intent.putExtra(EXTRA_MAX_CHOOSE_COUNT, maxChooseCount);
            return this;
        }

        public IntentBuilder selectedPhotos(ArrayList<String> selectedPhotos) {
            intent.putStringArrayListExtra(EXTRA_SELECTED_PHOTOS, selectedPhotos);
            return this;
        }

        public IntentBuilder pauseOnScroll(boolean pauseOnScroll) {
            intent.putExtra(EXTRA_PAUSE_ON_SCROLL, pauseOnScroll);
            return this;
        }

        public Intent build() {
            return intent;
        }
    }

    /** The paths chosen in this activity's result (empty when there are none). */
    public static ArrayList<String> getSelectedPhotos(Intent data) {
        ArrayList<String> photos = data == null ? null : data.getStringArrayListExtra(EXTRA_SELECTED_PHOTOS);
        return photos != null ? photos : new ArrayList<String>();
    }

    private final List<File> pictures = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), pictures);
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), pictures);
        Collections.sort(pictures, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));

        ListView listView = new ListView(this);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return pictures.size();
            }

            @Override
            public Object getItem(int position) {
                return pictures.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
                int padding = (int) (16 * getResources().getDisplayMetrics().density);
                row.setPadding(padding, padding, padding, padding);
                row.setText(pictures.get(position).getName());
                return row;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<String> chosen = new ArrayList<>();
                chosen.add(pictures.get(position).getAbsolutePath());
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_SELECTED_PHOTOS, chosen));
                finish();
            }
        });
        setContentView(listView);
    }

    private static void collect(File dir, List<File> out) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                collect(file, out);
            } else if (isPicture(file.getName())) {
                out.add(file);
            }
        }
    }

    private static boolean isPicture(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                || lower.endsWith(".webp") || lower.endsWith(".bmp");
    }
}
