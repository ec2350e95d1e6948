package com.vallaria.wx.activity;

import android.app.Activity;

/**
 * The page NativePlugin.goDemo opens.
 */
public class DemoActivity extends Activity {
}
