/*
 * Loads one retailer's order for a date and beat from the server, shows each item beside an
 * editable quantity field, and lets the user either save the edited order locally or upload it.
 * onCreate reads the intent extras and calls call_volley_order_details, whose reply goes to
 * load_details. load_details fills item_list and ids, which call_save and upload_order later read
 * in the same order to build a matching "*"-separated quantity list. An upload first goes through
 * a confirmation dialog and then call_volley_upload, whose "exist" answer can lead to
 * call_volley_replace.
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

public class OrderEdit2Activity extends AppCompatActivity {

    /**
     * retail_id, order_date and beat_id come from intent extras, and fmc from the stored user
     * string; all four are sent with each server request.
     */
    String retail_id,order_date,beat_id,fmc;
    DatabaseHelper databaseHelper;
    TextView dt_date,dt_retail,dt_beat;
    EditText val1,val2;
    /**
     * View ids given to the quantity fields by load_details, 100, 101 and so on in row order;
     * reading them in this order keeps each quantity at the same position as its name in
     * item_list.
     */
    List<Integer> ids = new ArrayList<>();
    /**
     * Item names from the server, each followed by "*", appended by load_details, for example
     * "Soap*Oil*".
     */
    String item_list ="";
    /**
     * Raw text of the last server reply, or "prob" after a network error; it starts as "nil".
     */
    String return_val="nil";
    /**
     * btn_upload is removed from the layout in onCreate when there is no connection, and hidden
     * while an upload is in flight.
     */
    Button btn_upload,btn_save ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_edit2);
        btn_upload = findViewById(R.id.button4);
        CheckConnection con = new CheckConnection();
        // Offline, the upload button is set to GONE, so the screen opens with only local saving on
        // offer.
        if (!con.isConnected(this)) {
            btn_upload.setVisibility(View.GONE);
        }
        beat_id = getIntent().getStringExtra("beat_id");
        retail_id = getIntent().getStringExtra("retail_id");
        order_date = getIntent().getStringExtra("order_date");
        String beat_name = getIntent().getStringExtra("beat_name");
        String retail_name = getIntent().getStringExtra("retail_name");
        databaseHelper = new DatabaseHelper(this);
        String user = databaseHelper.getUser();
        // fmc is the text before the first "#" of the stored user record, or the whole record if
        // it has no "#".
        fmc = user.split("#")[0];
        dt_date = findViewById(R.id.date_text);
        // order_date is expected as three "-"-separated parts and is shown in reverse order with
        // "/", so a value A-B-C displays as C/B/A; fewer than three parts would throw
        // ArrayIndexOutOfBoundsException.
        String[] dt =order_date.split("-");
        String new_date = dt[2]+"/"+dt[1]+"/"+dt[0];
        dt_date.setText("Date : "+new_date);
        dt_beat = findViewById(R.id.beat_text);
        dt_beat.setText("Beat Name : "+beat_name);
        dt_retail = findViewById(R.id.retail_text);
        dt_retail.setText("Shop Name : "+retail_name);
        // Rows are built only when this asynchronous request answers, so ids and item_list stay
        // empty until then and saving before that stores no items.
        call_volley_order_details(order_date,fmc,beat_id,retail_id);

    }
    /**
     * Called when the server answers "unauthorised": it clears the local database and returns to
     * MainActivity.
     */
    public void logout() {
        databaseHelper.clearDB();
        Intent intent = new Intent(this, MainActivity.class);
        finish();
        startActivity(intent);
    }
    /**
     * Click handler that saves the on-screen quantities to the local database. Fields are read in
     * ids order; an empty field counts as 0 and parseInt drops leading zeros, so fields "5", ""
     * and "007" give "5*0*7*".
     */
    public void call_save(View v){
        String qty_list ="";
        for (int j = 0; j < ids.size(); j++) {
            EditText t = findViewById(ids.get(j));
            String str = t.getText().toString();
            if(str.equalsIgnoreCase("")){
                str = "0";
            }
            str = String.valueOf(Integer.parseInt(str));
            qty_list += str+"*";
        }
        System.out.println(qty_list);
        EditText edt = findViewById(R.id.editText7);
        // A space is appended, so even an empty remark is stored as " ".
        String remark = edt.getText().toString()+" ";
        // item_list is passed unchanged, so the n-th name and the n-th quantity describe the same
        // item.
        boolean success = databaseHelper.addOrder(order_date,beat_id,retail_id,item_list,qty_list,remark);
        if(success){
            Toast.makeText(this, "Order Added Successfully  !", Toast.LENGTH_LONG).show();
        }
        else{
            Toast.makeText(this, "Some problem occurred !", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Click handler that builds qty_list exactly as call_save does, shows a preview pairing each
     * name with its quantity, and uploads only after the user confirms.
     */
    public void upload_order(View v){
        String qty_list ="";
        String final_str = "";
        for (int j = 0; j < ids.size(); j++) {
            EditText t = findViewById(ids.get(j));
            String str = t.getText().toString();
            if(str.equalsIgnoreCase("")){
                str = "0";
            }
            str = String.valueOf(Integer.parseInt(str));
            qty_list += str+"*";
        }
        EditText edt = findViewById(R.id.editText7);
        final String remark = edt.getText().toString()+" ";

        // split drops the trailing empty string left by the final "*", so "Soap*Oil*" gives two
        // entries; the count comes from the names, and each line reads like "Soap -> 5".
        int count = item_list.split("\\*").length;
        String[] item_names_f = item_list.split("\\*");
        String[] qty_list_f = qty_list.split("\\*");
        for(int k = 0;k<count;k++){
            final_str+= item_names_f[k]+" -> "+qty_list_f[k]+"\n";
        }
        System.out.println("in2");
        // Copied into a final local so the dialog's anonymous listener can capture it.
        final String fqty_list = qty_list;
        new AlertDialog.Builder(this)
                .setTitle("Order Preview & Confirmation")
                .setMessage(final_str+ " \nAre you sure to upload?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final Button btn_upload = findViewById(R.id.button4);
                        // INVISIBLE keeps the button's space in the layout while blocking a second
                        // tap; each response and error listener makes it visible again.
                        btn_upload.setVisibility(View.INVISIBLE);
                        call_volley_upload(order_date,fmc,beat_id,retail_id,item_list,fqty_list,remark);
                    }})
                .setNegativeButton(android.R.string.no, null).show();
    }
    /**
     * Posts the order as form fields together with the stored pass and con_file_name. The reply
     * text is matched case-insensitively against prob, exist, closed, unauthorised and ok; any
     * other text only restores the button. The request keeps Volley's default retry policy.
     */
    private void call_volley_upload(final String od, final String fc, final String bid, final String rid, final String itm_list, final String qty_list, final String remark){
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        final String pass = databaseHelper.getPass();
        final String con_file_name = databaseHelper.getConFile();
        StringRequest sr = new StringRequest(Request.Method.POST, "https://www.orders.example/retail/app_new_retail_order_upload.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        return_val = response;
                        System.out.println(return_val);
                        if(return_val.equalsIgnoreCase("prob")){
                            Toast.makeText(OrderEdit2Activity.this, "Some problem occurred !", Toast.LENGTH_LONG).show();
                        }
                        else if(return_val.equalsIgnoreCase("exist")){
                            new AlertDialog.Builder(OrderEdit2Activity.this)
                                    .setTitle("Warning")
                                    .setMessage("Order Already Uploaded. Do you want to replace it?")
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            call_volley_replace(od,fc,bid,rid,itm_list,qty_list,remark);
                                        }})
                                    .setNegativeButton(android.R.string.no, null).show();
                        }
                        else if(return_val.equalsIgnoreCase("closed")){
                            Toast.makeText(OrderEdit2Activity.this, "Order Already processed !", Toast.LENGTH_LONG).show();
                        }
                        else if(return_val.equalsIgnoreCase("unauthorised")){
                            logout();
                        }
                        else if(return_val.equalsIgnoreCase("ok")){
                            Toast.makeText(OrderEdit2Activity.this, "Order Uploaded Successfully", Toast.LENGTH_LONG).show();
                            databaseHelper.updateStatus(od,bid,rid);
                            Intent intent = new Intent(OrderEdit2Activity.this, HomeActivity.class);
                            startActivity(intent);
                        }
                        btn_upload.setVisibility(View.VISIBLE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(OrderEdit2Activity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                return_val="prob";
                btn_upload.setVisibility(View.VISIBLE);
            }
        }){
            // Volley sends this map as the POST form body; the "save" flag is "yes" here and in
            // the replace request.
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("od", od);
                params.put("fc", fc);
                params.put("bid", bid);
                params.put("rid", rid);
                params.put("itm_list", itm_list);
                params.put("qty_list",qty_list);
                params.put("remark", remark);
                params.put("save", "yes");
                params.put("pass", pass);
                params.put("con_file_name", con_file_name);
                return params;
            }
        };
        requestQueue.add(sr);
    }
    /**
     * Sends the same fields as call_volley_upload to the replace endpoint. It has no "exist"
     * branch, and on "ok" it stays on this screen after calling updateStatus.
     */
    private void call_volley_replace(final String od, final String fc, final String bid, final String rid, final String itm_list, final String qty_list, final String remark){
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        final String pass = databaseHelper.getPass();
        final String con_file_name = databaseHelper.getConFile();
        StringRequest sr = new StringRequest(Request.Method.POST, "https://www.orders.example/retail/app_replace_retail_order.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        return_val = response;
                        System.out.println(return_val);
                        if(return_val.equalsIgnoreCase("prob")){
                            Toast.makeText(OrderEdit2Activity.this, "Some problem occurred !", Toast.LENGTH_LONG).show();
                        }
                        else if(return_val.equalsIgnoreCase("closed")){
                            Toast.makeText(OrderEdit2Activity.this, "Order Already processed !", Toast.LENGTH_LONG).show();
                        }
                        else if(return_val.equalsIgnoreCase("unauthorised")){
                            logout();
                        }
                        else if(return_val.equalsIgnoreCase("ok")){
                            Toast.makeText(OrderEdit2Activity.this, "Order Re-Uploaded Successfully", Toast.LENGTH_LONG).show();
                            databaseHelper.updateStatus(od,bid,rid);
                        }
                        btn_upload.setVisibility(View.VISIBLE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(OrderEdit2Activity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                return_val="prob";
                btn_upload.setVisibility(View.VISIBLE);
            }
        }){
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("od", od);
                params.put("fc", fc);
                params.put("bid", bid);
                params.put("rid", rid);
                params.put("itm_list", itm_list);
                params.put("qty_list",qty_list);
                params.put("remark", remark);
                params.put("save", "yes");
                params.put("pass", pass);
                params.put("con_file_name", con_file_name);
                return params;
            }
        };
        // 60000 ms timeout with one retry and a backoff multiplier of 1.0, so a slow replace gets
        // one more full minute before the error listener runs.
        sr.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        requestQueue.add(sr);
    }


    /**
     * Asks the server for the saved order using "load" = "yes"; unlike the upload requests, it
     * sends no pass. The reply text goes unparsed to load_details.
     */
    private void call_volley_order_details(final String od, final String fc, final String bid, final String rid){
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        final String con_file_name = databaseHelper.getConFile();
        StringRequest sr = new StringRequest(Request.Method.POST, "https://www.orders.example/retail/app_get_order_details.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        load_details(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure leaves the table empty; the button is made visible even if onCreate
                // had set it to GONE.
                Toast.makeText(OrderEdit2Activity.this, "Network Problem Encountered !", Toast.LENGTH_LONG).show();
                return_val="prob";
                btn_upload.setVisibility(View.VISIBLE);
            }
        }){
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("od", od);
                params.put("fc", fc);
                params.put("bid", bid);
                params.put("rid", rid);
                params.put("load", "yes");
                params.put("con_file_name", con_file_name);
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f)); // infinite timeout
        requestQueue.add(sr);
    }
    // Response format: item names "*"-separated # quantities "*"-separated # remark; any other
    // answer, as "prob" for an order that the server doesn't hold, loads nothing
    private void load_details(String response_details){
        // A limit of -1 keeps trailing empty fields, so "Soap*Oil#5*0#" gives three parts with an
        // empty remark instead of two parts and an error toast.
        String[] details = response_details.split("#", -1);
        if(details.length < 3){
            Toast.makeText(this, "Some problem occurred !", Toast.LENGTH_LONG).show();
            return;
        }

        // The row count comes from the names; the quantity at the same index fills each row.
        String[] item_names = details[0].split("\\*");
        int count = item_names.length;
        String[] item_qty = details[1].split("\\*");
        String remarks = details[2];
        TableLayout tbl = findViewById(R.id.tableLayout);
        for(int j= 0;j<count;j++){
            String item_name = item_names[j];
            TableRow row= new TableRow(this);
            TextView item_text = new TextView(this);
            // Names are appended in row order, matching the ids added below, so later reads pair
            // them correctly.
            item_list += item_name+"*";
            item_text.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
            item_text.setText(item_name);
            item_text.setTextSize(17);
            item_text.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.MATCH_PARENT,1.0f));
            String qty_str = item_qty[j];
            // A zero quantity is shown as an empty field; call_save and upload_order turn empty
            // back into "0".
            if(qty_str.equalsIgnoreCase("0")){
                qty_str = "";
            }
            EditText qty_text = new EditText(this);
            qty_text.setText(qty_str);
            // Ids are 100 plus the row index, so the third row's field gets 102; call_save and
            // upload_order find the fields through these ids with findViewById.
            int id = 100+j;
            qty_text.setId(id);
            ids.add(id);
            // The numeric input type brings up a number keyboard for the quantity.
            qty_text.setInputType(InputType.TYPE_CLASS_NUMBER);
            qty_text.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
            qty_text.setTextSize(17);
            qty_text.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.MATCH_PARENT,1.0f));
            row.addView(item_text);
            row.addView(qty_text);
            tbl.addView(row);
        }
        // The remark field is filled with the third part of the reply.
        EditText edt = findViewById(R.id.editText7);
        edt.setText(remarks);
    }
}
