/*
 * Builds MainActivity, grants the overlay permission, and then starts each service waiting in the
 * application's started-service queue. The loop turns each intent back into its Service class and
 * builds that service with the same intent. It reads the queue until it returns null, so services
 * started during the loop are also started. It then prints the text of the main status views and
 * saves a PNG of the whole window.
 */
package com.belmerel.module.daouvp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would (not a test; run it by name: mvn test -Dtest=StartExample). Plays
 * Android's part only: the activity's lifecycle, the user granting the overlay permission, and the
 * services the activity asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Granted after the activity has started, as when a user comes back from the permission
        // screen.
        ShadowSettings.setCanDrawOverlays(true);
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> service = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(service, started).create().startCommand(0, 1);
        }
        // Lets work posted by the started services update the views before their text is printed.
        shadowOf(Looper.getMainLooper()).idle();

        for (int id : new int[] {R.id.tvStartvp, R.id.tvNetStatus, R.id.tvIntegrity, R.id.tvIniFile, R.id.tvSecurity,
                R.id.tv_sw_ver, R.id.tv_hw_ver, R.id.tv_ver_app, R.id.tv_vpstatus})
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + ((TextView) activity.findViewById(id)).getText());

        View root = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view. draw() paints the whole view tree into the bitmap,
        // and PNG output is lossless, so the quality value 100 has no effect.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
