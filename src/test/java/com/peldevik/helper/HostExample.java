/*
 * Starts AppActivity under Robolectric and replays a file of bridge calls against it. Each
 * synchronous reply is printed. System properties set the battery level, an optional launch link
 * and the path of the calls file. The battery state is broadcast as sticky before the activity
 * starts, so it is in place when it is asked for. Asynchronous replies show up in the log, which
 * is sent to standard output.
 */
package com.peldevik.helper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part of a run: starts AppActivity as Android does, then plays the game's calls from a file,
 * a line each: "METHOD PARAMS" goes to JSBridge.call, "METHOD PARAMS HANDLE_ID" to JSBridge.asyncCall.
 * mvn -q test -Dtest=HostExample -Dcalls=FILE -Dlink=URI -Dbattery=LEVEL
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample
{
    @Test
    public void run() throws Exception
    {
        // Sends every log line to standard output, because async replies are written to the log
        // rather than returned.
        ShadowLog.stream = System.out;
        // The scale is 100, so the battery property, which defaults to 100, reads directly as a
        // percent.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(System.getProperty("battery", "100")))
                .putExtra(BatteryManager.EXTRA_SCALE, 100));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppActivity.class);
        String link = System.getProperty("link", "");
        if (!link.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        }
        Robolectric.buildActivity(AppActivity.class, intent).setup();

        // The method is the first word. The lazy middle group takes the rest unless the line ends
        // in whitespace and digits, which become the handle. For example, "Echo {"n":2} 5" gives
        // Echo, {"n":2} and 5, while "GetChannelID {}" leaves group 3 null.
        Pattern line = Pattern.compile("(\\S+)\\s+(.*?)(?:\\s+(\\d+))?");
        for (String text : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            Matcher call = line.matcher(text.trim());
            // Blank lines and a method name with no params do not match and are skipped.
            if (!call.matches()) {
                continue;
            }
            if (call.group(3) == null) {
                System.out.println(call.group(1) + " -> " + JSBridge.call(call.group(1), call.group(2)));
            } else {
                JSBridge.asyncCall(call.group(1), call.group(2), Integer.parseInt(call.group(3)));
                // Runs the posted reply so that it is logged before the next line is played.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}
