/*
 * Routes script calls by method name through reflection, trying the internal handler first and the
 * extend handler second. call handles String-in, String-out methods and returns their result
 * directly. asyncCall packs the name, params and handleId into a Message, so invoke runs later on
 * the Handler's thread. Async failures go back to the script through doCallback, which evaluates
 * JavaScript on the Cocos2d-x GL thread.
 */
package com.peldevik.helper;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

import java.lang.reflect.Method;

public class JSBridge {

    private final static String TAG = "JSBridge";
    private static final int JAVASCRIPT_CALL  = 1;
    private static final String ERR_CALL_FAILED = "{\"error\": 1}";

    /**
     * Created during static initialisation with no Looper argument, so it binds to the Looper of
     * the thread that first loads this class, which AndroidHelper.init triggers through
     * JSBridge.init.
     */
    private static Handler sMessageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case JAVASCRIPT_CALL:
                    Bundle args = msg.getData();
                    String methodName = args.getString("methodName");
                    invoke(methodName, args.getString("params"), args.getInt("handleId"));
                    ((Cocos2dxActivity)AndroidHelper.getInstance().getCurrentActivity()).onAsyncCall(methodName);
                    break;
            }
        }
    };

    private static void invoke(String methodName, String params, int handleId)
    {
        JSCallHandler callHandler = AndroidHelper.getInstance().getInternalHandler();
        // Any exception falls through to the extend handler, whether the method is missing or it
        // threw, so a failing internal method is tried again there by name.
        try {
            Method method = callHandler.getClass().getMethod(methodName, String.class, int.class);
            method.invoke(callHandler, params, handleId);
            return;
        }catch (Exception e) {

        }

        callHandler = AndroidHelper.getInstance().getExtendHandler();
        if (callHandler == null) {
            Log.e(TAG, "not found handler for method1: [" + methodName + "]");
            // Sends {"error": 1} to the script callback with releaseListener set to true.
            doCallback(handleId, ERR_CALL_FAILED, true);
            return;
        }

        try {
            Method method = callHandler.getClass().getMethod(methodName, String.class, int.class);
            method.invoke(callHandler, params, handleId);
        }catch (Exception e) {
            Log.e(TAG, "not found handler for method2: [" + methodName + "]");
            doCallback(handleId, ERR_CALL_FAILED, true);
        }
    }

    public static String call(String methodName, String params)
    {
        JSCallHandler callHandler = AndroidHelper.getInstance().getInternalHandler();
        Method method = null;
        try {
            // Needs a public (String) method; a return value that is not a String makes the cast
            // throw, which also falls through.
            method = callHandler.getClass().getMethod(methodName, String.class);
            return (String) method.invoke(callHandler, params);
        }catch (Exception e) {

        }

        callHandler = AndroidHelper.getInstance().getExtendHandler();
        if (callHandler == null) {
            Log.e(TAG, "not found handler for method: [" + methodName + "]");
            return ERR_CALL_FAILED;
        }
        try {
            method = callHandler.getClass().getMethod(methodName, String.class);
            return (String) method.invoke(callHandler, params);
        }catch (Exception e) {
            Log.e(TAG, "not found handler for method: [" + methodName + "]");
            return ERR_CALL_FAILED;
        }
    }

    public static void asyncCall(String methodName, String params, int handleId)
    {
        Message message = new Message();
        message.what = JAVASCRIPT_CALL;

        Bundle args = new Bundle();
        args.putString("methodName", methodName);
        args.putString("params", params);
        args.putInt("handleId", handleId);

        message.setData(args);

        // asyncCall returns before the target method runs.
        sMessageHandler.sendMessage(message);
    }

    public static void doCallback(final int handleId, final String params, final boolean releaseListener)
    {
        ((Cocos2dxActivity)AndroidHelper.getInstance().getCurrentActivity()).runOnGLThread(new Runnable() {

            @Override
            public void run()
            {
                // params is inserted as a JavaScript expression: handleId 7 with ERR_CALL_FAILED
                // and true evaluates var result = {"error": 1};AF.JSBridge.doCallback(7,
                // result,true);
                Cocos2dxJavascriptJavaBridge.evalString("var result = " + params + ";AF.JSBridge.doCallback(" + handleId + ", result," + (releaseListener ? "true" : "false") + ");");
            }
        });
    }

    public static void init()
    {
    }


}
