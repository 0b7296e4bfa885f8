/*
 * Stand-in for TeamViewer's UIConnector (com.teamviewer.teamviewerlib.gui), which can't be had here:
 * showToast shows the text as a short Android Toast on the main looper, with the application as
 * its context.
 */
package com.teamviewer.teamviewerlib.gui;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class UIConnector {

    public static void showToast(final String text) {
        final Application application = ActivityThread.currentApplication();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(application, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
