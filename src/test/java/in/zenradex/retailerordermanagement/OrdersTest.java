/*
 * Robolectric tests of order taking: the work type screen, SelectOrderActivity with its beat, sub
 * field man and retailer spinners, the draft and edit screens, and the view and today's order
 * lists. Each test logs in through Screens, so the sync fills the local tables first, then walks
 * the screens as a user would. Results are checked both in the local DatabaseHelper rows and,
 * through serverOrder, in what the order server now holds. Uploading an order the server already
 * has brings up a replace confirmation, which the replace helper accepts.
 */
package in.zenradex.retailerordermanagement;

import static in.zenradex.retailerordermanagement.Screens.click;
import static in.zenradex.retailerordermanagement.Screens.clickForToast;
import static in.zenradex.retailerordermanagement.Screens.draft;
import static in.zenradex.retailerordermanagement.Screens.fetch;
import static in.zenradex.retailerordermanagement.Screens.follow;
import static in.zenradex.retailerordermanagement.Screens.login;
import static in.zenradex.retailerordermanagement.Screens.logout;
import static in.zenradex.retailerordermanagement.Screens.open;
import static in.zenradex.retailerordermanagement.Screens.pickDate;
import static in.zenradex.retailerordermanagement.Screens.placeOrder;
import static in.zenradex.retailerordermanagement.Screens.quantities;
import static in.zenradex.retailerordermanagement.Screens.replace;
import static in.zenradex.retailerordermanagement.Screens.select;
import static in.zenradex.retailerordermanagement.Screens.selectOrder;
import static in.zenradex.retailerordermanagement.Screens.type;
import static in.zenradex.retailerordermanagement.Screens.upload;
import static in.zenradex.retailerordermanagement.Screens.waitFor;
import static in.zenradex.retailerordermanagement.Screens.waitForToast;
import static in.zenradex.retailerordermanagement.Screens.workType;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    /**
     * Opens the same database the activities use, so tests can seed orders with addOrder and read
     * results with getOrdersByDate and checkOrder.
     */
    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
    /**
     * today is the yyyy-MM-dd form that intents, addOrder and the server take; todayShown below is
     * the dd/MM/yyyy form the date field shows and getOrdersByDate takes.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    private final String todayShown = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());

    /**
     * Reads an adapter view's items as strings; a view whose adapter is not set yet gives an empty
     * list, which lets waitFor poll before the first load ends.
     */
    private static List<String> entries(View view) {
        Adapter adapter = ((android.widget.AdapterView<?>) view).getAdapter();
        List<String> entries = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) entries.add(adapter.getItem(i).toString());
        return entries;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Posts to the order details endpoint and returns the server's copy of one order, always as
     * field man FM01 with connection file dist_a, the values ravi's sync stored. The answer is
     * items, quantities and remark joined by '#', each list ending in '*'.
     */
    private String serverOrder(String date, String beat, String retailer) throws Exception {
        return fetch("http://www.orders.example/retail/app_get_order_details.php",
                "od=" + date + "&fc=FM01&bid=" + beat + "&rid=" + retailer + "&load=yes&con_file_name=dist_a");
    }

    @Test
    public void workTypeOpensEachScreen() {
        HomeActivity home = login("ravi", "ravi@123");
        IndividualWorkTypeActivity workType = workType(home);
        // follow takes the started intent off the queue, so the three buttons can be checked in
        // turn from the same work type screen.
        click(workType, R.id.call_new_order);
        // The new order button passes beat_all as "na" to the order screen.
        assertEquals("na", follow(workType, SelectOrderActivity.class).getIntent().getStringExtra("beat_all"));
        click(workType, R.id.call_other_visit);
        follow(workType, OtherVisitActivity.class);
        click(workType, R.id.call_home_activity);
        follow(workType, HomeActivity.class);
    }

    @Test
    public void orderScreenOffersTheTourPlanAndOpensTheDraft() {
        SelectOrderActivity select = selectOrder(login("ravi", "ravi@123"));
        // The date field starts at today in dd/MM/yyyy form.
        assertEquals(todayShown, text(select.findViewById(R.id.editText)));
        // ravi has no sub field men, so their spinner is hidden and the beats come from his own
        // tour plan.
        assertEquals(View.GONE, select.findViewById(R.id.sub_fm_spinner).getVisibility());
        assertEquals(List.of("MARKET ROAD || 11", "STATION ROAD || 12"), entries(select.findViewById(R.id.beat_spinner)));
        // Picking a beat reloads the retailer spinner with that beat's shops, here those of beat
        // 12.
        select(select, R.id.beat_spinner, "STATION ROAD || 12");
        assertEquals(List.of("Raja Stores || 111", "Metro Mart || 112", "Janata Stores || 113"),
                entries(select.findViewById(R.id.retail_spinner)));

        OrderDraftActivity draft = draft(select, "MARKET ROAD || 11", "Sai Provisions || 103");
        // The draft gets the date in yyyy-MM-dd form, although the field showed dd/MM/yyyy.
        assertEquals(today, draft.getIntent().getStringExtra("order_date"));
        assertEquals("Shop Name : Sai Provisions", text(draft.findViewById(R.id.retail_text)));
        TableLayout rows = draft.findViewById(R.id.tableLayout);
        assertEquals(3, rows.getChildCount()); // the ACTIVE items only
        // A row's first cell holds the item name, in the order the sync stored the items.
        assertEquals("SALT 1KG", text(((TableRow) rows.getChildAt(0)).getChildAt(0)));
    }

    @Test
    public void nonProductiveCallIsUploadedOnce() {
        SelectOrderActivity select = selectOrder(login("ravi", "ravi@123"));
        // The retailer is picked on the beat selected by default, the first of the tour plan,
        // MARKET ROAD.
        select(select, R.id.retail_spinner, "Anand Mart || 104");
        // A non productive call is uploaded from this screen directly, without a draft.
        click(select, R.id.non_productive_call);
        click(select, R.id.button2);
        waitForToast("Order Uploaded Successfully");
        // Waiting for the submit button to show again puts the second press after the first upload
        // has finished.
        waitFor("the submit button", () -> select.findViewById(R.id.button2).getVisibility() == View.VISIBLE);
        click(select, R.id.button2);
        // The same shop, date and beat now count as uploaded, so a second non productive upload is
        // refused.
        waitForToast("Order Already Uploaded !");

        click(select, R.id.productive_call);
        // Switching to a productive call opens a draft, but the server still holds the non
        // productive call, so the upload is refused rather than offered as a replacement.
        OrderDraftActivity draft = draft(select, "MARKET ROAD || 11", "Anand Mart || 104");
        quantities(draft, "1");
        upload(draft);
        waitForToast("Order Uploaded as Non Productive. Can not be replaced !");
    }

    @Test
    public void tourPlanWithoutBeatsAndSubFmBeats() {
        HomeActivity home = login("kiran", "kiran@123");
        IndividualWorkTypeActivity workType = workType(home);
        click(workType, R.id.call_new_order);
        SelectOrderActivity noBeat = follow(workType, SelectOrderActivity.class);
        // kiran's tour plan has no beats, so the screen toasts and submit then refuses for want of
        // a beat.
        waitForToast("No Beat found in Tour Plan!");
        // clickForToast clears earlier toasts first, so only a toast from this click can match.
        clickForToast(noBeat, R.id.button2, "Please select a beat");
        logout(home);

        SelectOrderActivity select = selectOrder(login("suresh", "suresh@123"));
        // suresh has sub field men, the FM02 and FM03 stored by the sync, so their spinner shows.
        assertEquals(View.VISIBLE, select.findViewById(R.id.sub_fm_spinner).getVisibility());
        assertEquals(List.of("FM02", "FM03"), entries(select.findViewById(R.id.sub_fm_spinner)));
        // Choosing FM03 loads that field man's beats from the server, which arrive asynchronously,
        // hence the wait.
        select(select, R.id.sub_fm_spinner, "FM03");
        waitFor("FM03's beats", () -> entries(select.findViewById(R.id.beat_spinner)).equals(List.of("BUS STAND || 31")));
    }

    @Test
    public void beatWithoutRetailersIsRefused() {
        SelectOrderActivity select = selectOrder(login("vijay", "vijay@123"));
        // NEW COLONY has no retailers, so submit refuses.
        select(select, R.id.beat_spinner, "NEW COLONY || 52");
        clickForToast(select, R.id.button2, "Please select a retailer");
    }

    @Test
    public void draftIsSavedUploadedAndReplaced() throws Exception {
        HomeActivity home = login("ravi", "ravi@123");
        OrderDraftActivity draft = draft(selectOrder(home), "STATION ROAD || 12", "Metro Mart || 112");
        // An empty quantity field goes out as 0: the server copy below reads 5*0*2*.
        quantities(draft, "5", "", "2");
        type(draft, R.id.editText7, "urgent");
        // The first press adds a new local order and the second updates it, as the two different
        // toasts show.
        click(draft, R.id.button);
        assertTrue(ShadowToast.showedToast("Order Added Successfully  !"));
        click(draft, R.id.button);
        assertTrue(ShadowToast.showedToast("Order Saved Successfully  !"));
        upload(draft);
        waitForToast("Order Uploaded Successfully");
        // The local list for beat 12 today holds one entry, marked uploaded, and ends with '##'.
        assertEquals("Metro Mart || 112 || ( Uploaded )##", db.getOrdersByDate(todayShown, "12"));
        // The server's answer ends with the remark followed by one space, so the typed "urgent"
        // comes back as "urgent ".
        assertEquals("SALT 1KG*SOAP 100G*TEA 250G*#5*0*2*#urgent ", serverOrder(today, "12", "112"));

        // the order screen comes back on that date, beat and shop
        SelectOrderActivity again = follow(draft, SelectOrderActivity.class);
        // The beat spinner fills asynchronously; once it does, the returned screen has the
        // uploaded order's beat and shop selected.
        waitFor("the beats", () -> ((Spinner) again.findViewById(R.id.beat_spinner)).getCount() > 0);
        assertEquals("STATION ROAD || 12", ((Spinner) again.findViewById(R.id.beat_spinner)).getSelectedItem());
        assertEquals("Metro Mart || 112", ((Spinner) again.findViewById(R.id.retail_spinner)).getSelectedItem());

        // a new draft of an order that the server holds replaces it
        logout(home);
        // After a new login the draft screen opens again for the same shop, and its upload meets
        // the copy the server holds.
        OrderDraftActivity redraft = draft(selectOrder(login("ravi", "ravi@123")), "STATION ROAD || 12", "Metro Mart || 112");
        // Only the first row is typed, so the server copy becomes 7*0*0*, and the empty remark
        // reads as a single space.
        quantities(redraft, "7");
        replace(redraft);
        assertEquals("SALT 1KG*SOAP 100G*TEA 250G*#7*0*0*# ", serverOrder(today, "12", "112"));
        assertEquals("Metro Mart || 112 || ( Uploaded )##", db.getOrdersByDate(todayShown, "12"));
    }

    @Test
    public void processedOrderIsNotUploaded() {
        SelectOrderActivity select = selectOrder(login("ravi", "ravi@123"));
        // Keeps today's adapter so the wait below can tell when the picked date's beats have
        // replaced it.
        Adapter todays = ((Spinner) select.findViewById(R.id.beat_spinner)).getAdapter();
        // The picker's month index counts from zero, so index 11 arrives in the draft's order_date
        // as month 12.
        pickDate(select, R.id.editText, 2026, 11, 1);
        waitFor("that date's beats", () -> ((Spinner) select.findViewById(R.id.beat_spinner)).getAdapter() != todays);
        OrderDraftActivity draft = draft(select, "MARKET ROAD || 11", "Lakshmi Traders || 102");
        assertEquals("2026-12-01", draft.getIntent().getStringExtra("order_date"));
        quantities(draft, "9");
        upload(draft);
        // The server reports the order for that date as processed, so the upload is refused.
        waitForToast("Order Already processed !");
    }

    @Test
    public void savedOrderIsEditedUploadedAndReplaced() throws Exception {
        HomeActivity home = login("ravi", "ravi@123");
        SelectOrderActivity select = selectOrder(home);
        // Seeds a saved, not uploaded order for shop 105 with quantities 3, 0 and 1.
        db.addOrder(today, "11", "105", "SALT 1KG*SOAP 100G*TEA 250G*", "3*0*1*", "call back ");
        select(select, R.id.retail_spinner, "Balaji General || 105");
        // A saved productive order blocks a non productive call on the same shop.
        click(select, R.id.non_productive_call);
        click(select, R.id.button2);
        waitForToast("Order Already Saved as Productive Call!");

        click(select, R.id.productive_call);
        click(select, R.id.button2);
        // With a local order present, submit opens OrderEditActivity instead of the draft.
        OrderEditActivity edit = follow(select, OrderEditActivity.class);
        // Quantity fields have ids from 100 upward, one per row; a stored 0 shows as an empty
        // field, as the second row does.
        assertEquals("3", text(edit.findViewById(100)));
        assertEquals("", text(edit.findViewById(101)));
        assertEquals("call back ", text(edit.findViewById(R.id.editText7)));
        // Only the first row changes, so the server copy reads 4*0*1*, and the remark "call back "
        // gains one more space.
        quantities(edit, "4");
        click(edit, R.id.button);
        assertTrue(ShadowToast.showedToast("Order Saved Successfully  !"));
        upload(edit);
        waitForToast("Order Uploaded Successfully");
        // After an upload the edit screen returns home, while the draft returns to the order
        // screen.
        follow(edit, HomeActivity.class);
        assertEquals("Balaji General || 105 || ( Uploaded )##", db.getOrdersByDate(todayShown, "11"));
        assertEquals("SALT 1KG*SOAP 100G*TEA 250G*#4*0*1*#call back  ", serverOrder(today, "11", "105"));

        // saved again after a new login, the order replaces the server's and is marked uploaded
        logout(home);
        SelectOrderActivity again = selectOrder(login("ravi", "ravi@123"));
        // Seeds the same saved order again after the new login, so submit opens the edit screen
        // and its upload meets the server's copy.
        db.addOrder(today, "11", "105", "SALT 1KG*SOAP 100G*TEA 250G*", "3*0*1*", "call back ");
        select(again, R.id.retail_spinner, "Balaji General || 105");
        click(again, R.id.button2);
        OrderEditActivity edit2 = follow(again, OrderEditActivity.class);
        quantities(edit2, "8");
        replace(edit2);
        assertEquals("SALT 1KG*SOAP 100G*TEA 250G*#8*0*1*#call back  ", serverOrder(today, "11", "105"));
        assertEquals("Balaji General || 105 || ( Uploaded )##", db.getOrdersByDate(todayShown, "11"));
    }

    @Test
    public void wrongStoredPasswordLogsOut() {
        SelectOrderActivity select = selectOrder(login("ravi", "ravi@123"));
        db.addOrder(today, "11", "107", "SALT 1KG*SOAP 100G*TEA 250G*", "1*1*1*", " ");
        // Changes the stored password so the upload's credentials no longer match; the app then
        // logs out and removes the user.
        db.getWritableDatabase().execSQL("UPDATE user SET pass_word = ?", new Object[]{"an old password"});
        select(select, R.id.retail_spinner, "Vinayak Stores || 107");
        click(select, R.id.button2);
        OrderEditActivity edit = follow(select, OrderEditActivity.class);
        upload(edit);
        follow(edit, MainActivity.class);
        assertFalse(db.checkUserExist());
    }

    @Test
    public void viewOrdersListsLocalAndServerOrders() {
        HomeActivity home = login("ravi", "ravi@123");
        placeOrder(home, "STATION ROAD || 12", "Raja Stores || 111", "3");
        // Shop 111 is uploaded through the screens and 113 is only saved, so the list shows one
        // entry of each status.
        db.addOrder(today, "12", "113", "SALT 1KG*SOAP 100G*TEA 250G*", "1*0*0*", " ");
        click(home, R.id.call_view_order);
        ViewOrderActivity view = follow(home, ViewOrderActivity.class);
        click(view, R.id.button);
        // The list button first requires a date.
        waitForToast("Please Select Order Date");

        Calendar now = Calendar.getInstance();
        // Calendar's zero-based month index is what DatePickerDialog takes, so the picked date is
        // today.
        pickDate(view, R.id.editText5, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        ListView local = view.findViewById(R.id.list1);
        ListView server = view.findViewById(R.id.list2);
        // no local order on MARKET ROAD: its one empty row opens nothing
        click(view, R.id.button);
        // The placeholder row at position 0 must start nothing when clicked.
        local.performItemClick(null, 0, 0);
        assertNull(shadowOf(view).getNextStartedActivity());
        // Waits for the server list's first answer before the beat changes.
        waitFor("the server's list", () -> server.getAdapter() != null);
        select(view, R.id.beat_spinner, "STATION ROAD || 12");
        click(view, R.id.button);
        // Local entries carry their upload status, in the order shown.
        assertEquals(List.of("Raja Stores || 111 || ( Uploaded )", "Janata Stores || 113 || ( Not Uploaded )"), entries(local));
        waitFor("the server's orders", () -> entries(server).contains("Raja Stores || 111"));

        // Position 1 is the not uploaded order, which opens the local edit screen.
        local.performItemClick(null, 1, 1);
        assertEquals("113", follow(view, OrderEditActivity.class).getIntent().getStringExtra("retail_id"));
        // The server entry's position is looked up, since the server decides the list's order; it
        // opens OrderEdit2Activity with the date in yyyy-MM-dd form.
        server.performItemClick(null, entries(server).indexOf("Raja Stores || 111"), 0);
        Intent edit2 = follow(view, OrderEdit2Activity.class).getIntent();
        assertEquals("111", edit2.getStringExtra("retail_id"));
        assertEquals(today, edit2.getStringExtra("order_date"));
    }

    @Test
    public void serverOrderIsLoadedSavedAndReplaced() throws Exception {
        HomeActivity home = login("ravi", "ravi@123");
        // The order is placed and uploaded, then a new login follows; saving from
        // OrderEdit2Activity later toasts "Added", so no local copy was present.
        placeOrder(home, "MARKET ROAD || 11", "Ganesh Stores || 101", "2");
        logout(home);
        login("ravi", "ravi@123");
        // A date with no server order gives the error toast and an empty table.
        OrderEdit2Activity missing = open(OrderEdit2Activity.class, new Intent().putExtra("beat_id", "11")
                .putExtra("retail_id", "101").putExtra("order_date", "2026-11-30"));
        waitForToast("Some problem occurred !");
        assertEquals(0, ((TableLayout) missing.findViewById(R.id.tableLayout)).getChildCount());

        OrderEdit2Activity edit2 = open(OrderEdit2Activity.class, new Intent().putExtra("beat_id", "11")
                .putExtra("retail_id", "101").putExtra("beat_name", "MARKET ROAD")
                .putExtra("retail_name", "Ganesh Stores").putExtra("order_date", today));
        // The order's three items come from the server asynchronously.
        waitFor("the order's items", () -> ((TableLayout) edit2.findViewById(R.id.tableLayout)).getChildCount() == 3);
        assertEquals("2", text(edit2.findViewById(100)));
        assertEquals("", text(edit2.findViewById(101)));
        assertEquals("regular order ", text(edit2.findViewById(R.id.editText7)));
        quantities(edit2, "6");
        click(edit2, R.id.button);
        assertTrue(ShadowToast.showedToast("Order Added Successfully  !"));
        // The local order now exists for that shop and date, and replace then uploads it.
        assertTrue(db.checkOrder("11", "101", today));

        replace(edit2);
        // The remark loaded from the server is sent back and gains one more space, so it ends in
        // two.
        assertEquals("SALT 1KG*SOAP 100G*TEA 250G*#6*0*0*#regular order  ", serverOrder(today, "11", "101"));
        assertEquals("Ganesh Stores || 101 || ( Uploaded )##", db.getOrdersByDate(todayShown, "11"));
    }

    @Test
    public void todaysOrdersShowEachRetailersStatus() {
        HomeActivity home = login("ravi", "ravi@123");
        placeOrder(home, "STATION ROAD || 12", "Janata Stores || 113", "1");
        click(home, R.id.call_todays_order);
        TableLayout table = follow(home, TodaysOrderActivity.class).findViewById(R.id.my_table);
        // One row per retailer on the user's beats, seven on beat 11 and three on beat 12 for
        // ravi, ten in all, filled asynchronously.
        waitFor("a row per retailer", () -> table.getChildCount() == 10);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            // Row cells are shop, beat and status; only Janata Stores' row is checked, and the
            // test returns once that row is found.
            if (!text(row.getChildAt(0)).equals("Janata Stores")) continue;
            assertEquals("STATION ROAD", text(row.getChildAt(1)));
            assertEquals("Uploaded", text(row.getChildAt(2)));
            // An uploaded status is drawn in green.
            assertEquals(Color.GREEN, ((TextView) row.getChildAt(2)).getCurrentTextColor());
            return;
        }
        throw new AssertionError("no row for Janata Stores");
    }

    @Test
    public void todaysAndViewOrdersOfAFieldManWithoutBeats() {
        HomeActivity home = login("anil", "anil@123");
        click(home, R.id.call_todays_order);
        TableLayout table = follow(home, TodaysOrderActivity.class).findViewById(R.id.my_table);
        long answered = System.currentTimeMillis() + 2000; // the stand-in's empty answer is in by then
        waitFor("the stand-in's answer", () -> System.currentTimeMillis() > answered);
        // With no beats the table stays empty; the check waits two seconds, because an empty table
        // looks the same as one still loading.
        assertEquals(0, table.getChildCount());

        click(home, R.id.call_view_order);
        // View orders refuses to list without a beat.
        clickForToast(follow(home, ViewOrderActivity.class), R.id.button, "Please select a beat");
    }
}
