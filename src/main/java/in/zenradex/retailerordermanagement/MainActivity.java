/*
 * Runs the login screen. A stored user skips straight to the home screen; otherwise the button
 * posts the typed name and password to the login service when a network is present. Any reply
 * other than the known status words is stored as the user record with the typed password, and the
 * sync screen opens. The login button stays hidden while a request is in flight and is shown again
 * on every failure path.
 */
package in.zenradex.retailerordermanagement;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

///...................................App Started....................
public class MainActivity extends AppCompatActivity {
    EditText user_name;
    EditText password;
    Button btnLogin;
    DatabaseHelper databaseHelper;
    /**
     * Holds the last login reply; it starts as 'nil' and is set to 'prob' on network errors.
     */
    String return_val = "nil";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        btnLogin = findViewById(R.id.btn_login);
        user_name = findViewById(R.id.user_name);
        password = findViewById(R.id.pass);
        databaseHelper = new DatabaseHelper(this);
        if(databaseHelper.checkUserExist()){
            System.out.println("EXIST");
            Intent intent = new Intent(this,HomeActivity.class);
            // finish and startActivity end this screen, but onCreate still runs to the end, so the
            // click listener below is attached anyway.
            finish();
            startActivity(intent);
        }

        final CheckConnection cc = new CheckConnection();

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a network, only a message is shown and no request is made.
                if (!cc.isConnected(MainActivity.this)) {
                    Toast.makeText(MainActivity.this, "Please Connect to Internet !", Toast.LENGTH_LONG).show();
                } else {
                    String usrname = user_name.getText().toString();
                    String pass = password.getText().toString();
                    // Hiding the button blocks a second request until a reply or an error shows it
                    // again.
                    btnLogin.setVisibility(View.INVISIBLE);
                    call_volley_login(usrname, pass);
                }
            }
        });
    }


    //Function to authenticate User via Volley
    private void call_volley_login(final String usrname, final String pass) {
        final String check = "yes";
        // A new request queue is created for each login attempt.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.orderserver.example/retail/app_login_check.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String return_val_1) { //Return String
                return_val = return_val_1;
                System.out.println(return_val);
                // 'nil' and 'prob' show a wait message and 'wrong' shows a credentials message.
                // Both restore the button so the user can retry.
                if(return_val.equalsIgnoreCase("nil") || return_val.equalsIgnoreCase("prob")){
                    Toast.makeText(MainActivity.this, "App getting ready. Please wait !", Toast.LENGTH_LONG).show();
                    btnLogin.setVisibility(View.VISIBLE);
                }
                else if(return_val.equalsIgnoreCase("wrong")){
                    Toast.makeText(MainActivity.this, "Wrong user name or password !", Toast.LENGTH_LONG).show();
                    btnLogin.setVisibility(View.VISIBLE);
                }
                else{
                    // Any other reply must be the ####-joined user details that addUser expects.
                    // If the insert succeeds, the sync screen replaces this one.
                    boolean add = databaseHelper.addUser(return_val,pass);
                    if(add){
                        Intent intent = new Intent(MainActivity.this,SyncActivity.class);
                        finish();
                        startActivity(intent);
                        System.out.println("USER ADDED");
                    }
                    else{
                        Toast.makeText(MainActivity.this, "Some Error Occurred !", Toast.LENGTH_LONG).show();
                        btnLogin.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                return_val = "prob";
                btnLogin.setVisibility(View.VISIBLE);
            }
        }){
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                // Volley sends these as form fields of the POST body, and the check field is
                // always 'yes'.
                Map<String,String> stringMap = new HashMap<>();
                stringMap.put("user_name_val",usrname);
                stringMap.put("password_val",pass);
                stringMap.put("check",check);
                return stringMap;
            }
        };
        requestQueue.add(stringRequest);
    }
    //....................................Function End To authenticate User....................................
}
