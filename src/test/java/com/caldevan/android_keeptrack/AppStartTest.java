/*
 * Starts the app under Robolectric in a phone-sized configuration. It checks that the boot
 * broadcast asks to start TrackingService and runs that service's creation, then launches the
 * manifest's launcher activity and checks that it is LoginActivity with its sign-in views shown.
 * The rendered window is then written out as a PNG.
 */
package com.caldevan.android_keeptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.caldevan.android_keeptrack.services.TrackingService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone would (README's start command): the server stand-in running, the
 * boot broadcast starting TrackingService, the launcher activity from the manifest on screen,
 * saved as target/screenshots/start.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void startsLauncherActivityWithServiceAndServer() throws Exception {
        Application app = TestSupport.phone();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the boot broadcast to its receivers before the
        // started-service queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The start request is only recorded, so the service is built and created by hand below.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.class.getName(), service.getComponent().getClassName());
        // create() runs onCreate, so the service's receivers and first tracking check exist before
        // the activity starts; startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(TrackingService.class, service).create().startCommand(0, 1);

        // The launcher class comes from the manifest rather than being named, so the check below
        // tests what the manifest declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // visible() attaches the activity to a window, so its views are laid out and have sizes
        // for isShown and drawing.
        try (ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(launcher, launch).setup().visible()) {
            // Work posted during setup runs before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            Activity activity = controller.get();
            assertEquals(LoginActivity.class, activity.getClass());
            for (int id : new int[] {R.id.username, R.id.password, R.id.button1, R.id.action_sign_up}) {
                assertTrue(activity.findViewById(id).isShown());
            }

            View root = activity.getWindow().getDecorView();
            // In NATIVE graphics mode the draw produces real pixels, and the decor view has a size
            // because the activity was made visible.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The screenshot.dir system property overrides the output folder; mkdirs also creates
            // missing parents.
            File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
            dir.mkdirs();
            File png = new File(dir, "start.png");
            try (OutputStream out = new FileOutputStream(png)) {
                // compress returns false when the PNG could not be written, which fails the test.
                assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
            }
            System.out.println("screen of " + launcher.getSimpleName() + " saved as " + png.getAbsolutePath());
        }
    }
}
