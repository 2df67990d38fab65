/*
 * Starts the local account server and sets slib.api.url to its base URL. It then builds the main
 * screen and renders the window into a PNG file. The finally block stops the server and clears the
 * property even when building or writing fails.
 */
package com.velsadex.qdiary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.AccountServer;

/**
 * The start (see README): the replacement server on loopback, then the main screen, saved as
 * target/start/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AccountServer server = new AccountServer();
        server.start();
        System.setProperty("slib.api.url", server.getBaseUrl());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the laid-out size of the decor view. Native graphics mode makes
            // draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File("target/start/main.png");
            out.getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(out)) {
                // PNG is lossless, so the quality value 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
        } finally {
            server.stop();
            System.clearProperty("slib.api.url");
        }
    }
}
