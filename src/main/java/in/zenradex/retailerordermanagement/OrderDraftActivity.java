/*
 * Builds an order-entry screen for one retailer on one date, with one row per item from the local
 * database and a numeric quantity field in each row. The fields are read back through the view ids
 * recorded in onCreate and joined into "*"-separated item and quantity strings that line up by
 * position. Saving writes them to the local database, as an update if an order already exists for
 * that beat, retailer and date and as an insert otherwise. Uploading does the same local save,
 * shows a preview, and after confirmation posts the order with Volley; the server's text reply
 * picks the next step: a replace request, logout, a status update with navigation, or a toast.
 */
package in.zenradex.retailerordermanagement;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderDraftActivity extends AppCompatActivity {

    /**
     * All come from the launching intent except fmc, which is the first "#"-separated field of the
     * stored user record and is sent as "fc".
     */
    String sub_fm_val,beat_id,retail_id,order_date,b_nm,r_nm,fmc;
    TextView dt_date,dt_beat,dt_retail;
    DatabaseHelper databaseHelper;
    /**
     * View ids of the quantity fields in row order, matching the order of names in item_list; both
     * are filled once in onCreate and later read by position.
     */
    List<Integer> ids = new ArrayList<>();
    /**
     * Item names, each followed by "*", e.g. "Soap*Oil*"; built in onCreate and sent unchanged
     * with every save and upload.
     */
    String item_list="";
    EditText val1,val2;
    /**
     * Holds the last server reply text, or "prob" after a network error.
     */
    String return_val = "nil";
    Button btn_save,btn_upload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_draft);

        btn_upload = findViewById(R.id.button4);
        // The upload button is hidden only when there is no connection at creation time;
        // connectivity is not checked again later.
        CheckConnection check = new CheckConnection();
        if (!check.isConnected(OrderDraftActivity.this)) {
            btn_upload.setVisibility(View.GONE);
        }
        Intent i = getIntent();
        sub_fm_val = i.getStringExtra("sub_fm_val");
        beat_id = i.getStringExtra("beat_id");
        retail_id = i.getStringExtra("retail_id");
        order_date = i.getStringExtra("order_date");
        b_nm = i.getStringExtra("beat_name");
        r_nm = i.getStringExtra("retail_name");
        databaseHelper = new DatabaseHelper(OrderDraftActivity.this);
        String user_all = databaseHelper.getUser();
        // split always returns at least one element, so index 0 exists even when the user record
        // contains no "#".
        String[] user_details = user_all.split("#");
        fmc = user_details[0];

        System.out.println("SUB FM VAL IS "+sub_fm_val);
        dt_date = findViewById(R.id.date_text);
        // order_date must have three "-"-separated parts in year-month-day order, e.g.
        // "YYYY-MM-DD" is shown as "DD/MM/YYYY"; fewer parts make the index access throw.
        String[] date1 = order_date.split("-");
        String final_date = date1[2]+"/"+date1[1]+"/"+date1[0];
        dt_date.setText("Date : "+final_date);
        dt_beat = findViewById(R.id.beat_text);
        dt_beat.setText("Beat Name : "+b_nm);
        dt_retail = findViewById(R.id.retail_text);
        dt_retail.setText("Shop Name : "+r_nm);

        String items_all = databaseHelper.getAllItems();
        // One table row is built for each "#"-separated item; an empty string still yields one row
        // with a blank name.
        String items[] = items_all.split("#");

        int total_items = items.length;

        TableLayout stk = findViewById(R.id.tableLayout);


        for (int x=0;x<total_items;x++){
            String item_name = items[x];

            TableRow tbrow = new TableRow(this);
            TextView tv0 = new TextView(this);
            // Names are appended in row order so position j in item_list matches the field with id
            // 100 + j.
            item_list = item_list+item_name+"*";
            tv0.setGravity(Gravity.CENTER);
            tv0.setText(item_name);
            tv0.setTextSize(17);
            tv0.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 1f));
            EditText txt = new EditText(this);
            // Row x gets id 100 + x, so the third row is 102; ids keeps the same order for the
            // readers in call_save and upload_order.
            txt.setId( 100 + x);
            ids.add(100 + x);
            // The number input class limits entry to digits, so parseInt later sees digit strings,
            // though a value past the int range would still make it throw.
            txt.setInputType(InputType.TYPE_CLASS_NUMBER);
            txt.setGravity(Gravity.CENTER);
            txt.setTextSize(17);
            txt.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 1f));

            tbrow.addView(tv0);
            tbrow.addView(txt);

            stk.addView(tbrow);
        }
        dt_date.requestFocus();
    }

    /**
     * Clears the local database and returns to MainActivity, finishing this screen; used when the
     * server replies "unauthorised".
     */
    public void logout(){
        //Clear the local database
        databaseHelper.clearDB();

        Intent ii = new Intent(OrderDraftActivity.this, MainActivity.class);
        finish();
        startActivity(ii);
    }

    /**
     * Reads each quantity field in ids order: a blank field becomes "0", and any other text goes
     * through parseInt and back, which drops leading zeros, e.g. "007" becomes "7". For fields "",
     * "007" the result is "0*7*", aligned with item_list.
     */
    public void call_save(View view){
        String qty_list="";
        for(int id:ids){
            EditText val = findViewById(id);
            String val_from_edittext = val.getText().toString();
            if(val_from_edittext.equalsIgnoreCase("")){
                val_from_edittext="0";
            }else{
                val_from_edittext = String.valueOf(Integer.parseInt(val_from_edittext));
            }
            qty_list = qty_list + val_from_edittext +"*";
        }
        System.out.println(qty_list);
        // A space is appended so the remark is never empty, e.g. "" is stored as " ".
        String remark = ((EditText) findViewById(R.id.editText7)).getText().toString() + " ";
        // checkOrder picks between updating the existing local order for this beat, retailer and
        // date or adding a new one; the toast text shows which path ran.
        boolean check = databaseHelper.checkOrder(beat_id,retail_id,order_date);
        boolean success = false;
        if(check){
            success = databaseHelper.updateOrder(order_date,beat_id,retail_id,item_list,qty_list,remark);
            if(success){
                Toast ts = Toast.makeText(OrderDraftActivity.this, "Order Saved Successfully  !", Toast.LENGTH_LONG);
                ts.show();
            }else{
                Toast ts = Toast.makeText(OrderDraftActivity.this, "Some problem occurred !", Toast.LENGTH_LONG);
                ts.show();
            }
        }else{
            success = databaseHelper.addOrder(order_date,beat_id,retail_id,item_list,qty_list,remark);
            if(success){
                Toast ts = Toast.makeText(OrderDraftActivity.this, "Order Added Successfully  !", Toast.LENGTH_LONG);
                ts.show();
            }else{
                Toast ts = Toast.makeText(OrderDraftActivity.this, "Some problem occurred !", Toast.LENGTH_LONG);
                ts.show();
            }
        }
    }

    /**
     * Builds qty_list the same way as call_save, saves locally, and shows the confirmation dialog
     * only if that save succeeded.
     */
    public void upload_order(View view){
        String qty_list="";
        for(int id:ids) {
            EditText val = findViewById(id);
            String val_from_edittext = val.getText().toString();
            if (val_from_edittext.equalsIgnoreCase("")) {
                val_from_edittext = "0";
            } else {
                val_from_edittext = String.valueOf(Integer.parseInt(val_from_edittext));
            }
            qty_list = qty_list + val_from_edittext + "*";
        }
        boolean success = false;
        String remark = ((EditText) findViewById(R.id.editText7)).getText().toString() + " ";
        // split drops trailing empty strings, so "A*B*" gives two names; qty_list has one
        // non-empty entry per id, so for these rows both arrays are the same length and the
        // preview reads "A -> 0" and so on.
        int nu_length = item_list.split("\\*").length;
        String[] item_list_p = item_list.split("\\*");
        String[] qty_list_p = qty_list.split("\\*");

        String order_pre_val="";
        for(int j=0;j<nu_length;j++){
            String name_temp = item_list_p[j];
            String val_temp = qty_list_p[j];
            String str = name_temp + " -> " + val_temp+"\n";
            order_pre_val = order_pre_val + str;
        }
        boolean check = databaseHelper.checkOrder(beat_id,retail_id,order_date);
        if(check){
            success = databaseHelper.updateOrder(order_date,beat_id,retail_id,item_list,qty_list,remark);
            System.out.println("Update order called !");
        }else{
            success = databaseHelper.addOrder(order_date,beat_id,retail_id,item_list,qty_list,remark);
            System.out.println("Add order called");
        }
        if(success){
            // Copied into a final local so the anonymous click listener can capture it.
            final String final_qty_list = qty_list;
            new AlertDialog.Builder(OrderDraftActivity.this)
                    .setTitle("Order Preview & Confirmation")
                    .setMessage(order_pre_val+" \nAre you sure to upload?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The upload button stays hidden while the request runs; it is shown
                            // again on a network error and on the "non_productive", "prob",
                            // "closed" and "ok" replies, or after a replace request finishes.
                            findViewById(R.id.button4).setVisibility(View.INVISIBLE);
                            call_volley_upload(order_date,fmc,beat_id,retail_id,item_list,final_qty_list,remark);
                        }})
                    .setNegativeButton(android.R.string.no, null).show();
        }else{
            Toast ts = Toast.makeText(OrderDraftActivity.this, "Some problem occurred !", Toast.LENGTH_LONG);
            ts.show();
        }
    }

    /**
     * Creates a new request queue for each call and compares the reply case-insensitively against
     * fixed words; a reply matching none of them leaves the upload button hidden.
     */
    private void call_volley_upload(final String od,final String fc,final String bid,final String rid,final String itm_list,final String qty_list,final String remark) {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        String url = "https://www.retailorders.example/retail/app_new_retail_order_upload.php";        //Creating a string request
        final String pass = databaseHelper.getPass();
        final String con_file_name = databaseHelper.getConFile();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        return_val = response;
                        System.out.println(return_val);
                        if(return_val.equalsIgnoreCase("non_productive")){
                            System.out.println("ENTERED");
                            Toast ts = Toast.makeText(OrderDraftActivity.this, "Order Uploaded as Non Productive. Can not be replaced !", Toast.LENGTH_LONG);
                            ts.show();
                            findViewById(R.id.button4).setVisibility(View.VISIBLE);
                        }else if(return_val.equalsIgnoreCase("prob")){
                            Toast ts = Toast.makeText(OrderDraftActivity.this, "Some problem occurred !", Toast.LENGTH_LONG);
                            ts.show();
                            findViewById(R.id.button4).setVisibility(View.VISIBLE);
                        }else if(return_val.equalsIgnoreCase("exist")){
                            // On "exist" the user is asked whether to replace; yes sends the same
                            // values through call_volley_replace, and the button stays hidden
                            // until that request ends.
                            new AlertDialog.Builder(OrderDraftActivity.this)
                                    .setTitle("Warning")
                                    .setMessage("Order Already Uploaded. Do you want to replace it?")
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            call_volley_replace(od,fc,bid,rid,itm_list,qty_list,remark);
                                        }})
                                    .setNegativeButton(android.R.string.no, null).show();
                        }else if(return_val.equalsIgnoreCase("closed")){
                            Toast ts = Toast.makeText(OrderDraftActivity.this, "Order Already processed !", Toast.LENGTH_LONG);
                            ts.show();
                            findViewById(R.id.button4).setVisibility(View.VISIBLE);
                        }else if(return_val.equalsIgnoreCase("unauthorised")){
                            System.out.println("unauthorised");
                            logout();
                        }else if(return_val.equalsIgnoreCase("ok")){
                            Toast ts = Toast.makeText(OrderDraftActivity.this, "Order Uploaded Successfully", Toast.LENGTH_LONG);
                            ts.show();
                            findViewById(R.id.button4).setVisibility(View.VISIBLE);
                            // Only the "ok" reply calls updateStatus for this date, beat and
                            // retailer and then opens SelectOrderActivity for the same shop and
                            // date.
                            databaseHelper.updateStatus(od,bid,rid);
                            Intent ii = new Intent(OrderDraftActivity.this, SelectOrderActivity.class);
                            ii.putExtra("retailid_p",rid);
                            // Shop and beat are passed as "name || id", e.g. r_nm "Shop" with rid
                            // "12" gives "Shop || 12".
                            String shop_det = r_nm + " || " + rid;
                            ii.putExtra("retail_all",shop_det);
                            ii.putExtra("date_p",od);
                            String beat_det = b_nm + " || " + bid;
                            ii.putExtra("beat_all",beat_det);
                            startActivity(ii);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast ts = Toast.makeText(OrderDraftActivity.this, "Network Problem Encountered !", Toast.LENGTH_LONG);
                        ts.show();
                        // A network failure is recorded as "prob", the same word the server uses
                        // for its own problem reply, and the button is restored so the user can
                        // try again.
                        return_val = "prob";
                        findViewById(R.id.button4).setVisibility(View.VISIBLE);
                    }
                })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Form fields posted with the request; "save" is always "yes", and sub_fm_val is
                // sent only by this upload request, not by the replace request.
                Map<String, String> params= new HashMap<>();
                params.put("od",od);
                params.put("fc",fc);
                params.put("bid",bid);
                params.put("rid",rid);
                params.put("itm_list",itm_list);
                params.put("qty_list",qty_list);
                params.put("remark",remark);
                params.put("save","yes");
                params.put("pass",pass);
                params.put("sub_fm_val",sub_fm_val);
                params.put("con_file_name",con_file_name);
                return params;
            }
        };
        // The first argument is the initial timeout in milliseconds and the second is the maximum
        // retry count, so Volley tries once more after a failed attempt, using the default backoff
        // multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        //Adding request to the queue
        requestQueue.add(stringRequest);
    }

    /**
     * Sends the same order fields as call_volley_upload, except sub_fm_val, to the replace
     * endpoint; it is reached only after the user confirms replacing an order the server reported
     * as "exist".
     */
    private void call_volley_replace(final String od,final String fc,final String bid,final String rid,final String itm_list,final String qty_list,final String remark) {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        String url = "https://www.retailorders.example/retail/app_replace_retail_order.php";
        final String pass = databaseHelper.getPass();

        final String con_file_name = databaseHelper.getConFile();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        return_val = response;
                        System.out.println(return_val);
                        // Unlike the upload handler, "closed" here shows only the toast and relies
                        // on the unconditional line below to restore the button.
                        if(return_val.equalsIgnoreCase("prob")){
                            Toast ts = Toast.makeText(OrderDraftActivity.this, "Some problem occurred !", Toast.LENGTH_LONG);
                            ts.show();
                            findViewById(R.id.button4).setVisibility(View.VISIBLE);
                        }else if(return_val.equalsIgnoreCase("closed")){
                            Toast ts = Toast.makeText(OrderDraftActivity.this, "Order Already processed !", Toast.LENGTH_LONG);
                            ts.show();
                        }else if(return_val.equalsIgnoreCase("unauthorised")){
                            logout();
                        }else if(return_val.equalsIgnoreCase("ok")){
                            Toast ts = Toast.makeText(OrderDraftActivity.this, "Order Re-Uploaded Successfully", Toast.LENGTH_LONG);
                            ts.show();
                            // On "ok" the local status is updated, but the screen stays here
                            // instead of opening SelectOrderActivity as the upload handler does.
                            databaseHelper.updateStatus(od,bid,rid);
                        }
                        // Runs after every reply, including unrecognised ones and after logout, so
                        // the button is always shown again once the replace request answers.
                        findViewById(R.id.button4).setVisibility(View.VISIBLE);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast ts = Toast.makeText(OrderDraftActivity.this, "Network Problem Encountered !", Toast.LENGTH_LONG);
                        ts.show();
                        // As in the upload error handler, the failure is stored as "prob" and the
                        // button is restored.
                        return_val = "prob";
                        findViewById(R.id.button4).setVisibility(View.VISIBLE);
                    }
                })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params= new HashMap<>();
                params.put("od",od);
                params.put("fc",fc);
                params.put("bid",bid);
                params.put("rid",rid);
                params.put("itm_list",itm_list);
                params.put("qty_list",qty_list);
                params.put("remark",remark);
                params.put("save","yes");
                params.put("pass",pass);
                params.put("con_file_name",con_file_name);
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        //Adding request to the queue
        requestQueue.add(stringRequest);
    }
}
