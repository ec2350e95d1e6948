package com.vallaria.wx.activity;

import android.app.Activity;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.view.Display;

import com.vallaria.wx.App;

import utils.NativePlugin;

/**
 * The launcher: the app's Context for the plugins, the second screen when one is attached, and the
 * H5 page given as the intent extra "url".
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.mainActivity = this;
        DisplayManager displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        Display[] displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (displays.length > 0) {
            new CustomPresentation(this, displays[0]).show();
        }
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            new NativePlugin().goH5(url);
        }
    }
}
