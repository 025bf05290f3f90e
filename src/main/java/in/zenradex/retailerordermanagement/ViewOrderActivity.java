/*
 * Lists orders for a chosen date and beat from two sources, the local database into list1 and the
 * server into list2. onCreate sets up a date field limited to the last two months, a sub-FM
 * spinner and a beat spinner, each filled from "#"-separated strings held by DatabaseHelper.
 * load_list checks the inputs, fills list1 at once and then calls call_volley_get_orders, whose
 * reply setList puts into list2. Tapping a local row opens OrderEditActivity and tapping a server
 * row opens OrderEdit2Activity. Both get the beat, the retailer and the date rewritten as
 * yyyy-MM-dd.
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ViewOrderActivity extends AppCompatActivity {

    /**
     * Both lists back the two ListViews, and the click listeners read them by position. Each load
     * replaces them, so a tap always refers to the latest lists.
     */
    List<String> order_list;
    List<String> order_list2;
    ListView listView, listView2;
    DatabaseHelper databaseHelper;
    private Calendar myCalendar;
    private DatePicker datePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_order);
        databaseHelper = new DatabaseHelper(this);

        myCalendar = Calendar.getInstance();
        EditText view = findViewById(R.id.editText5);
        // TYPE_NULL keeps the soft keyboard away, so the date can only come from the picker dialog
        // through updateLabel.
        view.setInputType(InputType.TYPE_NULL);

        // Earliest selectable date is two months before today
        int c_y = myCalendar.get(Calendar.YEAR);
        int c_m = myCalendar.get(Calendar.MONTH);
        int c_d = myCalendar.get(Calendar.DAY_OF_MONTH);
        // Months count from 0. In March (index 2) the limit becomes January of the same year. In
        // January or February the limit wraps to November or December of the year before.
        if(c_m == Calendar.JANUARY)
        {
            c_y--;
            c_m = Calendar.NOVEMBER;
        }
        else if(c_m == Calendar.FEBRUARY)
        {
            c_y--;
            c_m = Calendar.DECEMBER;
        }
        else
        {
            c_m-=2;
        }
        // These are final copies so the click listener can capture them; c_d is captured as it
        // stands.
        final int lower_limit_y = c_y;
        final int lower_limit_m = c_m;

        // The chosen date is written into myCalendar, so the next dialog opens on the last chosen
        // date and updateLabel formats it.
        final DatePickerDialog.OnDateSetListener date_from = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

        };

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dp1 = new DatePickerDialog(ViewOrderActivity.this, date_from, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                // The clone keeps myCalendar's time of day. Calendar is lenient by default, so a
                // day past the end of the limit month rolls forward. For example, day 30 in April
                // gives February 30, which becomes early March.
                Calendar prevMonth = (Calendar) myCalendar.clone();
                prevMonth.set(Calendar.YEAR, lower_limit_y);
                prevMonth.set(Calendar.MONTH, lower_limit_m);
                prevMonth.set(Calendar.DAY_OF_MONTH, c_d);
                dp1.getDatePicker().setMinDate(prevMonth.getTimeInMillis());
                System.out.println("YEAR : " + lower_limit_y + " MONTH : " + lower_limit_m+ " day : " + c_d);
                dp1.show();
            }
        });

        //SUB FM LIST
        Spinner spinner = findViewById(R.id.sub_fm_spinner);
        String fm_output = databaseHelper.getFms();
        String[] fm_array = fm_output.split("#");
        System.out.println("FM Output is"+fm_output);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, fm_array);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Choosing a sub-FM replaces the beat spinner's entries with that FM's beats. Android also
        // reports the first selection once the spinner is laid out, so the full beat list set
        // below is then replaced.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String sub_fm_name = parent.getItemAtPosition(position).toString();
                System.out.println("SELECTED SUB FM IS "+sub_fm_name);
                load_sub_fm_beats(sub_fm_name);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // With one FM the spinner and its label are hidden, but the spinner still holds that FM,
        // and load_list still reads and sends it.
        if(databaseHelper.getFmsCount()==1){
            Spinner spinner2 = findViewById(R.id.sub_fm_spinner);
            spinner2.setVisibility(View.GONE);
            TextView fm_label = findViewById(R.id.textView6_1);
            fm_label.setVisibility(View.GONE);
        }
        //BEAT LIST
        Spinner spinner1 = findViewById(R.id.beat_spinner);
        // This is the full beat list. It is shown only until the sub-FM spinner reports its first
        // selection.
        String output = databaseHelper.getBeat();
        String[] beat_array = output.split("#");
        System.out.println("Output is"+output);

        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, beat_array);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner1.setAdapter(adapter1);
    }

    private void updateLabel() {
        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        EditText editText1 = findViewById(R.id.editText5);
        editText1.setText(sdf.format(myCalendar.getTime()));
    }

    public void load_list(View view) {
        String dt = ((EditText) findViewById(R.id.editText5)).getText().toString();
        final String sub_fm_val = ((Spinner) findViewById(R.id.sub_fm_spinner)).getSelectedItem().toString();
        final String bt = ((Spinner) findViewById(R.id.beat_spinner)).getSelectedItem().toString();
        // Beat entries must read "name || id"; an entry without " || ", as the one empty entry when
        // there are no beats, is refused. The split runs before the empty-date check, so a beat must
        // be selected even when no date is set.
        String[] bt_array = bt.split(" \\|\\| ");
        if(bt_array.length < 2){
            Toast.makeText(this,"Please select a beat",Toast.LENGTH_LONG).show();
            return;
        }
        final String bt_name = bt_array[0];
        final String beat_id = bt_array[1];

        // Only an empty date is refused. Any text in the field came from the picker in dd/MM/yyyy.
        if(dt.equalsIgnoreCase("")){
            Toast.makeText(this,"Please Select Order Date",Toast.LENGTH_LONG).show();
        }
        else{
            listView = findViewById(R.id.list1);
            // Clearing the adapter first empties the view before the new local rows are set.
            listView.setAdapter(null);
            final String from = dt;

            String user_output = databaseHelper.getUser();
            String[] user_array = user_output.split("#");
            String fc = user_array[0];

            // Local rows come back as one "##"-separated string. An empty result still yields one
            // empty row, which call_order_edit ignores on tap.
            String local_orders = databaseHelper.getOrdersByDate(from, beat_id);

            String[] orders = local_orders.split("##");
            order_list = new ArrayList<String>(Arrays.asList(orders));

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, order_list);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String row = order_list.get(position);
                    call_order_edit(beat_id,bt_name,from,row);

                }
            });
            // The server request starts after the local list is shown, and its reply fills list2
            // later on the main thread.
            call_volley_get_orders(fc,beat_id,from,bt_name,sub_fm_val);
        }
    }

    /**
     * Replaces the beat spinner's adapter. The earlier selection is lost, and the first beat of
     * the new list becomes selected.
     */
    private void load_sub_fm_beats(String sub_fm_val){
        Spinner spinner1 = findViewById(R.id.beat_spinner);
        String output = databaseHelper.getBeatByFm(sub_fm_val);
        String[] beat_array = output.split("#");
        System.out.println("Output is"+output);

        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, beat_array);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner1.setAdapter(adapter1);
    }

    private void call_order_edit(String bt, String bt_name, String dt, String retail){
        String[] retail_array = retail.split(" \\|\\| ");
        if(retail_array.length < 2) return; // the one empty row of an empty list
        String retail_name = retail_array[0];
        String retail_id = retail_array[1];

        // dd/MM/yyyy splits into [dd, MM, yyyy], which are joined in reverse with "-" to give
        // yyyy-MM-dd.
        String[] dt_array = dt.split("\\/");
        String new_dt = dt_array[2]+"-"+dt_array[1]+"-"+dt_array[0];
        System.out.println(new_dt);

        Intent intent = new Intent(this, OrderEditActivity.class);
        intent.putExtra("beat_id", bt);
        intent.putExtra("retail_id", retail_id);
        intent.putExtra("beat_name", bt_name);
        intent.putExtra("retail_name", retail_name);
        intent.putExtra("order_date",new_dt);
        startActivity(intent);
    }

    /**
     * Does the same as call_order_edit but opens OrderEdit2Activity. setList uses it for rows that
     * came from the server.
     */
    private void call_order_edit2(String bt,String bt_name, String dt, String retail){
        String[] retail_array = retail.split(" \\|\\| ");
        if(retail_array.length < 2) return; // the one empty row of an empty list
        final String retail_name = retail_array[0];
        final String retail_id = retail_array[1];
        String[] dt_array = dt.split("\\/");
        final String new_dt = dt_array[2]+"-"+dt_array[1]+"-"+dt_array[0];
        System.out.println(new_dt);

        Intent intent = new Intent(this, OrderEdit2Activity.class);
        intent.putExtra("beat_id", bt);
        intent.putExtra("retail_id", retail_id);
        intent.putExtra("beat_name", bt_name);
        intent.putExtra("retail_name", retail_name);
        intent.putExtra("order_date",new_dt);
        startActivity(intent);
    }

    /**
     * Posts the date as dd/MM/yyyy, the user code, the beat id, the sub-FM and the connection file
     * name. On success it hands the raw reply to setList with the beat and date needed for later
     * taps.
     */
    private void call_volley_get_orders(final String fc,final String bt,final String dt, final String bt_name, final String sub_fm_val) {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        final String url = "https://www.retail-orders.example/retail/app_get_orders_by_date.php";
        final String con_file_name = databaseHelper.getConFile();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println(response);
                        setList(response,bt,bt_name,dt);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(ViewOrderActivity.this,error.getMessage(),Toast.LENGTH_LONG).show();

                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("od", dt);
                params.put("fc", fc);
                params.put("bid", bt);
                params.put("load", "yes");
                params.put("sub_fm_val", sub_fm_val);
                params.put("con_file_name", con_file_name);
                return params;
            }
        };
        // The first try waits 60 s and one retry waits 120 s, the same as the today's-status
        // request.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Server rows are "##"-separated like local ones. Each load replaces list2's adapter and its
     * click listener.
     */
    private void setList(String output, final String bt,final String bt_name, final String dt){
        String[] orders = output.split("##");
        listView2 = findViewById(R.id.list2);
        listView2.setAdapter(null);
        order_list2 = new ArrayList<String>(Arrays.asList(orders));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, order_list2);
        listView2.setAdapter(adapter);

        listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String row = order_list2.get(position);
                call_order_edit2(bt,bt_name,dt,row);

            }

        });
    }

}
