/*
 * Base class for the app's Robolectric tests. Before each test it starts the circulation server
 * replacement, grants the permissions the screens ask for, clears the static location state and
 * resets the CirculationManager singleton. After the test it stops the server. Subclasses share
 * the server, app and account fields and these helpers: waitFor to run the main looper until a
 * condition holds, signIn to log in through the manager's own callbacks, and small readers for
 * dialogs, started intents and texts.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ca.caltedor.meescan.c84068422.R;
import server.CirculationServer;

/**
 * Starts the server replacement where the app's settings point, and gives each test a fresh
 * CirculationManager (its singleton outlives Robolectric's per-test application).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobHarness
{
    protected CirculationServer server;
    protected Application app;
    protected CirculationManager account;

    @Before
    public void startServer() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        try (InputStream in = app.getResources().openRawResource(R.raw.server_settings))
        {
            server = CirculationServer.forAppSettings(in);
        }
        server.start();
        // Camera, fine location and Bluetooth scanning are granted before any screen is built, so
        // screens that need them can go ahead without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        // These statics live in the process, not in the per-test application, so a fix or error
        // from an earlier test would otherwise carry over.
        MeescanApplication.LocationHolder.lastLocation = null;
        MeescanApplication.LocationHolder.locationError = null;
        // The existing singleton is kept and its fields are overwritten, so any reference that app
        // code got from getInstance sees the reset state.
        account = CirculationManager.getInstance();
        restartManager();
    }

    /**
     * Gives the manager the state a new one reads from the stored preferences, as when the app
     * starts again.
     */
    protected void restartManager() throws Exception
    {
        Constructor<CirculationManager> constructor = CirculationManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        CirculationManager fresh = constructor.newInstance();
        for (Field field : CirculationManager.class.getDeclaredFields())
        {
            // Static fields are skipped, which keeps the singleton reference itself unchanged;
            // only instance state is copied over from the freshly built manager.
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            field.set(account, field.get(fresh));
        }
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds, as answers arrive from the server.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception
    {
        // A real-time limit of 10 seconds. Each round idles the main looper so that callbacks
        // posted from network threads run, checks the condition, and then sleeps 10 ms to give
        // those threads time. If the limit passes, the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Loads the library profile, chooses the branch and logs the patron in through the app's own
     * calls.
     */
    protected void signIn(String library, String branch, String patron, String pin) throws Exception
    {
        // One flag per callback. The first flag is set on any profile result, even a failed one.
        // The second is set only on success, so a failed login makes the second waitFor time out.
        final boolean[] done = new boolean[2];
        account.setLibraryCode(library);
        account.loadLibraryProfile(new ActivationCallback()
        {
            @Override
            public void onResult(boolean success, String errorText, String downloadUrl)
            {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        // The branch, code and PIN are set only after the profile has loaded, and
        // requirePatronInfo then logs the patron in with them.
        account.selectBranch(branch);
        account.setPatronCode(patron);
        account.setPatronPin(pin);
        account.requirePatronInfo(new AccountLoadCallback()
        {
            @Override
            public void onResult(boolean success, String message, double amountOwing)
            {
                done[1] = success;
            }
        });
        waitFor(() -> done[1]);
    }

    protected static AlertDialog latestDialog()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is not an AlertDialog or is no longer showing, so a
        // dialog that has already been answered is not returned again.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    protected static String dialogMessage(AlertDialog dialog)
    {
        TextView message = dialog.findViewById(android.R.id.message);
        // Returns null for dialogs that have no message view, for example a dialog showing a list.
        return message == null ? null : message.getText().toString();
    }

    protected static Intent nextStarted(Activity activity)
    {
        // Each call takes the next intent off the activity's queue of started activities and
        // returns null once the queue is empty, so a test must read an intent right after the
        // click that starts it.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
