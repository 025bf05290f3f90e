package in.zenradex.retailerordermanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.util.function.BooleanSupplier;

/** Drives the app's screens under Robolectric while the order server stand-in answers. */
final class Screens {
    private Screens() { }

    /** Runs the main looper until done holds: the stand-in answers on Volley's own threads. */
    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitForToast(String text) {
        waitFor("toast " + text, () -> ShadowToast.showedToast(text));
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent());
    }

    /** Waits for the screen that from starts next, checks which it is and opens it as Android would. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        waitFor(screen.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }

    static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        if (!view.performClick()) fail("nothing handles the click");
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void select(Activity screen, int spinner, String entry) {
        AdapterView<?> view = screen.findViewById(spinner);
        for (int i = 0; i < view.getCount(); i++) {
            if (view.getItemAtPosition(i).equals(entry)) {
                view.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail(entry + " is not offered");
    }

    /** Presses a button of the dialog shown last. */
    static void answerDialog(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in on the launcher screen and lets the sync run: the user ends on the home screen. */
    static HomeActivity login(String user, String password) {
        waitFor("the order server stand-in", () -> {
            try (Socket http = new Socket("127.0.0.1", 80); Socket https = new Socket("127.0.0.1", 443)) {
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        });
        MainActivity main = open(MainActivity.class);
        type(main, R.id.user_name, user);
        type(main, R.id.pass, password);
        click(main, R.id.btn_login);
        return follow(follow(main, SyncActivity.class), HomeActivity.class);
    }
}
