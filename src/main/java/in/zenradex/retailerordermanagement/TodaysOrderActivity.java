/*
 * Fetches today's order status for each shop of the signed-in user and shows it as a table with
 * one row per shop. onCreate builds the date and user code and passes them to
 * call_volley_get_status, which posts them to the server. A successful reply goes to create_list,
 * which parses it and appends the rows to the table. A failed request shows the error message in a
 * toast and adds no rows.
 */
package in.zenradex.retailerordermanagement;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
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
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TodaysOrderActivity extends AppCompatActivity {

    DatabaseHelper databaseHelper;
    private Calendar myCalendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todays_order);
        databaseHelper = new DatabaseHelper(this);
        myCalendar = Calendar.getInstance();
        // The date is today in dd/MM/yyyy with US digits. The user code is the part of the stored
        // user record before the first "#"; a record without "#" is sent whole.
        call_volley_get_status(new SimpleDateFormat("dd/MM/yyyy",Locale.US).format(myCalendar.getTime()),databaseHelper.getUser().split("#")[0]);
    }

    private void call_volley_get_status(final String od, final String fc){
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        final String url = "https://www.retail-orders.example/retail/app_get_todays_order_status.php";
        // The connection file name is read once, when the request is built, so getParams sends the
        // value as it was at call time.
        final String con_file_name = databaseHelper.getConFile();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println("TODAYS ORDER LIST "+response);
                        create_list(response);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(TodaysOrderActivity.this,error.getMessage(),Toast.LENGTH_LONG).show();
                        System.out.println("error occurred !");

                    }
                }
        )
        {
            // Volley calls getParams when it builds the POST body and sends these four pairs
            // form-encoded.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("od", od);
                params.put("fc", fc);
                params.put("get","yes");
                params.put("con_file_name", con_file_name);
                return params;
            }
        };
        // The first try waits 60 s and one retry is allowed. With a multiplier of 1.0 the retry
        // timeout becomes 60000 + 60000 × 1.0 = 120000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Rows are appended after whatever the table already holds; nothing is cleared first.
     */
    private void create_list(String data){
        TableLayout tl = findViewById(R.id.my_table);
        // Records are split on " || " (spaces included) and fields on " |0| ", e.g. "Shop |0| Beat
        // |0| Created". A record without three fields, as the one empty record of an empty
        // response, is skipped.
        String[] all_retails_array = data.split(" \\|\\| ");

        for(String retail_name : all_retails_array)
        {
            String[] retail_splitted = retail_name.split(" \\|0\\| ");
            if(retail_splitted.length < 3) continue;

            String retail_shop_name = retail_splitted[0];
            String retail_beat = retail_splitted[1];
            String retail_status = retail_splitted[2];

            TableRow tr = new TableRow(this);
            // Row margins are set in pixels, 8 on each side.
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(8, 8, 8, 8);
            tr.setLayoutParams(layoutParams);

            // Width 0 with weight 1 for each of the three cells splits the row into three equal
            // columns whatever the text length.
            TableRow.LayoutParams layoutParams2 = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1);
            layoutParams2.setMargins(5, 5, 5, 5);

            TextView tv = new TextView(this);
            tv.setLayoutParams(layoutParams2);
            tv.setText(retail_shop_name);
            tv.setGravity(Gravity.CENTER);

            TextView tv2 = new TextView(this);
            tv2.setLayoutParams(layoutParams2);
            tv2.setText(retail_beat);
            tv2.setGravity(Gravity.CENTER);

            TextView tv3 = new TextView(this);
            tv3.setLayoutParams(layoutParams2);
            tv3.setText(retail_status);
            tv3.setGravity(Gravity.CENTER);
            // The match ignores case. "Created" shows in red and "Uploaded" in green; any other
            // status keeps the default text colour.
            if(retail_status.equalsIgnoreCase("Created")){
                tv3.setTextColor(Color.RED);
            }
            else if(retail_status.equalsIgnoreCase("Uploaded")){
                tv3.setTextColor(Color.GREEN);
            }
            System.out.println(retail_status);

            tr.addView(tv);
            tr.addView(tv2);
            tr.addView(tv3);

            tl.addView(tr);
        }
    }


}
