/*
 * Base class for the objects that the JavaScript bridge calls into. It holds the Context they work
 * with and gives each Activity callback an empty default, so a subclass overrides only the
 * callbacks it needs. GameHandler in the test shows the shape: public methods that take a params
 * string and either return JSON or take a handle id for an async reply.
 */
package com.peldevik.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/** Base of the handlers whose public methods the game's JavaScript calls through JSBridge. */
public abstract class JSCallHandler {

    /**
     * Null until onInit or setCurrentActivity runs, and both store the activity itself.
     */
    protected Context mContext = null;

    public void onInit(Activity activity)
    {
        mContext = activity;
    }

    /**
     * Replaces the context when a newer activity takes over, so subclasses should read mContext at
     * each call rather than keep an earlier copy.
     */
    public void setCurrentActivity(Activity activity)
    {
        mContext = activity;
    }

    public void onStart()
    {
    }

    public void onRestart()
    {
    }

    public void onResume()
    {
    }

    public void onPause()
    {
    }

    public void onStop()
    {
    }

    public void onDestroy()
    {
    }

    public void onNewIntent(Intent intent)
    {
    }

    public void onBackPressed()
    {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
    }

    public void onSaveInstanceState(Bundle outState)
    {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
    }
}
