/*
 * Creates a new retailer from a form holding a beat, a category, a shop name, a contact and an
 * address. new_retail_button_click checks the beat and the shop name and asks for confirmation. It
 * then hides the upload button and calls call_volley_new_retail. Any reply other than "prob" is
 * taken as the new retailer's id, which addRetail stores locally with status ACTIVE before
 * HomeActivity opens. On "prob" or a network error a toast is shown and the button appears again,
 * so the user can retry.
 */
package in.zenradex.retailerordermanagement;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public class new_retail extends AppCompatActivity {
    DatabaseHelper databaseHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_retail);
        databaseHelper = new DatabaseHelper(this);

        Spinner spinner = findViewById(R.id.beat_spinner);
        // Beat entries are "#"-separated. Each one must read "name || id" for the submit step to
        // accept it.
        String output = databaseHelper.getBeat();
        String[] beat_array = output.split("#");
        System.out.println("Output is"+output);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, beat_array);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // The listener only logs the beat; the submit step reads the spinner's current selection
        // itself.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String beat_name = parent.getItemAtPosition(position).toString();
                System.out.println("Selected Beat is "+beat_name);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Spinner spinner2 = findViewById(R.id.category_type_spinner);
        // These fixed category codes are sent as cat_val exactly as shown. "G" is selected until
        // the user picks another.
        String[] category_type_array = new String[]{"G","A","B","C","E","M","S"};

        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, category_type_array);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner2.setAdapter(adapter2);

        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String category_type = parent.getItemAtPosition(position).toString();
                System.out.println("SELECTED category type IS "+category_type);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void new_retail_button_click(View view) {
        String bt = ((Spinner) findViewById(R.id.beat_spinner)).getSelectedItem().toString();
        // An entry without " || ", such as the one empty entry when no beats are stored, is
        // refused before any other input is read.
        String[] bt_array = bt.split(" \\|\\| ");
        if(bt_array.length < 2){
            Toast.makeText(this,"Please select a beat",Toast.LENGTH_LONG).show();
            return;
        }
        String bt_name = bt_array[0];
        final String beat_id = bt_array[1];

        final String cat_val = ((Spinner) findViewById(R.id.category_type_spinner)).getSelectedItem().toString();
        String user_output = databaseHelper.getUser();
        String[] user_array = user_output.split("#");
        // The user code is the part of the stored user record before the first "#".
        final String fmc = user_array[0];
        final String retail_val = ((EditText) findViewById(R.id.retail_text)).getText().toString();
        final String contact_val = ((EditText) findViewById(R.id.contact_text)).getText().toString();
        final String address_val = ((EditText) findViewById(R.id.address_text)).getText().toString();

        // Only the shop name is checked. Contact and address may be empty and are sent as empty
        // strings.
        if(retail_val.equalsIgnoreCase("")){
            Toast.makeText(this,"Shop name can not be blank",Toast.LENGTH_LONG).show();
        }
        else{
            new AlertDialog.Builder(this)
                    .setTitle("Warning")
                    .setMessage("Are you sure to Create retail "+retail_val+" ?")

                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Hide the button so the retail is not uploaded twice
                            findViewById(R.id.button_upload).setVisibility(View.INVISIBLE);
                            call_volley_new_retail(fmc,beat_id,retail_val,contact_val,address_val,cat_val);
                        }
                    }).setNegativeButton(android.R.string.no, null).show();
        }
    }

    /**
     * Posts the new retailer's fields with save=yes. The reply decides whether the retailer is
     * stored locally or the button is shown again.
     */
    private void call_volley_new_retail(final String fc,final String bid, final String shop_name,final String contact_no,
                                        final String shop_address, final String cat_val) {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        final String url = "https://www.retail-orders.example/retail/app_new_retail_upload.php";
        final String con_file_name = databaseHelper.getConFile();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println(response);
                        // The match ignores case, so "PROB" also counts as a failure and nothing
                        // is stored.
                        if(response.equalsIgnoreCase("prob")) {
                            System.out.println("Proble Occurred");
                            Toast.makeText(new_retail.this, "Some Error Occurred ! Please try again later. ", Toast.LENGTH_LONG).show();
                            findViewById(R.id.button_upload).setVisibility(View.VISIBLE);
                        }
                        else {
                            System.out.println(response);
                            // The server's reply becomes the first argument to addRetail, which
                            // this code treats as the retailer id. The fifth argument is a single
                            // space, and the status is always "ACTIVE".
                            databaseHelper.addRetail( response , shop_name, contact_no, shop_address, " " , bid, fc, "ACTIVE");
                            Toast.makeText(new_retail.this, "Retail successfully added ! ", Toast.LENGTH_LONG).show();

                            // HomeActivity starts without finishing this screen, so Back can
                            // return to the filled-in form.
                            Intent intent = new Intent(new_retail.this,HomeActivity.class);
                            startActivity(intent);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(new_retail.this,error.getMessage(),Toast.LENGTH_LONG).show();
                        findViewById(R.id.button_upload).setVisibility(View.VISIBLE);
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("fc", fc);
                params.put("bid", bid);
                params.put("r_name", shop_name);
                params.put("r_contact", contact_no);
                params.put("r_address", shop_address);
                params.put("cat_val", cat_val);
                params.put("save","yes");
                params.put("con_file_name", con_file_name);
                return params;
            }
        };
        // No retry policy is set here, so Volley's default policy applies instead of the 60 s one
        // used by the other requests.
        requestQueue.add(stringRequest);
    }

}
