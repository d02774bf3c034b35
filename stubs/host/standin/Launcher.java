/*
 * Stand-in for an Android device's launcher ("am start"): Robolectric hosts the app here. It creates
 * the real ApplicationEx, optionally installs a stored model JSON in the preferences (as a device's
 * data would hold it), starts the manifest's launcher activity or the named one with extras, brings
 * it to resumed, prints the screen's visible texts in order and writes a PNG screenshot.
 * With -Dstandin.camera.port=N a camera stand-in listens on 127.0.0.1:N for stored manual cameras.
 *
 * Arguments: [activity class] [key=value extras (true/false and integers are typed)]
 *            [--model file.json] [--png out.png]
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    public static void main(String[] args) throws Exception {
        // The runner loads this class again in Robolectric's sandbox: hand the arguments over.
        System.setProperty("standin.launcher.args", String.join("\n", args));
        RunNotifier notifier = new RunNotifier();
        final boolean[] failed = {false};
        notifier.addListener(new RunListener() {
            @Override
            public void testFailure(Failure failure) {
                failed[0] = true;
                failure.getException().printStackTrace();
            }
        });
        new RobolectricTestRunner(Launcher.class).run(notifier);
        System.exit(failed[0] ? 1 : 0);
    }

    @Test
    public void launch() throws Exception {
        String activityName = null, modelFile = null, png = "launcher.png";
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String[] _args = System.getProperty("standin.launcher.args", "").split("\n");
        for (int i = 0; i < _args.length; i++) {
            String arg = _args[i];
            if (arg.equals("--model")) modelFile = _args[++i];
            else if (arg.equals("--png")) png = _args[++i];
            else if (arg.contains("=")) putExtra(intent, arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            else if (!arg.isEmpty()) activityName = arg;
        }
        String port = System.getProperty("standin.camera.port");
        if (port != null) CameraStandIn.start("camera", Integer.parseInt(port), System.getProperty("standin.camera.user", "admin"), System.getProperty("standin.camera.password", ""));
        if (modelFile != null) {
            String json = new String(Files.readAllBytes(Paths.get(modelFile)), StandardCharsets.UTF_8);
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("Model", json).commit();
        }
        if (activityName == null) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
            activityName = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name;
        }
        Class<? extends Activity> activityClass = Class.forName(activityName).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, intent.setClassName(RuntimeEnvironment.getApplication(), activityName)).setup().get();
        // Let background replies (snapshots, cloud calls) come back to the main thread.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activityName + (activity.isFinishing() ? " (finishing)" : ""));
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png);
    }

    private static void putExtra(Intent intent, String key, String value) {
        if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
        else if (value.matches("-?\\d{1,9}")) intent.putExtra(key, Integer.parseInt(value));
        else intent.putExtra(key, value);
    }

    private static void printTexts(View view) {
        // only what is on the screen (not the pages a pager keeps beside it)
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
