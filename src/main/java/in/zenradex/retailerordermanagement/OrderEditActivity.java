/*
 * Shows one stored retail order for editing and sends it to the server. onCreate reads the beat,
 * retailer and date from the launching Intent, loads the order from DatabaseHelper and builds one
 * table row per item, each with a numeric field whose generated id is kept in ids. call_save reads
 * those fields back in row order into a '*'-joined quantity string and updates or inserts the
 * local order. upload_order does the same save, then after a confirmation dialog posts the order
 * with call_volley_upload. An "exist" answer offers call_volley_replace, and the handlers of both
 * requests show the upload button again when a reply or error arrives.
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
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderEditActivity extends AppCompatActivity {

    /**
     * The order key comes from the Intent in onCreate, and fmc is the first '#'-separated field of
     * the stored user record; all four are sent with every upload and replace request.
     */
    String order_date, beat_id, retail_id, fmc;
    /**
     * Ids of the per-item quantity fields, kept in the same order as the names in item_list, so
     * index i in both refers to the same item.
     */
    List<Integer> ids = new ArrayList<Integer>();
    /**
     * Item names, each followed by '*', built once in onCreate; Java's split drops the trailing
     * empty entry, so splitting on '*' gives exactly the names.
     */
    String item_list = "";
    EditText val1, val2;
    DatabaseHelper databaseHelper;
    /**
     * Last answer from the server, overwritten by each response handler and set to "prob" on a
     * network error.
     */
    String return_val = "nil";
    Button btn_save, btn_upload;
    TextView dt_beat, dt_retail, dt_date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_edit);

        // The upload button is hidden only when there is no connection at the moment the screen
        // opens; nothing here shows it again if the connection returns later.
        btn_upload = findViewById(R.id.button4);
        CheckConnection cc = new CheckConnection();
        boolean net = cc.isConnected(OrderEditActivity.this);
        if (net == false) {
            btn_upload.setVisibility(View.GONE);
        }

        beat_id = getIntent().getStringExtra("beat_id");
        retail_id = getIntent().getStringExtra("retail_id");
        order_date = getIntent().getStringExtra("order_date");

        String beat_name = getIntent().getStringExtra("beat_name");
        String retail_name = getIntent().getStringExtra("retail_name");

        databaseHelper = new DatabaseHelper(this);
        String user = databaseHelper.getUser();
        String u[] = user.split("#");
        fmc = u[0];

        dt_date = findViewById(R.id.date_text);
        // order_date is read as year-month-day separated by '-', and the parts are reversed for
        // display as day/month/year; a date without two dashes makes the index 2 lookup throw.
        String date_parts[] = order_date.split("-");
        String date_is = date_parts[2] + "/" + date_parts[1] + "/" + date_parts[0];
        dt_date.setText("Date : " + date_is);

        dt_beat = findViewById(R.id.beat_text);
        dt_beat.setText("Beat Name : " + beat_name);

        dt_retail = findViewById(R.id.retail_text);
        dt_retail.setText("Shop Name : " + retail_name);

        // The result is read as three '#'-separated fields: item names joined by '*', quantities
        // joined by '*' in the same order, and the remark.
        String order_details = databaseHelper.getOrderDetails(order_date, beat_id, retail_id);
        String details[] = order_details.split("#");

        String item_names[] = details[0].split("\\*");
        int leng = item_names.length;
        String quantities[] = details[1].split("\\*");
        String remark = details[2];

        TableLayout tl = findViewById(R.id.tableLayout);
        // One row per item name; quantities[i] is read for each i, so the quantity list needs at
        // least as many entries as the name list.
        for (int i = 0; i < leng; i++) {
            String item_name = item_names[i];

            TableRow tr=new TableRow(OrderEditActivity.this);
            TextView tv=new TextView(this);

            item_list += item_name + "*";
            tv.setGravity(Gravity.CENTER);
            tv.setText(item_name);
            tv.setTextSize(17);
            tv.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
                    TableRow.LayoutParams.FILL_PARENT, 1.0f));

            String qty = quantities[i];
            // A stored quantity of "0" shows as an empty field, and the save methods turn an empty
            // field back into "0", so untouched items keep their value; names "A*B" with
            // quantities "3*0" show "3" and an empty field.
            if (qty.equalsIgnoreCase("0")) {
                qty = "";
            }

            EditText et = new EditText(this);
            et.setText(qty);
            // Ids start at 100 and rise by one per row, and are recorded in ids so the save and
            // upload methods can find each field again.
            int edt_id = 100 + i;
            et.setId(edt_id);
            ids.add(edt_id);
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
            et.setGravity(Gravity.CENTER);
            et.setTextSize(17);
            et.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
                    TableRow.LayoutParams.FILL_PARENT, 1.0f));

            tr.addView(tv);
            tr.addView(et);

            tl.addView(tr);
        }

        EditText et = findViewById(R.id.editText7);
        et.setText(remark);
    }

    /**
     * Runs when the server answers "unauthorised": wipes the local database and returns to
     * MainActivity, finishing this screen so Back does not lead to it.
     */
    public void logout() {
        databaseHelper.clearDB();
        Intent intent = new Intent(OrderEditActivity.this, MainActivity.class);
        finish();
        startActivity(intent);
    }

    public void call_save(View v) {
        // Rebuilds the quantity string in row order: an empty field becomes "0" and any other
        // value passes through parseInt, so "007" is stored as "7"; entering "2" and leaving a
        // second field empty gives "2*0*".
        String qty_name = "";
        for (int i = 0; i < ids.size(); i++) {
            EditText e = findViewById(ids.get(i));
            String qty = e.getText().toString();
            String qt = "0";
            if (!qty.equalsIgnoreCase("")) {
                qt = String.valueOf(Integer.parseInt(qty));
            }
            qty_name += qt + "*";
        }
        System.out.println(qty_name);

        EditText e = findViewById(R.id.editText7);
        String remark = e.getText().toString();
        // The appended space keeps the stored remark from ever being an empty string, even when
        // the field is blank.
        remark += " ";

        // An existing order for this beat, retailer and date is updated; otherwise a new one is
        // inserted with the same data.
        if (databaseHelper.checkOrder(beat_id, retail_id, order_date) == true) {
            boolean res = databaseHelper.updateOrder(order_date,beat_id,retail_id,item_list,qty_name,remark);
            if (res) {
                Toast.makeText(this, "Order Saved Successfully  !", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Some problem occurred !", Toast.LENGTH_LONG).show();
            }
        } else {
            boolean res = databaseHelper.addOrder(order_date,beat_id,retail_id,item_list,qty_name,remark);
            if (res) {
                Toast.makeText(this, "Order Added Successfully  !", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Some problem occurred !", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds the same quantity string as call_save and saves the order locally first; the upload
     * confirmation appears only when that save succeeds.
     */
    public void upload_order(View v) {
        String qty_name = "";
        for (int i = 0; i < ids.size(); i++) {
            EditText e = findViewById(ids.get(i));
            String qty = e.getText().toString();
            String qt = "0";
            if (!qty.equalsIgnoreCase("")) {
                qt = String.valueOf(Integer.parseInt(qty));
            }
            qty_name += qt + "*";
        }

        EditText e = findViewById(R.id.editText7);
        final String remark = e.getText().toString() + " ";

        final String final_qty = qty_name;
        String message = "";
        // The preview pairs names and quantities by index; item_list "A*B*" with final_qty "2*0*"
        // gives "A -> 2" and "B -> 0" on separate lines.
        int count = item_list.split("\\*").length;

        String item_names[] = item_list.split("\\*");
        String qty_values[] = final_qty.split("\\*");
        for (int i = 0; i < count; i++) {
            message += item_names[i] + " -> " + qty_values[i] + "\n";
        }

        boolean res;
        if (databaseHelper.checkOrder(beat_id, retail_id, order_date) == true) {
            res = databaseHelper.updateOrder(order_date,beat_id,retail_id,item_list,final_qty,remark);
        } else {
            res = databaseHelper.addOrder(order_date,beat_id,retail_id,item_list,final_qty,remark);
        }
        if (res) {
            System.out.println("in 1");
            new AlertDialog.Builder(this)
                    .setTitle("Order Preview & Confirmation")
                    .setMessage(message +" \nAre you sure to upload?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The upload button is hidden while the request is outstanding so it
                            // cannot be pressed twice; the response and error handlers make it
                            // visible again.
                            Button b = findViewById(R.id.button4);
                            b.setVisibility(View.INVISIBLE);
                            call_volley_upload(order_date, fmc, beat_id, retail_id, item_list, final_qty, remark);
                        }})
                    .setNegativeButton(android.R.string.no, null).show();
        } else {
            Toast.makeText(this, "Some problem occurred !", Toast.LENGTH_LONG).show();
        }
    }

    //order upload
    private void call_volley_upload(final String od, final String fc, final String bid, final String rid,
                                    final String itm_list, final String qty_list, final String remark) {
        // Posts the order as form fields together with the stored password and connection file
        // name, and acts on the plain-text answer.
        RequestQueue queue = Volley.newRequestQueue(this);
        String url = "https://www.retail-orders.example/retail/app_new_retail_order_upload.php";
        String pass = databaseHelper.getPass();
        String con_file_name = databaseHelper.getConFile();

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new com.android.volley.Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Answers are compared case-insensitively: "prob" and "closed" only show a
                        // toast, "exist" asks whether to call call_volley_replace with the same
                        // arguments, "unauthorised" logs out, and "ok" marks the local order
                        // uploaded and opens HomeActivity. Any other text only restores the
                        // button.
                        return_val = response;
                        System.out.println(response);
                        if (return_val.equalsIgnoreCase("prob")) {
                            Toast.makeText(OrderEditActivity.this, "Some problem occurred !", Toast.LENGTH_LONG).show();
                        } else if (return_val.equalsIgnoreCase("exist")) {
                            new AlertDialog.Builder(OrderEditActivity.this)
                                    .setTitle("Warning")
                                    .setMessage("Order Already Uploaded. Do you want to replace it?")
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            call_volley_replace(od, fc, bid, rid, itm_list, qty_list, remark);
                                        }})
                                    .setNegativeButton(android.R.string.no, null).show();
                        } else if (return_val.equalsIgnoreCase("closed")) {
                            Toast.makeText(OrderEditActivity.this, "Order Already processed !", Toast.LENGTH_LONG).show();
                        } else if (return_val.equalsIgnoreCase("unauthorised")) {
                            logout();
                        } else if (return_val.equalsIgnoreCase("ok")) {
                            Toast.makeText(OrderEditActivity.this, "Order Uploaded Successfully", Toast.LENGTH_LONG).show();
                            databaseHelper.updateStatus(od, bid, rid);
                            Intent intent = new Intent(OrderEditActivity.this, HomeActivity.class);
                            startActivity(intent);
                        }

                        // Runs for every answer, including one that matches no branch, so the
                        // button comes back after each reply.
                        Button b = findViewById(R.id.button4);
                        b.setVisibility(View.VISIBLE);
                    }

                },
                new com.android.volley.Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(OrderEditActivity.this, "Network Problem Encountered !", Toast.LENGTH_LONG).show();
                        return_val = "prob";
                        Button b = findViewById(R.id.button4);
                        b.setVisibility(View.VISIBLE);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("od", od);
                params.put("fc", fc);
                params.put("bid", bid);
                params.put("rid", rid);
                params.put("itm_list", itm_list);
                params.put("qty_list", qty_list);
                params.put("remark", remark);
                params.put("save", "yes");
                params.put("pass", pass);
                params.put("con_file_name", con_file_name);
                return params;
            }
        };
        // Volley's DefaultRetryPolicy with a 0 ms initial timeout, one retry and a backoff
        // multiplier of 1; the retry timeout grows by timeout times multiplier, so it stays 0 on
        // the retry.
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1);
        postRequest.setRetryPolicy(policy);
        queue.add(postRequest);
    }

    /**
     * Posts the same fields as call_volley_upload to the replace endpoint and handles the same
     * answers except "exist"; on "ok" it marks the local order uploaded but stays on this screen.
     */
    private void call_volley_replace(final String od, final String fc, final String bid, final String rid,
                                     final String itm_list, final String qty_list, final String remark) {
        RequestQueue queue = Volley.newRequestQueue(this);
        String url = "https://www.retail-orders.example/retail/app_replace_retail_order.php";
        String pass = databaseHelper.getPass();
        String con_file_name = databaseHelper.getConFile();

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new com.android.volley.Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        return_val = response;
                        System.out.println(response);
                        if (return_val.equalsIgnoreCase("prob")) {
                            Toast.makeText(OrderEditActivity.this, "Some problem occurred !", Toast.LENGTH_LONG).show();
                        } else if (return_val.equalsIgnoreCase("closed")) {
                            Toast.makeText(OrderEditActivity.this, "Order Already processed !", Toast.LENGTH_LONG).show();
                        } else if (return_val.equalsIgnoreCase("unauthorised")) {
                            logout();
                        } else if (return_val.equalsIgnoreCase("ok")) {
                            Toast.makeText(OrderEditActivity.this, "Order Re-Uploaded Successfully", Toast.LENGTH_LONG).show();
                            databaseHelper.updateStatus(od, bid, rid);
                        }
                        Button b = findViewById(R.id.button4);
                        b.setVisibility(View.VISIBLE);
                    }

                },
                new com.android.volley.Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(OrderEditActivity.this, "Network Problem Encountered !", Toast.LENGTH_LONG).show();
                        return_val = "prob";
                        Button b = findViewById(R.id.button4);
                        b.setVisibility(View.VISIBLE);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("od", od);
                params.put("fc", fc);
                params.put("bid", bid);
                params.put("rid", rid);
                params.put("itm_list", itm_list);
                params.put("qty_list", qty_list);
                params.put("remark", remark);
                params.put("save", "yes");
                params.put("pass", pass);
                params.put("con_file_name", con_file_name);
                return params;
            }
        };
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1);
        postRequest.setRetryPolicy(policy);
        queue.add(postRequest);
    }
}
