/*
 * Robolectric tests of login, the sync that follows it and the home screen, each driving the real
 * activities through the Screens helpers while the app talks to the order server. A good login
 * goes from MainActivity to SyncActivity to HomeActivity, and the tests then read what the sync
 * left in DatabaseHelper. Logout and an outdated app version both remove the stored user and lead
 * back to MainActivity.
 */
package in.zenradex.retailerordermanagement;

import static in.zenradex.retailerordermanagement.Screens.click;
import static in.zenradex.retailerordermanagement.Screens.follow;
import static in.zenradex.retailerordermanagement.Screens.login;
import static in.zenradex.retailerordermanagement.Screens.logout;
import static in.zenradex.retailerordermanagement.Screens.open;
import static in.zenradex.retailerordermanagement.Screens.submitLogin;
import static in.zenradex.retailerordermanagement.Screens.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LoginSyncHomeTest {
    /**
     * The Robolectric application resolves the launch intent and opens DatabaseHelper on the same
     * database the activities write, so tests can read back what the screens stored.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launcherShowsTheLoginScreen() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = (MainActivity) open(MainActivity.class, launch);
        // Checks that the manifest's launcher really is MainActivity, not only that a MainActivity
        // could be opened.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(main.findViewById(R.id.btn_login).isShown());
        assertTrue(main.findViewById(R.id.user_name).isShown());
    }

    @Test
    public void loginStoresTheUserAndOpensSync() {
        // follow keeps running the main looper until MainActivity starts the next screen, so the
        // user row below is read only after the login answer came back.
        MainActivity main = submitLogin("ravi", "ravi@123");
        follow(main, SyncActivity.class);
        DatabaseHelper db = new DatabaseHelper(context);
        // The stored user, password and connection file name are the values the server returned
        // for this account.
        assertEquals("FM01#SO01", db.getUser());
        assertEquals("ravi@123", db.getPass());
        assertEquals("dist_a", db.getConFile());
    }

    @Test
    public void loginErrors() {
        // A rejected login toasts, leaves the login button visible and stores no user.
        MainActivity main = submitLogin("ravi", "wrong");
        waitForToast("Wrong user name or password !");
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_login).getVisibility());
        assertFalse(new DatabaseHelper(context).checkUserExist());

        // Clearing the active network makes the app see no connection; a new MainActivity is
        // opened so that its button press meets the changed state.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity offline = open(MainActivity.class);
        click(offline, R.id.btn_login);
        waitForToast("Please Connect to Internet !");
    }

    @Test
    public void storedUserGoesStraightHome() {
        HomeActivity home = login("ravi", "ravi@123");
        // With a user already stored, reopening the launcher skips the login form and starts
        // HomeActivity directly.
        follow(open(MainActivity.class), HomeActivity.class);
        assertEquals("FMCODE : FM01", ((TextView) home.findViewById(R.id.fm_code)).getText().toString());
    }

    @Test
    public void syncStoresItemsBeatsAndRetailers() {
        login("suresh", "suresh@123");
        DatabaseHelper db = new DatabaseHelper(context);
        // Each list comes back as entries each ending in '#', with a beat or retailer id after '
        // || '; getRetail filters retailers by beat id, here 21.
        assertEquals("SALT 1KG#SOAP 100G#TEA 250G#", db.getAllItems());
        assertEquals("TEMPLE STREET || 21#LAKE VIEW || 22#BUS STAND || 31#", db.getBeat());
        assertEquals("FM02#FM03#", db.getFms());
        assertEquals("Durga Stores || 201#Ram Traders || 202#", db.getRetail("21"));
    }

    @Test
    public void syncTakesEmptyListsAndAnEmptyLastField() {
        // the stand-in's data set dist_c has no items, and anil has no beats, so no retailers
        HomeActivity home = login("anil", "anil@123");
        DatabaseHelper db = new DatabaseHelper(context);
        // An empty list reads as an empty string, not as a lone '#'.
        assertEquals("", db.getAllItems());
        assertEquals("", db.getBeat());
        // Logging out clears the stored data, so vijay's sync starts from empty tables.
        logout(home);
        // vijay's retailer has an empty status, its last field
        login("vijay", "vijay@123");
        assertEquals("Green Stores || 501#", db.getRetail("51"));
    }

    @Test
    public void homeChecksTheVersionAndClearsOldUploadedOrders() throws InterruptedException {
        login("ravi", "ravi@123");
        DatabaseHelper db = new DatabaseHelper(context);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(yesterday.getTime());
        // Two orders from the previous day: updateStatus marks 101 as uploaded, while 102 stays
        // not uploaded.
        db.addOrder(date, "11", "101", "SOAP 100G*", "1*", " ");
        db.updateStatus(date, "11", "101");
        db.addOrder(date, "11", "102", "SOAP 100G*", "2*", " ");

        // Opening a fresh HomeActivity runs its start-up work: the network label, the clearing of
        // old uploaded orders and the version check.
        HomeActivity home = open(HomeActivity.class);
        assertEquals("ONLINE", ((TextView) home.findViewById(R.id.internet_status)).getText().toString());
        // Only the uploaded order from the past day is removed; the one not yet uploaded survives.
        assertFalse(db.checkOrder("11", "101", date));
        assertTrue(db.checkOrder("11", "102", date));
        // version 6 is current on the stand-in: the app stays logged in
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // No started activity and a user still stored mean the version was accepted.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(db.checkUserExist());
    }

    @Test
    public void outdatedAppLogsOut() {
        // the stand-in's data set dist_b has a newer current version than the app's 6
        HomeActivity home = login("mohan", "mohan@123");
        // A version mismatch shows this toast, then returns to the login screen with the user
        // removed.
        waitForToast("App NOT Updated !\n PLease Update yor App");
        follow(home, MainActivity.class);
        assertFalse(new DatabaseHelper(context).checkUserExist());
    }

    @Test
    public void logoutClearsTheLocalData() {
        HomeActivity home = login("ravi", "ravi@123");
        logout(home);
        DatabaseHelper db = new DatabaseHelper(context);
        // After logout the user, beat and item tables are empty, so each getter gives an empty
        // string.
        assertFalse(db.checkUserExist());
        assertEquals("", db.getBeat());
        assertEquals("", db.getAllItems());
    }
}
