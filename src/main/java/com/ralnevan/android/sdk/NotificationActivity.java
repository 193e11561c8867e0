package com.ralnevan.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * This is an Ralnevan SDK inside component!
 * 
 * Notification activity is used to develop custom activities which will handle a notification. This needs to be
 * extended by activities that are going to handle notifications.
 * 
 */
public class NotificationActivity
        extends Activity {
    private boolean firstResume = true;
    private Context context;
    private String notificationId;
    private String cpId;

    /**
     * Decodes the data from an uri. This is used to get the actual data associated with a notification action inside an
     * intent.
     * 
     * @param uri The uri that contained the encoded data associated to an intent coming from a notification action.
     * @return The decoded path of the uri without its leading slash, or <code>null</code>.
     */
    public String decodeUriData(Uri uri) {
        if (uri != null) {
            String path = uri.getPath();
            if (path != null) {
                if (path.startsWith("/")) {
                    path = path.substring(1);
                }
                path = Uri.decode(path);

            }
            return path;
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();

        this.context = this;
        this.notificationId = intent.getStringExtra("NOTIFICATION_ID");
        this.cpId = intent.getStringExtra("NOTIFICATION_CP_ID");

        // ensure we've got a valid account identifier to link the request to a particular account
        if ((cpId == null) || ("".equals(cpId.trim()))) {
            cpId = (new PersistentLocationManager(context, false)).getApiKey();
        }
    }

    @Override
    protected void onPause() {
        if (this.isFinishing()) {
            // it's a close
            PersistentLocationManager.sendRequestWithKeys(context,
                                                          // notification id
                                                          notificationId,
                                                          // cpy id
                                                          cpId,
                                                          // action
                                                          "close",
                                                          // activity class
                                                          this.getClass().getName(),
                                                          // timestamp in milliseconds from Unix epoch
                                                          System.currentTimeMillis());

        } else {
            // if it was not the first resume and it is now passing to background we report a background action.
            if (firstResume == false) {
                // it was put to background
                PersistentLocationManager.sendRequestWithKeys(context,
                                                              // notification id
                                                              notificationId,
                                                              // cpy id
                                                              cpId,
                                                              // action
                                                              "background",
                                                              // activity class
                                                              this.getClass().getName(),
                                                              // timestamp in milliseconds from Unix epoch
                                                              System.currentTimeMillis());
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (firstResume) {
            // if is the first time it's displayed on the screen we report an open action.
            PersistentLocationManager.sendRequestWithKeys(context,
                                                          // notification id
                                                          notificationId,
                                                          // cpy id
                                                          cpId,
                                                          // action
                                                          "open",
                                                          // activity class
                                                          this.getClass().getName(),
                                                          // timestamp in milliseconds from Unix epoch
                                                          System.currentTimeMillis());
            firstResume = false;

        } else {
            PersistentLocationManager.sendRequestWithKeys(context,
                                                          // notification id
                                                          notificationId,
                                                          // cpy id
                                                          cpId,
                                                          // action
                                                          "foreground",
                                                          // activity class
                                                          this.getClass().getName(),
                                                          // timestamp in milliseconds from Unix epoch
                                                          System.currentTimeMillis());
        }

    }
}
