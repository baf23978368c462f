/*
 * Shows a dialog listing the user's reading records under a total line. onCreateDialog inflates
 * the layout, keeps the list and total views, and passes a Handler to ReadingRecordReporter. When
 * a message arrives, the handler parses msg.obj as a JSON summary into ReadingRecordInfoItem
 * objects and calls refresh. refresh formats the total and installs an adapter that loads each
 * cover with Picasso. refresh writes to the views found in onCreateDialog, so it must not run
 * before the dialog is created.
 */
package com.jallanex.bantong.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jallanex.bantong.R;
import com.jallanex.bantong.utils.ReadingRecordInfoItem;
import com.jallanex.bantong.utils.ReadingRecordReporter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReadingRecordDialogFragment extends DialogFragment {
    private ListView bookList;
    private TextView totalInfo;

    /**
     * Created in onCreateDialog and bound to the looper of the thread running it; the summary
     * request reports back through it.
     */
    Handler handler;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A transparent window background lets only the layout's own background show.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Ignores repeat calls while the fragment is already attached, so it is never added twice.
        // Pending commits run first, so a show that is not committed yet counts as added.
        manager.executePendingTransactions();
        if (isAdded()) return;
        super.show(manager, tag);
    }

    /**
     * time is in minutes, and bookcount is shown as given.
     */
    public void refresh(final ArrayList<ReadingRecordInfoItem> infoList, int bookcount, int time) {
        String time_str;
        // Under an hour, only minutes are shown; 135 minutes becomes 2 hours and 15 minutes.
        if (time / 60 < 1) {
            time_str = "总共阅读 " + bookcount + "本书，时长  " + time + "分钟";
        } else {
            time_str = "总共阅读 " + bookcount + "本书，时长  " + time / 60 + "小时" + (time - (time / 60) * 60) + "分钟";
        }
        totalInfo.setText(time_str);
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup container) {
                // The list reuses rows and only inflates a new one when none is passed in. Every
                // field is rewritten below, so a reused row keeps no stale data.
                if (convertView == null) {
                    convertView = View.inflate(getContext(), R.layout.layout_book_info_read, null);
                }
                ImageView ivCoverImage = convertView.findViewById(R.id.iv_reading_book_cover_image);
                TextView tvBookName = convertView.findViewById(R.id.tv_reading_bookName);
                TextView tvStartTime = convertView.findViewById(R.id.tv_reading_start_time);
                TextView tvReadingDuration = convertView.findViewById(R.id.tv_reading_duration);

                //根据position设置相关的控件数据（如TextView调用setText设置标题等）
                tvBookName.setText("《" + infoList.get(position).getBookName() + "》");

                tvStartTime.setText(infoList.get(position).getRead_time());
                tvReadingDuration.setText("阅读时长 " + infoList.get(position).getDuration() + " 分钟");

                String thumbnail_cover = infoList.get(position).getThumbnailCoverImage();
                // Derives the larger cover URL from the thumbnail URL: a path like
                // /thumbnail/abc_300x300.jpg becomes /basebook/27/abc.jpg.
                String oss_cover = thumbnail_cover.replace("/thumbnail/", "/basebook/27/").replace("_300x300", "");

                // 先加载大图，失败时退回缩略图
                Picasso
                        .get()
                        .load(oss_cover)
                        .placeholder(R.drawable.aboutcompany_icon)
                        .error(R.drawable.aboutcompany_icon)
                        .into(ivCoverImage, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError(Exception e) {
                                // Falls back to the unchanged thumbnail URL, with the same
                                // placeholder and error image.
                                Picasso
                                        .get()
                                        .load(thumbnail_cover)
                                        .placeholder(R.drawable.aboutcompany_icon)
                                        .error(R.drawable.aboutcompany_icon)
                                        .into(ivCoverImage);
                            }
                        });

                return convertView;
            }

            // Returns the book name rather than the whole record.
            @Override
            public Object getItem(int position) {
                //返回与此条目相关的数据
                return infoList.get(position).getBookName();
            }

            @Override
            public int getCount() {
                //返回数据的条数

                return infoList.size();
            }

            @Override
            public long getItemId(int position) {
                // The position doubles as the id, so ids follow list order and do not identify a
                // book across refreshes.
                return position;
            }
        };
        // Each refresh installs a new adapter over the given list, replacing any earlier one.
        bookList.setAdapter(adapter);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.activity_reading_record, null);

        // These views must be set before the handler processes a message, because refresh writes
        // to them.
        bookList = view.findViewById(R.id.lv_read_book_list);
        totalInfo = view.findViewById(R.id.tv_total_read_book_info);


        // 解析阅读记录汇总并刷新列表
        handler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                try {
                    // msg.obj must be the summary JSON string. Any cast, parse or missing-key
                    // error falls into the catch below, and the list is left as it was.
                    String readingRecordSummary = (String) msg.obj;
                    ArrayList<ReadingRecordInfoItem> mReadingRecordInfoItems = new ArrayList<ReadingRecordInfoItem>();

                    int mReadingRecordSummaryTotalTime = 0;

                    JSONObject mReadingRecordSummary = new JSONObject(readingRecordSummary);
                    // Read from the JSON but replaced below by the number of distinct book ids.
                    int bookcount = mReadingRecordSummary.getInt("bookcount");
                    JSONArray mReadingRecordInfoItemsJSONArray = mReadingRecordSummary.getJSONArray("bookinfos");
                    HashMap<Integer, Integer> bookIdMap = new HashMap();
                    for (int i = 0; i < mReadingRecordInfoItemsJSONArray.length(); i++) {
                        JSONObject mReadingRecordItemJSONObject = mReadingRecordInfoItemsJSONArray.getJSONObject(i);
                        ReadingRecordInfoItem mReadingInfoItem = new ReadingRecordInfoItem();
                        mReadingInfoItem.setBookId(mReadingRecordItemJSONObject.getInt("bookId"));
                        mReadingInfoItem.setBookName(mReadingRecordItemJSONObject.getString("bookName"));
                        int duration = mReadingRecordItemJSONObject.getInt("duration");
                        // duration is in milliseconds and rounds up to whole minutes: 90000 ms
                        // gives 2, 1 ms gives 1, and 0 gives 0.
                        int minutes = (int) Math.ceil(duration / 60000.0);
                        mReadingInfoItem.setDuration(minutes);
                        mReadingInfoItem.setRead_time(mReadingRecordItemJSONObject.getString("read_time"));
                        mReadingInfoItem.setThumbnailCoverImage(mReadingRecordItemJSONObject.getString("thumbnailCoverImage"));

                        mReadingRecordInfoItems.add(mReadingInfoItem);

                        // The total adds the rounded minutes, so it can exceed the summed raw
                        // durations rounded once.
                        mReadingRecordSummaryTotalTime += minutes;
                        // Only the key set matters. The stored value counts extra occurrences
                        // starting from 0, but only the map's size is read.
                        if (bookIdMap.containsKey(mReadingInfoItem.getBookId())) {
                            bookIdMap.put(mReadingInfoItem.getBookId(), bookIdMap.get(mReadingInfoItem.getBookId()) + 1);
                        } else {
                            bookIdMap.put(mReadingInfoItem.getBookId(), 0);
                        }
                    }

                    // Repeat records of the same book count once, so three records for two books
                    // give 2.
                    bookcount = bookIdMap.size();

                    refresh(mReadingRecordInfoItems, bookcount, mReadingRecordSummaryTotalTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Passes the handler to the summary request; the list fills whenever the handler processes
        // the reply.
        ReadingRecordReporter.getReadingRecordSummary(handler);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        dialog.setCanceledOnTouchOutside(false);
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Uses the full shorter screen side, so a 1080x1920 screen gives a 1080 px wide
            // dialog.
            int width = dm.widthPixels > dm.heightPixels ? dm.heightPixels : dm.widthPixels;
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = width;
            params.dimAmount = 0.7f;
            dialog.getWindow().setAttributes(params);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the dialog whenever the host pauses.
        dismiss();
    }
}
