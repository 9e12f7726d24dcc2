// Stand-in for the OpenInstall SDK (install and wake-up attribution), which no registry serves and whose
// service can't be reached here: the channel and data come from the link that wakes the app.
package com.fm.openinstall;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fm.openinstall.listener.AppInstallAdapter;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;

public class OpenInstall {

    private static AppData sFirstWakeUp = null;

    public static void init(Context context) {
        sFirstWakeUp = null;
    }

    public static void getWakeUp(Intent intent, AppWakeUpAdapter adapter) {
        Uri link = intent == null ? null : intent.getData();
        if (link == null || adapter == null) {
            return;
        }
        AppData appData = new AppData(query(link, "channelCode"), query(link, "data"));
        if (sFirstWakeUp == null) {
            sFirstWakeUp = appData;
        }
        adapter.onWakeUp(appData);
    }

    public static void getInstall(AppInstallAdapter adapter) {
        adapter.onInstall(sFirstWakeUp != null ? sFirstWakeUp : new AppData("", ""));
    }

    private static String query(Uri link, String name) {
        String value = link.getQueryParameter(name);
        return value == null ? "" : value;
    }
}
