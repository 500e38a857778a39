/*
 * Application entry point: it records whether the build is debuggable in AppUtils.debugEnabled,
 * then initializes Firebase for the process.
 */
package com.lorverex.momocart.application;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.google.firebase.FirebaseApp;
import app.util.AppUtils;

public class Momocart extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.debugEnabled = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        FirebaseApp.initializeApp(this);
    }
}
