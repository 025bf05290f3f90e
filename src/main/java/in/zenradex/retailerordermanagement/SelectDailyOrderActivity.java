/*
 * Android screen where the user picks an order date from a two-month window ending today, chooses
 * a sub FM and a beat from lists read through DatabaseHelper, and asks a server for a daily order
 * file that the system DownloadManager then fetches. onCreate wires the read-only date field to a
 * picker dialog, fills the FM spinner, and fills the beat spinner; picking an FM refills the beats
 * through load_sub_fm_beats. The button handler runs set_download_args, which checks the beat and
 * date, rewrites the date and passes it with the user's code to call_volley_download. Spinner
 * entries come from '#'-joined strings, and beat entries carry their id after " || ".
 */
package in.zenradex.retailerordermanagement;

import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SelectDailyOrderActivity extends AppCompatActivity {
    DatabaseHelper databaseHelper;
    private TextView sub_date;
    private RadioGroup radioGroup;
    private RadioButton radioButton;
    private DatePicker datePicker;
    /**
     * Holds the chosen date; the picker callback writes into it, and both the initial label and
     * each dialog opening read from it.
     */
    private Calendar myCalendar;
    private int year,day,month;
    private DownloadManager downloadManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_daily_order);
        databaseHelper = new DatabaseHelper(this);
        // Starts at the current moment, so the field first shows today's date.
        myCalendar = Calendar.getInstance();
        int c_y = myCalendar.get(Calendar.YEAR);
        int c_m = myCalendar.get(Calendar.MONTH);
        int c_d = myCalendar.get(Calendar.DAY_OF_MONTH);

        // Earliest selectable date is two months back
        if(c_m==Calendar.JANUARY)
        {
            // Calendar months are zero-based and can't go below January, so January of year Y maps
            // to November of Y-1.
            c_y = c_y-1;
            c_m = Calendar.NOVEMBER;
        }
        else if(c_m==Calendar.FEBRUARY)
        {
            c_y = c_y-1;
            c_m = Calendar.DECEMBER;
        }
        else{
            // Months from March on just step back two, e.g. MONTH 5 (June) becomes 3 (April).
            c_m = c_m-2;
        }
        final EditText edittext= findViewById(R.id.editText);
        // With no input type the soft keyboard isn't shown, so the date is meant to change through
        // the picker dialog.
        edittext.setInputType(InputType.TYPE_NULL);
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // The picked values go into the shared calendar before updateLabel reformats it,
                // so the next dialog opens on this date.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

        };
        // Same dd/MM/yyyy pattern as updateLabel; set_download_args splits this text on '/' and
        // relies on day, month, year order.
        edittext.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(myCalendar.getTime()));
        // The anonymous listener can capture only effectively final locals, and c_y and c_m were
        // reassigned above, so they are copied here.
        final int finalC_y = c_y;
        final int finalC_m = c_m;
        edittext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                    DatePickerDialog datePickerDialog = new DatePickerDialog(SelectDailyOrderActivity.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                    // Cloned so setting the lower bound doesn't disturb the chosen date. With
                    // Calendar's default lenient handling a day past the end of the target month
                    // rolls forward, e.g. day 31 with April gives May 1.
                    Calendar min_date = (Calendar) myCalendar.clone();
                    min_date.set(Calendar.YEAR, finalC_y);
                    min_date.set(Calendar.MONTH, finalC_m);
                    min_date.set(Calendar.DAY_OF_MONTH, c_d);
                    datePickerDialog.getDatePicker().setMinDate(min_date.getTimeInMillis());
                System.out.println("YEAR : "+finalC_y+" MONTH : "+finalC_m+" day : "+c_d);
                    // The upper bound is the current moment, so future dates can't be chosen.
                    datePickerDialog.getDatePicker().setMaxDate((new Date()).getTime());

                datePickerDialog.show();
            }
        });

            Spinner fm_spin = findViewById(R.id.sub_fm_spinner);
            String sub_fm_records = databaseHelper.getFms();
            // An empty record string still splits into one empty entry, so the spinner is never
            // left without items.
            String[] sub_fm_spin_array = sub_fm_records.split("#");
            System.out.println("FM Output is" + sub_fm_records);
            ArrayAdapter<String> fm_ad = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,sub_fm_spin_array);
            fm_ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            fm_spin.setAdapter(fm_ad);
            // Choosing an FM replaces the beat spinner's adapter with that FM's beats, discarding
            // the full list set further down.
            fm_spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    String selectedItem = adapterView.getItemAtPosition(i).toString();
                    System.out.println("SELECTED SUB FM IS "+selectedItem);
                    load_sub_fm_beats(selectedItem);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // With a single FM there is nothing to choose, so the spinner and its label are hidden
            // while the spinner still holds that FM.
            if(databaseHelper.getFmsCount()==1)
            {
                fm_spin.setVisibility(View.GONE);
                TextView fm_label = findViewById(R.id.textView6_1);
                fm_label.setVisibility(View.GONE);
            }


            // Initially lists every beat from getBeat, until an FM selection swaps in a filtered
            // list.
            Spinner beat_spin = findViewById(R.id.beat_spinner);
                String beat_records = databaseHelper.getBeat();
                String[] beat_spin_array = beat_records.split("#");
        System.out.println("Output is" + beat_records);
                ArrayAdapter<String> beat_ad = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,beat_spin_array);
                beat_ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                beat_spin.setAdapter(beat_ad);

        beat_spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedItem = adapterView.getItemAtPosition(i).toString();
                System.out.println("Selected Beat is "+selectedItem);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        }

    /**
     * Rebuilds the beat spinner from getBeatByFm, passing the FM item's text exactly as shown in
     * its spinner.
     */
    private void load_sub_fm_beats(String selectedItem) {
        Spinner beat_spin = findViewById(R.id.beat_spinner);
        String sub_fm_beat_records = databaseHelper.getBeatByFm(selectedItem);
        String[] sub_fm_beat_spin_array = sub_fm_beat_records.split("#");
        System.out.println("Output is" + sub_fm_beat_records);
        ArrayAdapter<String> beat_ad = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,sub_fm_beat_spin_array);
        beat_ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        beat_spin.setAdapter(beat_ad);
    }

    private void updateLabel() {

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

        EditText edittext = findViewById(R.id.editText);
        edittext.setText(sdf.format(myCalendar.getTime()));
    }

    private void load_retailers(String selectedItem) {
        // Expects entries shaped "name || id" and takes the part after the separator as the beat
        // id; an entry without it makes index 1 out of bounds.
        String[] selectedItemSplit = selectedItem.split(" \\|\\| ");
        String beat_id = selectedItemSplit[1];

        Spinner retail_spin = findViewById(R.id.retail_spinner);
        String retail_records = databaseHelper.getRetail(beat_id);
        String[] retail_spin_array = retail_records.split("#");
        System.out.println("Output is" + retail_records);
        ArrayAdapter<String> beat_ad = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,retail_spin_array);
        beat_ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        retail_spin.setAdapter(beat_ad);

    }

    public void new_order_button_click(View view)
    {
        set_download_args();

    }

    /**
     * Validates the current beat and date, then converts them into the arguments of the server
     * request; any failed check shows a toast and sends nothing.
     */
    public void set_download_args()
    {
        Spinner beat_spinner  = findViewById(R.id.beat_spinner);
        String selected_beat = beat_spinner.getSelectedItem().toString();
        String str_split[] = selected_beat.split(" \\|\\| ");
        // An entry without " || ", such as the single empty item from an empty beat list, splits
        // into one part, so the method stops here.
        if(str_split.length < 2)
        {
            Toast.makeText(this, "Please select a beat", Toast.LENGTH_LONG).show();
            return;
        }
        String beat_name = str_split[0];
        String beat_id = str_split[1];
        EditText order_date = findViewById(R.id.editText);
        String order_date_st = order_date.getText().toString();
        //Start Validation
        if(order_date_st.equalsIgnoreCase(""))
        {
            Toast.makeText(this, "Please select a date", Toast.LENGTH_LONG).show();
        }
        else
        {
            // dd/MM/yyyy -> yyyy-MM-dd
            String[] customised_order_date = order_date_st.split("/");
            // The three '/' parts are reordered year, month, day for the server, keeping their
            // zero padding.
            order_date_st = customised_order_date[2] + "-" + customised_order_date[1] + "-" + customised_order_date[0];
            // The user record is '#'-joined and its first field is sent as the FM code.
            String fm_code = databaseHelper.getUser().split("#")[0];
            System.out.println(" beat id -> "+beat_id+" date -> "+order_date_st);
            call_volley_download(order_date_st,fm_code,beat_id);
        }
    }

    private void call_volley_download(final String od, final String fc, final String bid) {
//Volley calling functions
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        String url ="https://www.orders.example/retail/app_download_daily_order_fm.php";

        // Read once before the request is built, so the value sent is the one stored at click
        // time.
        final String con_file_name = databaseHelper.getConFile();

        final StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String url_on_server) {
                System.out.println(url_on_server);
                // DownloadManager takes http and https addresses only; any other answer, "prob" among them, is a problem
                if(!(url_on_server.startsWith("http://") || url_on_server.startsWith("https://")))
                {
                    Toast.makeText(SelectDailyOrderActivity.this, "Some Problem Occurred ! Please try gain later", Toast.LENGTH_LONG).show();
                }
                else
                {
                    System.out.println("URL IS ->> "+url_on_server);

                    // DownloadManager runs the transfer in the system download service, so the
                    // file keeps downloading outside this screen.
                    downloadManager =(DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    Uri uri = Uri.parse(url_on_server);
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    // The notification shows while downloading and stays after completion so the
                    // user can open the file.
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    downloadManager.enqueue(request);

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures and HTTP error statuses both end here, with Volley's message
                // shown to the user.
                Toast.makeText(SelectDailyOrderActivity.this,error.getMessage(),Toast.LENGTH_LONG).show();
            }
        }){
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                params.put("od", od);
                params.put("fc", fc);
                params.put("bid", bid);
                params.put("download", "yes");
                params.put("con_file_name", con_file_name);
                return params;
            }
        };
        // Gives the server up to 60 seconds per attempt and allows one retry, since the file is
        // generated before the address is returned.
        request.setRetryPolicy(new DefaultRetryPolicy(60000,1,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
//END OF VOLLEY
    }
}
