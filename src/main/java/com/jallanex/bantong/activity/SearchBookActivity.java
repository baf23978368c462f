package com.jallanex.bantong.activity;

import android.os.Bundle;

import com.jallanex.bantong.fragment.dialog.QRCodeDialogFragment;

/**
 * Shows how to find a book: the QR dialog in its book-search mode.
 */
public class SearchBookActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same dialog as the QR screen, shown under a tag naming its book-search use.
        showAsScreen(new QRCodeDialogFragment(), "BookSearchDialogFragment");
    }
}
