package com.dalvaren.smart;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: a Cordova activity that loads the plugins from res/xml/config.xml and the
 * launch page.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl is read from config.xml inside super.onCreate, so that call must come first.
        loadUrl(launchUrl);
    }
}
