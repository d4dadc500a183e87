/*
 * Runs the app once from its launcher activity against the stub backend and lets it settle for
 * three seconds of looper time. It then prints every visible text and saves a PNG of the window.
 */
package com.nortazo.wowvideoapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Not a test (no *Test name): the body of an app run driven by AppLauncher, from the manifest's launcher. */
@RunWith(HostTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h768dp-land")
public class AppSession {

    @Test
    public void run() throws Exception {
        // Calling backend() first starts the stub and points the backend setting at it before
        // anything launches.
        System.out.println("stub backend at " + AppHost.backend().getBaseUrl());
        Activity activity = AppHost.launch();
        AppHost.run(Duration.ofSeconds(3));
        System.out.println("shown: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        dump(root);
        // The decor view has been laid out by now, so its width and height can size the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The app.screenshot system property picks the output file.
        File out = new File(System.getProperty("app.screenshot", "target/app-session.png"));
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    /**
     * Walks the tree depth first, skipping a hidden view together with its whole subtree.
     */
    private static void dump(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i));
            }
        }
    }
}
