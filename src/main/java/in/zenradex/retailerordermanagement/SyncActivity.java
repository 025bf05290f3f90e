/*
 * Downloads items, beats and retailers from the server one after another, stores each record
 * through DatabaseHelper, then hands over to HomeActivity. Each step starts the next one only from
 * its success callback, so items always come first, then beats, then retailers. Beats and
 * retailers are both requested with the fc taken from the first '#'-separated field of the local
 * user record. Every request carries load=yes and the database's con_file_name and bypasses
 * Volley's cache. An error shows a toast and ends the chain, leaving this screen and its progress
 * bar visible.
 */
package in.zenradex.retailerordermanagement;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public class SyncActivity extends AppCompatActivity {

    DatabaseHelper databaseHelper;
    /**
     * Raw text of the latest items, beats and retailers answers. Each one is overwritten and read
     * only inside its own callback.
     */
    String Items = "";
    String Beats = "";
    String Retails = "";
    /**
     * Visible for the whole chain and hidden only after the retailers are stored.
     */
    ProgressBar progressBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);

        databaseHelper = new DatabaseHelper(this);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        // items, then beats, then retailers are loaded in a chain
        call_items_load();

    }

    /**
     * First step of the chain. It needs no fc.
     */
    private void call_items_load() {

        RequestQueue requestQueue = Volley.newRequestQueue(this);

        String con_file_name = databaseHelper.getConFile();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.orders.example/retail/app_load_retail_items.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Items = response;

                System.out.println(Items);
                // items are separated by '#', fields by '*'; a record short of its three fields, as the
                // one empty record of an empty list, is skipped
                String[] item_arr = Items.split("#");
                String Item_id,Item_name,Item_status;
                // For the answer "id*name*status#id2*name2*", both records split into three
                // fields, because limit -1 keeps the second record's empty status, so both are
                // stored. A record such as "id*name" gives two fields and is skipped.
                for(String val:item_arr){
                    String[] all = val.split("\\*", -1);
                    if(all.length < 3) continue;
                    Item_id = all[0];
                    Item_name = all[1];
                    Item_status = all[2];
                    databaseHelper.addItem(Item_id,Item_name,Item_status);

                }

                // fc is the first '#'-separated field of the local user record, and both later
                // steps receive it.
                String user = databaseHelper.getUser();
                String[] user_arr = user.split("#");
                String fc = user_arr[0];

                call_beat_load(fc);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the chain stops here. No later request is sent, and the progress bar
                // stays visible.
                Toast.makeText(SyncActivity.this, error.getMessage() + " error from item", Toast.LENGTH_LONG).show();
                System.out.println(error.getMessage() + " error from item");
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("load", "yes");
                hashMap.put("con_file_name", con_file_name);

                return hashMap;
            }

        };

        // Keeps Volley from answering from, or storing into, its response cache, so each sync
        // reads the server again.
        stringRequest.setShouldCache(false);

        // Each attempt may take up to 120 seconds, with Volley's default retry count and backoff.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120*1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(stringRequest);
    }

    /**
     * Second step, reached only after every item record has been handled.
     */
    private void call_beat_load(final String fc) {
        RequestQueue requestQueue_beat = Volley.newRequestQueue(this);

        String con_file_name = databaseHelper.getConFile();

        StringRequest stringRequest_beat = new StringRequest(Request.Method.POST, "https://www.orders.example/retail/app_load_beat.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Beats = response;

                System.out.println(Beats);
                // records are separated by "####", fields by "||"; a record short of its three fields,
                // as the one empty record of an empty list, is skipped
                String[] beat_arr = Beats.split("####");
                String Beat_id,Beat_name,Beat_fmcode;
                // "id||name||code" splits into three fields. "id||name||" also gives three, the
                // last one empty, because of the -1 limit.
                for(String val:beat_arr){
                    String[] all = val.split("\\|\\|", -1);
                    if(all.length < 3) continue;
                    System.out.println("BEAT IS " + all);
                    Beat_id = all[0];
                    Beat_name = all[1];
                    Beat_fmcode = all[2];
                    databaseHelper.addBeat(Beat_id,Beat_name,Beat_fmcode);

                }
                // Runs after the loop, so retailers are requested only once every beat has been
                // stored.
                call_retailer_load(fc);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(SyncActivity.this, error.getMessage() + " error from beat", Toast.LENGTH_LONG).show();
                System.out.println(error.getMessage() + " error from beat");
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> hashMap2 = new HashMap<String, String>();
                hashMap2.put("load", "yes");
                hashMap2.put("fc", fc);
                hashMap2.put("con_file_name", con_file_name);
                return hashMap2;
            }

        };

        stringRequest_beat.setShouldCache(false);

        stringRequest_beat.setRetryPolicy(new DefaultRetryPolicy(120*1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue_beat.add(stringRequest_beat);
    }

    /**
     * Last step. When it succeeds the sync ends and the app moves to the home screen.
     */
    private void call_retailer_load(final String fc) {


        RequestQueue requestQueue_retail = Volley.newRequestQueue(this);


        String con_file_name = databaseHelper.getConFile();

        StringRequest stringRequest_retail = new StringRequest(Request.Method.POST, "https://www.orders.example/retail/app_load_retailer.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Retails = response;

                System.out.println(Retails);
                // an empty last field is kept; a record short of its eight fields, as the one empty
                // record of an empty list, is skipped
                String[] retail_arr = Retails.split("####");
                String Retail_id,Retail_name,Retail_contact_no,Retail_address,Retail_category,Retail_beat_id,Retail_fmcode,Retail_status;
                for(String val:retail_arr){
                    // A record needs seven "||" separators to give the eight fields read below.
                    // Thanks to the -1 limit it still gives eight when the status at the end is
                    // empty.
                    String[] all = val.split("\\|\\|", -1);
                    if(all.length < 8) continue;
                    Retail_id = all[0];
                    Retail_name = all[1];
                    Retail_contact_no = all[2];
                    Retail_address = all[3];
                    Retail_category = all[4];
                    Retail_beat_id = all[5];
                    Retail_fmcode = all[6];
                    Retail_status = all[7];
                    databaseHelper.addRetail(Retail_id,Retail_name,Retail_contact_no,Retail_address,Retail_category,Retail_beat_id,Retail_fmcode,Retail_status);

                }

                // The progress bar is hidden only here. finish() does not stop the following
                // startActivity, so HomeActivity replaces this screen.
                progressBar.setVisibility(View.GONE);
                Intent i = new Intent(SyncActivity.this,HomeActivity.class);
                finish();
                startActivity(i);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(SyncActivity.this, error.getMessage() + " error from retail", Toast.LENGTH_LONG).show();
                System.out.println(error.getMessage() + " error from retail");
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> hashMap_ret = new HashMap<String, String>();
                hashMap_ret.put("load", "yes");
                hashMap_ret.put("fc", fc);
                hashMap_ret.put("con_file_name", con_file_name);
                return hashMap_ret;
            }

        };


        stringRequest_retail.setShouldCache(false);

        stringRequest_retail.setRetryPolicy(new DefaultRetryPolicy(120*1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue_retail.add(stringRequest_retail);
    }
}
