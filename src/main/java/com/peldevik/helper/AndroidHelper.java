/*
 * Keeps one process-wide hub that ties the host activity to two JSCallHandler instances: an
 * internal InternalHandler built on first use, and an optional extend handler supplied by the app.
 * The first setCurrentActivity call runs a one-time init that stores the application context,
 * creates the internal handler, starts OpenInstall wake-up handling and loads JSBridge. Each
 * lifecycle method forwards its event to the internal handler first and then, when one is set, to
 * the extend handler. It also keeps the Uri taken from the launch intent so scripts can read its
 * query later.
 */
package com.peldevik.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.fm.openinstall.OpenInstall;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;
import com.peldevik.helper.misc.AndroidTool;

public class AndroidHelper {

    /**
     * Replaced on each setCurrentActivity call; both handlers and JSBridge read it through
     * getCurrentActivity.
     */
    private Activity mCurActivity = null;
    private Context mAppContext = null;
    /**
     * Guards init so the handlers and OpenInstall are set up once per process, however many times
     * setCurrentActivity runs.
     */
    private boolean mInited = false;

    private InternalHandler mInternalHandler = null;
    private JSCallHandler mExtendHandler = null;

    private Uri mLaunchFromSchemeUri = null;

    /**
     * volatile so that the double-checked locking in getInstance does not publish a reference
     * before construction is visible to other threads.
     */
    private static volatile AndroidHelper sInstance = null;

    private AndroidHelper() {}

    public static AndroidHelper getInstance()
    {
        if (sInstance == null) {
            synchronized (AndroidHelper.class) {
                if (sInstance == null) {
                    sInstance = new AndroidHelper();
                }
            }
        }
        return sInstance;
    }

    private void init(Context context)
    {
        if (mInited) return;

        // The flag is set before any setup runs, so an exception further down still leaves init
        // marked done, and init is not retried.
        mInited = true;
        mAppContext = context.getApplicationContext();

        mInternalHandler = new InternalHandler();
        // The caller has already set mCurActivity, so the handler receives the activity that
        // triggered init.
        mInternalHandler.onInit(mCurActivity);

        // Must follow the mAppContext assignment, because initOpenInstall passes that context to
        // OpenInstall.init and also reads the current activity's intent.
        initOpenInstall();

        // JSBridge.init has an empty body; calling it forces JSBridge's static initialisation, so
        // its message Handler is created on this thread.
        JSBridge.init();
    }

    public void setCurrentActivity(Activity activity)
    {
        // Assigned before init so that init and the onInit calls see this activity rather than
        // null.
        mCurActivity = activity;
        if (!mInited) {
            init(activity);
        }

        // Runs on every call, including the first, so the internal handler tracks the latest
        // activity.
        mInternalHandler.setCurrentActivity(activity);
        if (mExtendHandler != null) {
            mExtendHandler.setCurrentActivity(activity);
        }
    }

    public Activity getCurrentActivity()
    {
        return mCurActivity;
    }

    public Context getAppContext()
    {
        return mAppContext;
    }

    public JSCallHandler getInternalHandler()
    {
        return mInternalHandler;
    }

    public void setExtendHandler(JSCallHandler callhandler)
    {
        // The argument must be non-null because it is dereferenced at once; onInit gets the
        // activity current now, which is null if setCurrentActivity has not yet run.
        mExtendHandler = callhandler;
        mExtendHandler.onInit(mCurActivity);
    }

    public JSCallHandler getExtendHandler()
    {
        return mExtendHandler;
    }

    public void setLaunchIntent(Intent intent)
    {
        // InternalHandler.GetLaunchFromSchemeQueryData reports an error while this stays null.
        mLaunchFromSchemeUri = AndroidTool.checkIsLaunchFromScheme(intent);
    }

    public Uri getLanchFromSchemeQueryData()
    {
        return mLaunchFromSchemeUri;
    }

    /**
     * Like every lifecycle forwarder below, this dereferences mInternalHandler without a check, so
     * setCurrentActivity must have run first.
     */
    public void onDestroy()
    {
        mInternalHandler.onDestroy();
        wakeUpAdapter = null;
        if (mExtendHandler != null) {
            mExtendHandler.onDestroy();
        }
    }

    public void onPause()
    {
        mInternalHandler.onPause();
        if (mExtendHandler != null) {
            mExtendHandler.onPause();
        }
    }

    public void onResume()
    {
        mInternalHandler.onResume();
        if (mExtendHandler != null) {
            mExtendHandler.onResume();
        }
    }

    public void onRestart()
    {
        mInternalHandler.onRestart();
        if (mExtendHandler != null) {
            mExtendHandler.onRestart();
        }
    }

    public void onStop()
    {
        mInternalHandler.onStop();
        if (mExtendHandler != null) {
            mExtendHandler.onStop();
        }
    }

    public void onNewIntent(Intent intent)
    {
        mInternalHandler.onNewIntent(intent);
        if (mExtendHandler != null) {
            mExtendHandler.onNewIntent(intent);
        }

        // After both handlers see the intent, OpenInstall checks it for wake-up data and reports
        // that data to wakeUpAdapter.
        OpenInstall.getWakeUp(intent, wakeUpAdapter);
    }

    public void onBackPressed()
    {
        mInternalHandler.onBackPressed();
        if (mExtendHandler != null) {
            mExtendHandler.onBackPressed();
        }
    }

    public void onStart()
    {
        mInternalHandler.onStart();
        if (mExtendHandler != null) {
            mExtendHandler.onStart();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        mInternalHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mExtendHandler != null) {
            mExtendHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        mInternalHandler.onActivityResult(requestCode, resultCode, data);
        if (mExtendHandler != null) {
            mExtendHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) 
    {
        mInternalHandler.onConfigurationChanged(newConfig);
        if (mExtendHandler != null) {
            mExtendHandler.onConfigurationChanged(newConfig);
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        mInternalHandler.onRestoreInstanceState(savedInstanceState);
        if (mExtendHandler != null) {
            mExtendHandler.onRestoreInstanceState(savedInstanceState);
        }
    }

    /** Invoked when the activity's state is saved in onSaveInstanceState. */
    public void onSaveInstanceState(Bundle outState)
    {
        mInternalHandler.onSaveInstanceState(outState);
        if (mExtendHandler != null) {
            mExtendHandler.onSaveInstanceState(outState);
        }
    }

    /* init OpenInstall
    * */
    private void initOpenInstall() {
        OpenInstall.init(mAppContext);
        // Checks the intent that started the current activity, so a cold-start wake-up is handled
        // here; later intents arrive through onNewIntent.
        OpenInstall.getWakeUp(mCurActivity.getIntent(), wakeUpAdapter);
    }

    /**
     * Initialised when the singleton is constructed, before init runs, so initOpenInstall already
     * sees a non-null adapter even though this field is declared later.
     */
    AppWakeUpAdapter wakeUpAdapter = new AppWakeUpAdapter() {
        @Override
        public void onWakeUp(AppData appData) {
            // log the channel and bound data of the wake-up
            Log.d("AppActivity",  appData.getChannel() + "  " + appData.getData());
        }
    };



}
