package com.jallanex.bantong.activity;

/**
 * The feedback screen.
 */
public class FeedBackActivity extends BaseActivity {
}
