/*
 * Lets the user pick a visit date, an optional sub FM, a beat from the server's list for that date
 * and a retailer from the local database, then opens an order or uploads a non-productive call. A
 * date change or a sub FM selection posts a beat request to the server. Its '#'-separated answer
 * fills the beat spinner, and the beat selection loads that beat's retailers from DatabaseHelper.
 * The code reads beat and retailer entries as "name || id", shows dates as dd/MM/yyyy and sends
 * them as yyyy-MM-dd. Unless they are "na", the extras beat_all and retail_all preselect matching
 * entries each time those lists are rebuilt. A productive call opens OrderEditActivity when
 * checkOrder finds a local order for the same beat, retailer and date, and OrderDraftActivity
 * otherwise.
 */
package in.zenradex.retailerordermanagement;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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

public class SelectOrderActivity extends AppCompatActivity {

    /**
     * Holds the productive or non-productive choice. check_code refreshes radioButton from it on
     * every click.
     */
    private RadioGroup radioGroup;
    private RadioButton radioButton;
    DatabaseHelper databaseHelper;
    /**
     * Date behind the date field. It starts at the current time and changes only when the picker
     * writes the chosen day back into it.
     */
    private Calendar myCalendar;
    private int year,month,day;
    private TextView sub_date;
    private DatePicker datePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_order);


        // beat_all is dereferenced below, so a caller must always pass it. When it is not "na",
        // the caller must also pass date_p as yyyy-MM-dd.
        final String date_p = getIntent().getStringExtra("date_p");
        final String beat_all = getIntent().getStringExtra("beat_all");

        radioGroup= findViewById(R.id.radioGroup);
        databaseHelper = new DatabaseHelper(this);

        myCalendar = Calendar.getInstance();

        final EditText calendar_date= findViewById(R.id.editText);
        // Keeps the soft keyboard from editing the date. The click listener below opens a picker
        // instead.
        calendar_date.setInputType(InputType.TYPE_NULL);

        // Runs when the user confirms a day. monthOfYear is zero-based like Calendar.MONTH, so it
        // is stored unchanged. updateLabel then refreshes the field and the beat list.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

        };

        // Starts the field at today's date, in the dd/MM/yyyy form that every later split on '/'
        // expects.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "dd/MM/yyyy", Locale.US);
        calendar_date.setText(dateFormat.format(myCalendar.getTime()));

        // dd/MM/yyyy -> yyyy-MM-dd for the server
        String date_beta[] = calendar_date.getText().toString().split("/");
        String date_all = date_beta[2] + "-" + date_beta[1] + "-" + date_beta[0];
        // The local user record is '#'-separated, and its first field is sent as fc. updateLabel
        // and non_productive_call_handler read fc the same way.
        String user_res = databaseHelper.getUser();
        String[] user_arr = user_res.split("#");
        String fc = user_arr[0];
        System.out.println("SELECTED DATE IS " + date_all + " AND FC IS " + fc );
        // The request is asynchronous, so the beat spinner stays empty until the answer reaches
        // load_todays_beats.
        call_volley_todays_beat(date_all,fc);

        calendar_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens on myCalendar, the date last chosen through the picker. Text set from
                // date_p further down does not move it.
                int year = myCalendar.get(Calendar.YEAR);
                int month = myCalendar.get(Calendar.MONTH);
                int day = myCalendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog mdatePickerDialog =new DatePickerDialog(SelectOrderActivity.this,date,year,month,day);
                // Days after the current moment cannot be picked.
                mdatePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
                mdatePickerDialog.show();
                System.out.println("DATE CHANGE OCCURRED HERE\n\n\n\n\n\n\n");
            }
        });


        // getFms returns '#'-separated sub FM values, and each one becomes a spinner entry as it
        // stands.
        Spinner spinner_sub_fm = findViewById(R.id.sub_fm_spinner);
        String fms_sub = databaseHelper.getFms();
        String[] ffms_all = fms_sub.split("#");
        System.out.println("FM Output is" + fms_sub);
        ArrayAdapter<String> adapter_fm_sub = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, ffms_all);
        adapter_fm_sub
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_sub_fm.setAdapter(adapter_fm_sub);


        // Choosing a sub FM requests the beats again for the date in the field. The selected sub
        // FM is sent in place of the user's fc.
        spinner_sub_fm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String sub_fm_selected = parent.getItemAtPosition(position).toString();
                System.out.println("SELECTED SUB FM IS " + sub_fm_selected);
                load_sub_fm_beats(sub_fm_selected);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // A hidden spinner keeps its adapter. Its selected item is still read when an order is
        // opened or a non-productive call is uploaded.
        int sub_fm_cnt = databaseHelper.getFmsCount();
        if(sub_fm_cnt == 1){
            spinner_sub_fm.setVisibility(View.GONE);
            TextView text = findViewById(R.id.textView6_1);
            text.setVisibility(View.GONE);
        }


        String beat = databaseHelper.getBeat();
        Spinner spinner_beat = findViewById(R.id.beat_spinner);
        System.out.println("Output BEAT is" + beat);


        // A beat selection reloads the retailer spinner from the local database for that beat. It
        // makes no difference whether the user or setSelection in load_todays_beats made the
        // selection.
        spinner_beat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String beat_sel = parent.getItemAtPosition(position).toString();
                load_retailers(beat_sel);
                load_retailers(beat_sel);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // preselect the date passed in by the caller; its beat is preselected once the beats arrive
        if(!beat_all.equalsIgnoreCase("na")){
            // Swapping the first and third parts of a yyyy-MM-dd value gives dd/MM/yyyy for the
            // field.
            String date_arr[] = date_p.split("-");
            String chk = date_arr[0];
            date_arr[0] = date_arr[2];
            date_arr[2] = chk;
            String date2 = date_arr[0] + "/" + date_arr[1] + "/" + date_arr[2];
            // Only the text changes. The beat request above already went out with today's date,
            // and myCalendar still holds today. Later reads of the field, by the sub FM reload and
            // both order handlers, use this date.
            calendar_date.setText(date2);
        }



    }

    /**
     * Shows the picked date and requests the beats for it. The fc sent is the user's fc, as in
     * onCreate, not the selected sub FM.
     */
    private void updateLabel() {

        String myFormat = "dd/MM/yyyy";

        SimpleDateFormat dateFormat = new SimpleDateFormat(myFormat, Locale.US);
        EditText calendar_date = findViewById(R.id.editText);
        calendar_date.setText(dateFormat.format(myCalendar.getTime()));

        String date_beta[] = dateFormat.format(myCalendar.getTime()).split("/");
        String date_all = date_beta[2] + "-" + date_beta[1] + "-" + date_beta[0];

        String user_res = databaseHelper.getUser();
        String[] user_arr = user_res.split("#");
        String fc = user_arr[0];
        call_volley_todays_beat(date_all, fc);
        System.out.println("DATE CHANGED TO " + date_all);


    }


    /**
     * Expects an entry of the form "name || id", and only the id after the separator is used.
     */
    private void load_retailers(String beat_value) {
        // spinner entries have the form "name || id"
        String[] beat_arr = beat_value.split(" \\|\\| ");

        String beat_id = beat_arr[1];
        Spinner spinner_retail = findViewById(R.id.retail_spinner);
        // getRetail returns '#'-separated entries. An empty result splits into a single empty
        // entry, which both order handlers reject because it has fewer than two parts.
        String retails = databaseHelper.getRetail(beat_id);
        String[] retail = retails.split("#");
        System.out.println("Output is" + retails);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, retail);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_retail.setAdapter(adapter);

        // retail_all must be present. Unless it is "na", the entry equal to it is selected; with
        // no match the spinner keeps its first entry.
        String retail_all = getIntent().getStringExtra("retail_all");
        if(!retail_all.equalsIgnoreCase("na")){
            for(int i = 0; i < spinner_retail.getCount(); i++){
                if(spinner_retail.getItemAtPosition(i).equals(retail_all)){
                    spinner_retail.setSelection(i);
                    break;
                }
            }
        }


    }

    /**
     * Turns the field's dd/MM/yyyy text into yyyy-MM-dd and requests that date's beats, sending
     * sub_fm_val as fc. The field must hold a date with two slashes.
     */
    private void load_sub_fm_beats(String sub_fm_val){
        EditText calendar_date = findViewById(R.id.editText);
        String date_user = calendar_date.getText().toString();
        String date_beta[] = date_user.split("/");
        String date_all = date_beta[2] + "-" + date_beta[1] + "-" + date_beta[0];

        System.out.println("Beat Changed to " + sub_fm_val);
        System.out.println("SELECTED DATE IS " + date_all + " AND FC IS " + sub_fm_val );
        call_volley_todays_beat(date_all,sub_fm_val);

    }

    /**
     * Rebuilds the beat spinner from the server's '#'-separated answer and selects the entry equal
     * to beat_all. If no entry matches, the first entry stays selected, and the beat listener
     * loads its retailers either way.
     */
    private void load_todays_beats(String beat) {
        Spinner spinner_beat = findViewById(R.id.beat_spinner);
        String[] beats = beat.split("#");
        System.out.println("Output is" + beat);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, beats);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_beat.setAdapter(adapter);
        String beat_all = getIntent().getStringExtra("beat_all");
        for(int i = 0; i < spinner_beat.getCount(); i++){
            if(spinner_beat.getItemAtPosition(i).equals(beat_all)){
                spinner_beat.setSelection(i);
                break;
            }
        }
    }

    /**
     * Handler for the layout's submit control. It expects a radio button to be checked. Any label
     * other than "Productive Call", compared without case, takes the non-productive path.
     */
    public void check_code(View view) {
       radioButton = findViewById(radioGroup.getCheckedRadioButtonId());
       if(radioButton.getText().toString().equalsIgnoreCase("Productive Call")){
           call_new_order_screen();
       }else{
           non_productive_call_handler();
       }
    }

    public void new_order_button_click(View view) {
        call_new_order_screen();
    }

    /**
     * Checks beat, retailer and date in that order and stops with a toast at the first one
     * missing. It then opens the edit or the draft screen.
     */
    public void call_new_order_screen(){

        Spinner spinner_sub_fm = findViewById(R.id.sub_fm_spinner);
        // Read before the beat check, so the sub FM spinner must have an entry. Its value is
        // passed on only to the draft screen.
        String sub_fm_val = spinner_sub_fm.getSelectedItem().toString();
        Spinner spinner_beat = findViewById(R.id.beat_spinner);
        // The selection is null when the beat spinner has no adapter, as after an empty beat
        // answer, or no entries.
        if(spinner_beat.getSelectedItem() == null){
            Toast.makeText(this, "Please select a beat", Toast.LENGTH_LONG).show();
            return;
        }
        String beat = spinner_beat.getSelectedItem().toString();

        String beat_arr[] = beat.split(" \\|\\| ");
        String beat_name = beat_arr[0];
        String beat_id = beat_arr[1];

        Spinner spinner_retail = findViewById(R.id.retail_spinner);
        // A selected beat means load_retailers has already set the retailer adapter, so a selected
        // item exists here.
        String retail = spinner_retail.getSelectedItem().toString();

        String retail_arr[] = retail.split(" \\|\\| ");
        if(retail_arr.length < 2){ // the one empty entry of a beat without retailers
            Toast.makeText(this, "Please select a retailer", Toast.LENGTH_LONG).show();
            return;
        }
        String retail_name = retail_arr[0];
        String retail_id = retail_arr[1];

        EditText calender_date = findViewById(R.id.editText);
        String user_date = calender_date.getText().toString();

        if(user_date.equalsIgnoreCase("")){
            Toast.makeText(this, "Please select a date", Toast.LENGTH_LONG).show();
        }else {
            String date_beta[] = user_date.split("/");
            String date = date_beta[2] + "-" + date_beta[1] + "-" + date_beta[0];


            System.out.println("retail id -> " + retail_id + " beat id -> " + beat_id + " date -> " + date);
            // an order saved locally for this beat, retailer and date is edited instead of drafted anew
            boolean is_change_order = databaseHelper.checkOrder(beat_id, retail_id, date);
            if (is_change_order) {
                System.out.println("EDITT");
                Intent intent = new Intent(this, OrderEditActivity.class);
                intent.putExtra("beat_id", beat_id);
                intent.putExtra("retail_id", retail_id);
                intent.putExtra("beat_name", beat_name);
                intent.putExtra("retail_name", retail_name);
                intent.putExtra("order_date", date);
                startActivity(intent);

            }else{
                System.out.println("NEW");

                // Unlike the edit screen, the draft screen also receives the selected sub FM.
                Intent intent = new Intent(this, OrderDraftActivity.class);
                intent.putExtra("beat_id", beat_id);
                intent.putExtra("retail_id", retail_id);
                intent.putExtra("beat_name", beat_name);
                intent.putExtra("retail_name", retail_name);
                intent.putExtra("order_date", date);
                intent.putExtra("sub_fm_val", sub_fm_val);


                startActivity(intent);
            }

        }



    }

    /**
     * Needs a connection before any check. It then validates beat, retailer and date like
     * call_new_order_screen. It uploads a non-productive call unless a local order exists for the
     * same beat, retailer and date.
     */
    public void non_productive_call_handler(){


        CheckConnection checkConnection = new CheckConnection();
        boolean is_connected = checkConnection.isConnected(this);
        if(!is_connected){
            Toast.makeText(SelectOrderActivity.this,"Please Turn ON Inernet Connection !",Toast.LENGTH_LONG).show();
        }else {

            Spinner spinner_beat = findViewById(R.id.beat_spinner);
            if(spinner_beat.getSelectedItem() == null){
                Toast.makeText(this, "Please select a beat", Toast.LENGTH_LONG).show();
                return;
            }
            String beat = spinner_beat.getSelectedItem().toString();
            String beat_arr[] = beat.split(" \\|\\| ");
            String beat_name = beat_arr[0];
            String beat_id = beat_arr[1];

            Spinner spinner_retail = findViewById(R.id.retail_spinner);
            String retail = spinner_retail.getSelectedItem().toString();

            String retail_arr[] = retail.split(" \\|\\| ");
            if(retail_arr.length < 2){ // the one empty entry of a beat without retailers
                Toast.makeText(this, "Please select a retailer", Toast.LENGTH_LONG).show();
                return;
            }
            String retail_name = retail_arr[0];
            String retail_id = retail_arr[1];

            EditText calender_date = findViewById(R.id.editText);
            String user_date = calender_date.getText().toString();

            if (user_date.equalsIgnoreCase("")) {
                Toast.makeText(this, "Please select a date", Toast.LENGTH_LONG).show();
            } else {
                String date_beta[] = user_date.split("/");
                String date = date_beta[2] + "-" + date_beta[1] + "-" + date_beta[0];


                String user_res = databaseHelper.getUser();
                String[] user_arr = user_res.split("#");
                String fc = user_arr[0];


                System.out.println("retail id -> " + retail_id + " beat id -> " + beat_id + " date -> " + date);
                // A locally saved order blocks the upload, and the toast reports that visit as
                // already productive.
                boolean is_change_order = databaseHelper.checkOrder(beat_id, retail_id, date);
                if (is_change_order) {
                    Toast.makeText(SelectOrderActivity.this, "Order Already Saved as Productive Call!", Toast.LENGTH_LONG).show();

                } else {

                    Spinner spinner_sub_fm = findViewById(R.id.sub_fm_spinner);
                    String sub_fm_val = spinner_sub_fm.getSelectedItem().toString();
                    // hidden until the upload finishes to prevent double submits
                    Button btn = findViewById(R.id.button2);
                    btn.setVisibility(View.INVISIBLE);
                    call_volley_check_np_order(date, fc, beat_id, retail_id, sub_fm_val);
                }
            }
        }
    }

    /**
     * Posts the non-productive call with save=yes and turns the server's answer into a toast.
     * button2, hidden by the caller, becomes visible again after any answer or error, so another
     * upload can be sent.
     */
    private void call_volley_check_np_order(final String od, final String fc,final String bid, final String rid,final String sub_fm_val) {


        // Each call builds and starts its own Volley queue. The database's con_file_name goes with
        // every request.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        String con_file_name = databaseHelper.getConFile();


        final StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.orders.example/retail/app_new_retail_np_order_upload.php"
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println(response);

                // "productive" and "non_productive" both report a call for this visit already on
                // the server. An answer other than the four known words only shows button2 again.
                if(response.equalsIgnoreCase("prob")){
                    Toast.makeText(SelectOrderActivity.this, "Some problem occurred !", Toast.LENGTH_LONG).show();
                    Button btn = findViewById(R.id.button4);
                    btn.setVisibility(View.VISIBLE);
                }else if(response.equalsIgnoreCase("productive")){
                    Toast.makeText(SelectOrderActivity.this, "Order Already Uploaded as Productive Order!", Toast.LENGTH_LONG).show();
                }else if (response.equalsIgnoreCase("non_productive")) {
                    Toast.makeText(SelectOrderActivity.this, "Order Already Uploaded !", Toast.LENGTH_LONG).show();
                }else if(response.equalsIgnoreCase("ok")){
                    Toast.makeText(SelectOrderActivity.this, "Order Uploaded Successfully", Toast.LENGTH_LONG).show();
                }
                Button btn = findViewById(R.id.button2);
                btn.setVisibility(View.VISIBLE);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(SelectOrderActivity.this, "Network Problem Encountered !", Toast.LENGTH_LONG).show();
                Button btn = findViewById(R.id.button2);
                btn.setVisibility(View.VISIBLE);

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("od", od);
                hashMap.put("fc", fc);
                hashMap.put("bid", bid);
                hashMap.put("rid", rid);
                hashMap.put("save","yes");
                hashMap.put("sub_fm_val",sub_fm_val);
                hashMap.put("con_file_name", con_file_name);
                return hashMap;
            }
        };

        // The initial timeout is 0 ms, with Volley's default retry count and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(stringRequest);
    }

    /**
     * finish() only marks this activity for closing, so startActivity still runs and HomeActivity
     * takes its place.
     */
    public void call_home_activity(View view) {
        Intent intent = new Intent(this, HomeActivity.class);
        finish();
        startActivity(intent);
        System.out.println("clicked");
    }

    /**
     * Requests the beats for date od and code fc. The server answers "prob" on a problem and an
     * empty text when the tour plan has no beat; otherwise it sends the '#'-separated beat list.
     */
    private void call_volley_todays_beat(final String od, final String fc) {


        // Requests from onCreate, a date change and a sub FM change each use their own queue and
        // can overlap. Answers are applied as they arrive, and the last one to arrive fills the
        // beat spinner.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        String con_file_name = databaseHelper.getConFile();


        final StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.orders.example/retail/app_get_todays_beat_test.php"
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println(response);

                if(response.equalsIgnoreCase("prob")){
                    Toast.makeText(SelectOrderActivity.this, "Some problem occurred !", Toast.LENGTH_LONG).show();
                }else if (response.equalsIgnoreCase("")) {
                    Toast.makeText(SelectOrderActivity.this, "No Beat found in Tour Plan!", Toast.LENGTH_LONG).show();
                    Spinner spinner_beat = findViewById(R.id.beat_spinner);
                    // With both adapters removed no beat is selected, so both order handlers stop
                    // with "Please select a beat".
                    spinner_beat.setAdapter(null);
                    Spinner spinner_retail = findViewById(R.id.retail_spinner);
                    spinner_retail.setAdapter(null);
                }else {
                    load_todays_beats(response);
                    System.out.println("TODAYS BEAT IS " + response);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(SelectOrderActivity.this, "Network Problem Encountered !", Toast.LENGTH_LONG).show();
                Button btn = findViewById(R.id.button2);
                btn.setVisibility(View.VISIBLE);

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("od", od);
                hashMap.put("fc", fc);
                hashMap.put("con_file_name", con_file_name);
                hashMap.put("get","yes");
                return hashMap;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(stringRequest);
    }
}
