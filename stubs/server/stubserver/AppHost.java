/*
 * The README's start: runs the app here the way the device starts it, with Robolectric as its host
 * and the shop server stand-in (StubServer) behind the app's https addresses. The launcher,
 * LoginActivity, is created and resumed, its main looper runs until the live app config fetch and
 * the update check have answered, then the screen's visible texts are printed and a PNG of it is
 * written to target/app-host/login.png. Not a test: its name matches none of surefire's test
 * patterns, so only `mvn -q test -Dtest=AppHost` runs it.
 */
package stubserver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import kr.co.velveza.broadcast.LoginActivity;
import kr.co.velveza.broadcast.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void start() throws Exception {
        StubServer.start();
        try {
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // The config fetch has answered once the app stored the config; the update check once
            // its callback took the loading overlay away.
            SharedPreferences config = activity.getSharedPreferences("story09_live_app_config", Context.MODE_PRIVATE);
            View loading = activity.findViewById(R.id.loginLoadingOverlay);
            long until = System.currentTimeMillis() + 30_000;
            while ((!config.contains("json") || loading.getVisibility() == View.VISIBLE)
                && System.currentTimeMillis() < until) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + activity.getClass().getSimpleName() + (config.contains("json")
                ? "" : " (the live app config fetch did not answer)"));
            printTexts(root);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) System.out.println("opened: " + next.getComponent().getClassName());
            Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            File png = new File("target/app-host/login.png");
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
        } finally {
            StubServer.stop();
        }
    }

    /** Each shown TextView's text, or its hint while empty. */
    private static void printTexts(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence text = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (text != null && text.length() > 0) {
                String id = "";
                try {
                    if (v.getId() != View.NO_ID) id = v.getResources().getResourceEntryName(v.getId()) + ": ";
                } catch (RuntimeException e) {
                    // a generated id has no name
                }
                System.out.println("  " + id + (t.getText().length() > 0 ? text : "[" + text + "]"));
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }
}
