/*
 * Robolectric tests of the daily order and beat analysis reports, the new retailer form and the
 * other visit screen. A report screen hands a download request to DownloadManager;
 * downloadedReport finds that request and fetches its URL from the server, so the CSV text can be
 * checked for orders placed earlier in the same test. The new retailer test follows the added shop
 * back into the order screen's retailer list.
 */
package in.zenradex.retailerordermanagement;

import static in.zenradex.retailerordermanagement.Screens.answerDialog;
import static in.zenradex.retailerordermanagement.Screens.click;
import static in.zenradex.retailerordermanagement.Screens.clickForToast;
import static in.zenradex.retailerordermanagement.Screens.fetch;
import static in.zenradex.retailerordermanagement.Screens.follow;
import static in.zenradex.retailerordermanagement.Screens.login;
import static in.zenradex.retailerordermanagement.Screens.placeOrder;
import static in.zenradex.retailerordermanagement.Screens.select;
import static in.zenradex.retailerordermanagement.Screens.selectOrder;
import static in.zenradex.retailerordermanagement.Screens.type;
import static in.zenradex.retailerordermanagement.Screens.waitFor;
import static in.zenradex.retailerordermanagement.Screens.waitForToast;
import static in.zenradex.retailerordermanagement.Screens.workType;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ReportsRetailersVisitsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The reports print dates in this yyyy-MM-dd form.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

    /** Waits for the screen to hand a report to DownloadManager, then gets it as DownloadManager would. */
    private String downloadedReport(Activity screen) throws Exception {
        // Robolectric's shadow records enqueued requests instead of downloading them.
        DownloadManager downloads = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        waitFor("the report's download", () -> shadowOf(downloads).getRequestCount() == 1);
        // Request ids are not known here, so ids are tried from 0 upward; the wait above ensures
        // one request exists, so the loop ends.
        for (long id = 0; ; id++) {
            DownloadManager.Request request = shadowOf(downloads).getRequest(id);
            // A null form makes fetch issue a plain GET on the request's URI.
            if (request != null) return fetch(shadowOf(request).getUri().toString(), null);
        }
    }

    @Test
    public void dailyOrderReportHoldsTheDaysOrders() throws Exception {
        HomeActivity home = login("ravi", "ravi@123");
        placeOrder(home, "MARKET ROAD || 11", "Sai Provisions || 103", "4");
        click(home, R.id.call_daily_order_report);
        SelectDailyOrderActivity daily = follow(home, SelectDailyOrderActivity.class);
        select(daily, R.id.beat_spinner, "MARKET ROAD || 11");
        click(daily, R.id.button);
        String report = downloadedReport(daily);
        // The header line holds the report name, the date and the beat.
        assertTrue(report, report.startsWith("Daily order report," + today + ",MARKET ROAD\n"));
        // Only SALT 1KG had a quantity typed, so its line carries 4 and the remark placeOrder
        // types.
        assertTrue(report, report.contains("\nSai Provisions,SALT 1KG,4,regular order\n"));
    }

    @Test
    public void beatAnalysisCountsEachRetailersOrders() throws Exception {
        HomeActivity home = login("ravi", "ravi@123");
        // Quantities 2 and 3 go to the first two items, so the shop's line reads 1 and 5: one
        // order, 2 plus 3 units.
        placeOrder(home, "MARKET ROAD || 11", "Krishna Kirana || 106", "2", "3");
        click(home, R.id.call_beat_analysis_report_2);
        SelectBeatAnalysis2Activity analysis = follow(home, SelectBeatAnalysis2Activity.class);
        View note = analysis.findViewById(R.id.tvnote);
        // The note is hidden until the report is requested, shown while it is prepared and hidden
        // again afterwards.
        assertEquals(View.INVISIBLE, note.getVisibility());
        select(analysis, R.id.beat_spinner, "MARKET ROAD || 11");
        click(analysis, R.id.button);
        assertEquals(View.VISIBLE, note.getVisibility());
        String report = downloadedReport(analysis);
        assertTrue(report, report.contains("\nKrishna Kirana,1,5," + today + "\n"));
        // This line comes from an order the server holds for another date, not one placed in this
        // test.
        assertTrue(report, report.contains("\nLakshmi Traders,1,6,2026-12-01\n"));
        waitFor("the note to go", () -> note.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void newRetailerJoinsItsBeat() {
        HomeActivity home = login("suresh", "suresh@123");
        click(home, R.id.call_new_retail);
        new_retail retail = follow(home, new_retail.class);
        click(retail, R.id.button_upload);
        // A blank shop name is refused with a toast.
        waitForToast("Shop name can not be blank");

        // suresh can add a retailer to BUS STAND, a beat of his sub field man FM03.
        select(retail, R.id.beat_spinner, "BUS STAND || 31");
        select(retail, R.id.category_type_spinner, "B");
        type(retail, R.id.retail_text, "Sunrise Stores");
        type(retail, R.id.contact_text, "9876500399");
        click(retail, R.id.button_upload);
        // The upload asks for confirmation in a dialog, and the positive button sends it.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitForToast("Retail successfully added ! ");
        follow(retail, HomeActivity.class);

        SelectOrderActivity select = selectOrder(home);
        select(select, R.id.sub_fm_spinner, "FM03");
        // Selecting FM03 reloads the beats; the retailer wait then passes only when the new shop
        // sits at position 2, after the beat's two existing shops.
        waitFor("FM03's beats", () -> "BUS STAND || 31".equals(((Spinner) select.findViewById(R.id.beat_spinner)).getSelectedItem()));
        Spinner retailers = select.findViewById(R.id.retail_spinner);
        waitFor("the new retailer", () -> retailers.getCount() == 3
                && retailers.getItemAtPosition(2).toString().startsWith("Sunrise Stores || "));
    }

    @Test
    public void reportsAndNewRetailerOfAFieldManWithoutBeats() {
        HomeActivity home = login("anil", "anil@123");
        click(home, R.id.call_daily_order_report);
        // For a user without beats, each of the three screens refuses with the same toast.
        clickForToast(follow(home, SelectDailyOrderActivity.class), R.id.button, "Please select a beat");
        click(home, R.id.call_beat_analysis_report_2);
        clickForToast(follow(home, SelectBeatAnalysis2Activity.class), R.id.button, "Please select a beat");
        click(home, R.id.call_new_retail);
        clickForToast(follow(home, new_retail.class), R.id.button_upload, "Please select a beat");
    }

    @Test
    public void otherVisitIsRecordedOncePerDay() {
        HomeActivity home = login("ravi", "ravi@123");
        IndividualWorkTypeActivity workType = workType(home);
        click(workType, R.id.call_other_visit);
        OtherVisitActivity visit = follow(workType, OtherVisitActivity.class);
        click(visit, R.id.button2);
        // An empty remark is refused.
        waitForToast("Remark field can not be empty");

        type(visit, R.id.remark_text, "met the distributor");
        click(visit, R.id.button2);
        waitForToast("Visit Recorded Successfully");
        // The recorded visit returns to the work type screen, yet the visit screen still takes a
        // press, and a second visit on the same day is refused.
        follow(visit, IndividualWorkTypeActivity.class);
        click(visit, R.id.button2);
        waitForToast("Visit Already recorded !");
    }
}
