/*
 * Hands the launch intent and every callback this activity overrides to the AndroidHelper
 * singleton, so that the code behind the helper follows the activity's whole lifecycle. Each
 * override runs the superclass version first and only then passes on the same arguments. The
 * helper therefore always acts after the engine's activity has handled the event.
 */
package com.peldevik.helper;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/** The game's activity: it hands its launch intent and each of its callbacks to AndroidHelper. */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The intent that started the activity is stored before the helper is given the activity
        // itself. Later intents arrive through onNewIntent below, because getIntent keeps
        // returning this first intent unless setIntent is called.
        AndroidHelper.getInstance().setLaunchIntent(getIntent());
        AndroidHelper.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        AndroidHelper.getInstance().onStart();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        AndroidHelper.getInstance().onRestart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AndroidHelper.getInstance().onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AndroidHelper.getInstance().onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        AndroidHelper.getInstance().onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        AndroidHelper.getInstance().onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        AndroidHelper.getInstance().onNewIntent(intent);
    }

    @Override
    public void onBackPressed()
    {
        // The superclass may already have begun finishing the activity by the time the helper is
        // told.
        super.onBackPressed();
        AndroidHelper.getInstance().onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are passed on whatever their request code, so the receiver must tell its own
        // codes apart.
        AndroidHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        AndroidHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        AndroidHelper.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // This runs after super has written the view state into outState, so the helper can add
        // its own entries to the same Bundle.
        AndroidHelper.getInstance().onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        AndroidHelper.getInstance().onRestoreInstanceState(savedInstanceState);
    }
}
