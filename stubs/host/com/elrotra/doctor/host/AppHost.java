/*
 * Stand-in for the device that starts the app (there is none here; Robolectric hosts the app).
 * Starts the stand-in servers on loopback at the addresses the settings name, has Robolectric
 * create MainApplication and the manifest's MAIN/LAUNCHER activity, prints the texts the screen
 * shows and draws the screen into target/launcher.png. Run it with
 *   mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.elrotra.doctor.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.chinatelecom.account.standin.GatewayStandIn;

import com.elrotra.doctor.stubs.ApmServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    public static final File SCREEN = new File("target/launcher.png");

    private static AskDocChatServer chat;
    private static GatewayStandIn gateway;

    @BeforeClass
    public static void startServers() throws IOException {
        ApmServer.start();
        chat = AskDocChatServer.fromSettings();
        chat.start();
        gateway = new GatewayStandIn(URI.create(System.getProperty("ctauth.gateway")).getPort(), "18900001234");
    }

    @AfterClass
    public static void stopServers() {
        chat.stop();
        gateway.stop();
        ApmServer.stop();
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("[screen] " + launcher.getSimpleName());
        View decor = activity.getWindow().getDecorView();
        print(decor);
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[screen] dialog");
            View window = dialog.getWindow().getDecorView();
            print(window);
            // dimmed behind, the dialog in the middle (its window's gravity)
            canvas.drawColor(Color.argb((int) (255 * dialog.getWindow().getAttributes().dimAmount), 0, 0, 0));
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(SCREEN)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[screen] picture " + SCREEN.getAbsolutePath());
    }

    /** The texts of the shown views, one a line. */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
