/*
 * Runs the home menu shown after login. On creation it prunes older uploaded orders, shows the
 * online or offline state and the stored fmcode, and when online posts the app version, fmcode and
 * config file name to the server. Depending on the reply, nothing happens or the logout button is
 * clicked in code, which wipes the local database and returns to the login screen. The other
 * handlers open the order, report and new retailer screens.
 */
package in.zenradex.retailerordermanagement;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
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

public class HomeActivity extends AppCompatActivity {
    DatabaseHelper databaseHelper;
    /**
     * Version number sent to the server for comparison; set in onCreate and reused by onRestart.
     */
    int app_version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        databaseHelper = new DatabaseHelper(this);
        databaseHelper.clear_data(); //Just to keep size in control clear retail order of previous dates
        app_version = 6; // Current App Version
        CheckConnection cc = new CheckConnection();
        final boolean check = cc.isConnected(HomeActivity.this);
        // The version check runs only when a network is reported. When offline, the screen just
        // shows OFFLINE and no request is sent.
        if(check){
            TextView internet_status = findViewById(R.id.internet_status);
            internet_status.setTextColor(Color.GREEN);
            internet_status.setText("ONLINE");
            call_volley_app_version(String.valueOf(app_version),databaseHelper.getFmCode()); // Check App Version
        }
        else{
            TextView internet_status = findViewById(R.id.internet_status);
            internet_status.setTextColor(Color.RED);
            internet_status.setText("OFFLINE");
        }
        TextView fmcode_text = findViewById(R.id.fm_code);
        // getFmCode returns '' when no user row exists, so the label would then read 'FMCODE : '.
        fmcode_text.setText("FMCODE" + " : " + databaseHelper.getFmCode());
    }

    @Override
    protected void onRestart() {
        // Returning to this screen repeats the connectivity label and version check, but not the
        // order pruning or the fmcode label, which stay as set in onCreate.
        super.onRestart();
        CheckConnection cc = new CheckConnection();
        final boolean check = cc.isConnected(HomeActivity.this);
        if(check){
            TextView internet_status = findViewById(R.id.internet_status);
            internet_status.setTextColor(Color.GREEN);
            internet_status.setText("ONLINE");
            call_volley_app_version(String.valueOf(app_version),databaseHelper.getFmCode());
        }
        else{
            TextView internet_status = findViewById(R.id.internet_status);
            internet_status.setTextColor(Color.RED);
            internet_status.setText("OFFLINE");
        }
    }

    public void call_new_order(View view){
        Intent intent = new Intent(this,IndividualWorkTypeActivity.class);
        startActivity(intent);
    }

    public void call_view_order(View view){
        Intent intent = new Intent(this,ViewOrderActivity.class);
        startActivity(intent);
    }

    public void call_todays_order(View view){
        Intent intent = new Intent(this,TodaysOrderActivity.class);
        startActivity(intent);
    }

    public void call_daily_order_report(View view){
        Intent intent = new Intent(this, SelectDailyOrderActivity.class);
        startActivity(intent);
    }

    public void call_new_retail(View view){
        Intent intent = new Intent(this, new_retail.class);
        startActivity(intent);
    }

    public void call_beat_analysis_report_2(View view){
        Intent intent = new Intent(this, SelectBeatAnalysis2Activity.class);
        startActivity(intent);
    }

    public void logout(View view){
        // Clearing every table, including the user row, is what makes MainActivity show the login
        // form instead of forwarding back here.
        databaseHelper.clearDB();
        Intent intent = new Intent(this,MainActivity.class);
        // finish removes this screen from the back stack, so Back from the login screen does not
        // return to it.
        finish();
        startActivity(intent);
    }

    // Function to check App Version
    private void call_volley_app_version(final String version_final, final String user_code) {
        // A new Volley queue is built on each call. The config file name is read from the database
        // now, and getParams supplies all four form fields when the POST body is built.
        final String check = "yes";
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        final String con_file_name_final = databaseHelper.getConFile();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.orderserver.example/retail/app_version_check.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String output) { //Return output value
                System.out.println(output);
                // A 'yes' reply leaves the user in. 'nana' shows an update message and clicks the
                // logout button in code, so logout runs as if it were tapped.
                if(output.equalsIgnoreCase("yes")){
                    System.out.println("App Versio Updated !");
                }
                else if(output.equalsIgnoreCase("nana")){
                    Toast.makeText(HomeActivity.this,"App NOT Updated !\n PLease Update yor App",Toast.LENGTH_LONG).show();
                    System.out.println("App not updated");
                    Button logout = findViewById(R.id.btn_logout);
                    logout.performClick();
                }
                else{
                    System.out.println(output);
                    Toast.makeText(HomeActivity.this,"Some Problem Occurred !",Toast.LENGTH_LONG).show();
                    // only the server's own "prob" logs out; an unknown answer keeps the local data
                    if(output.equalsIgnoreCase("prob")){
                        Button logout = findViewById(R.id.btn_logout);
                        logout.performClick();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server errors only show the error message, and the user stays logged
                // in.
                Toast.makeText(HomeActivity.this,error.getMessage(),Toast.LENGTH_LONG).show();
            }
        }){
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                Map<String,String> stringMap = new HashMap<>();
                stringMap.put("user_code",user_code);
                stringMap.put("version",version_final);
                stringMap.put("check",check);
                stringMap.put("con_file_name",con_file_name_final);
                return stringMap;
            }
        };
        requestQueue.add(stringRequest);
    }
    //....................................Function End To Check App Version.....................................
}
