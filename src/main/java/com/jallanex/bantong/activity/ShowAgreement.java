package com.jallanex.bantong.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.jallanex.bantong.R;

/**
 * Shows the user agreement, or the privacy policy when the "type" extra is "privacy".
 */
public class ShowAgreement extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        // A missing, null or other type shows the user agreement. Calling equals on the literal
        // lets a null extra through.
        boolean privacy = "privacy".equals(getIntent().getStringExtra("type"));
        ((TextView) findViewById(R.id.tv_agreement)).setText(privacy ? R.string.privacy_text : R.string.agreement_text);
    }
}
