// Stand-in for the device's launcher (Robolectric is the device): starts the server replacement,
// then the app from its launcher intent, prints what the opening screen shows and writes target/start.png.
package host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import server.CirculationServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    /**
     * The device keeps the app's data of an earlier visit: -Dlibrary, -Dbranch, -Dpatron and -Dpin
     * (empty: a first start).
     */
    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        int settings = app.getResources().getIdentifier("server_settings", "raw", app.getPackageName());
        CirculationServer server;
        try (InputStream in = app.getResources().openRawResource(settings))
        {
            server = CirculationServer.forAppSettings(in);
        }
        server.start();
        String[] keys = { "libraryCode", "branchCode", "patronCode", "patronPin" };
        String[] values = { System.getProperty("library", "RIVERSIDE"), System.getProperty("branch", "MAIN"),
                System.getProperty("patron", "21000100"), System.getProperty("pin", "1234") };
        for (int i = 0; i < keys.length; i++)
        {
            if (!values[i].isEmpty()) PreferenceManager.getDefaultSharedPreferences(app).edit().putString(keys[i], values[i]).commit();
        }

        // and the permissions the user allowed then.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The display: a frame every 20 ms for 6 s, which also runs the screen's animations.
        for (int i = 0; i < 300; i++)
        {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            ReflectionHelpers.setField(ReflectionHelpers.getField(screen, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            screen.draw(new Canvas(bitmap));
            Thread.sleep(10);
        }
        print(screen);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
        server.stop();
    }

    private static void print(View view)
    {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
