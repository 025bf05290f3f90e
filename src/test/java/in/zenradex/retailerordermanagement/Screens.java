package in.zenradex.retailerordermanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives the app's screens under Robolectric while the order server stand-in answers. */
final class Screens {
    private Screens() { }

    /** Runs the main looper until done holds: the stand-in answers on Volley's own threads. */
    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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
        screen.findViewById(id).performClick();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void select(Activity screen, int spinner, String entry) {
        AdapterView<?> view = screen.findViewById(spinner);
        for (int i = 0; i < view.getCount(); i++) {
            if (view.getItemAtPosition(i).equals(entry)) {
                view.setSelection(i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return;
            }
        }
        fail(entry + " is not offered");
    }

    /** Presses a button of the dialog shown last. */
    static void answerDialog(int button) {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a date in the date field's picker. */
    static void pickDate(Activity screen, int field, int year, int month, int day) {
        click(screen, field);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(year, month, day);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** Home's new order button opens the work type screen. */
    static IndividualWorkTypeActivity workType(HomeActivity home) {
        click(home, R.id.call_new_order);
        return follow(home, IndividualWorkTypeActivity.class);
    }

    /** From the home screen to the order screen through the work type screen, its beats loaded. */
    static SelectOrderActivity selectOrder(HomeActivity home) {
        IndividualWorkTypeActivity workType = workType(home);
        click(workType, R.id.call_new_order);
        SelectOrderActivity select = follow(workType, SelectOrderActivity.class);
        waitFor("the tour plan's beats", () -> ((AdapterView<?>) select.findViewById(R.id.beat_spinner)).getCount() > 0);
        return select;
    }

    /** Chooses a beat and a retailer on the order screen and opens the order as a productive call. */
    static OrderDraftActivity draft(SelectOrderActivity select, String beat, String retailer) {
        select(select, R.id.beat_spinner, beat);
        select(select, R.id.retail_spinner, retailer);
        click(select, R.id.button2);
        return follow(select, OrderDraftActivity.class);
    }

    /** Types quantities into the order screen's rows, from the first. */
    static void quantities(Activity order, String... quantities) {
        for (int i = 0; i < quantities.length; i++) type(order, 100 + i, quantities[i]);
    }

    /** Presses upload on an order screen and confirms the preview. */
    static void upload(Activity order) {
        click(order, R.id.button4);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** Uploads an order that the server holds already and confirms its replacement. */
    static void replace(Activity order) {
        upload(order);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitForToast("Order Re-Uploaded Successfully");
    }

    /** Logs out on the home screen, which opens the login screen. */
    static void logout(HomeActivity home) {
        click(home, R.id.btn_logout);
        follow(home, MainActivity.class);
    }

    /** Clicks a view and checks that a toast with text shows at once. */
    static void clickForToast(Activity screen, int id, String text) {
        ShadowToast.reset();
        click(screen, id);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** Takes and uploads an order through the order screens, which come back after the upload. */
    static SelectOrderActivity placeOrder(HomeActivity home, String beat, String retailer, String... quantities) {
        OrderDraftActivity draft = draft(selectOrder(home), beat, retailer);
        quantities(draft, quantities);
        type(draft, R.id.editText7, "regular order");
        upload(draft);
        waitForToast("Order Uploaded Successfully");
        return follow(draft, SelectOrderActivity.class);
    }

    /** Asks the order server stand-in directly (a POST when form is given), as a check from outside the app. */
    static String fetch(String url, String form) throws java.io.IOException {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        try (java.io.InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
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
        return follow(follow(submitLogin(user, password), SyncActivity.class), HomeActivity.class);
    }

    /** Opens the login screen and submits a user name and password on it. */
    static MainActivity submitLogin(String user, String password) {
        MainActivity main = open(MainActivity.class);
        type(main, R.id.user_name, user);
        type(main, R.id.pass, password);
        click(main, R.id.btn_login);
        return main;
    }
}
