/*
 * Records a non-order visit: the user picks a date and types a remark, and call_save posts them
 * with the user's code to the server. The date field starts with today's date and opens a date
 * picker on tap, whose choice updateLabel writes back in dd/MM/yyyy form. call_save converts that
 * to year-month-day before call_volley_upload sends it. The server's answer decides the toast, and
 * a successful record moves on to IndividualWorkTypeActivity.
 */
package in.zenradex.retailerordermanagement;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class OtherVisitActivity extends AppCompatActivity {

    DatabaseHelper databaseHelper;

    /**
     * Holds the date currently shown in the field; the picker opens at it and onDateSet overwrites
     * its year, month and day.
     */
    private Calendar myCalendar;
    private DatePicker datePicker;
    private int day;
    private int month;
    private int year;
    private TextView sub_date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_visit);

        databaseHelper = new DatabaseHelper(this);

        myCalendar = Calendar.getInstance();

        final EditText edittext = findViewById(R.id.editText);
        // TYPE_NULL keeps the soft keyboard from opening, so the date changes only through the
        // picker.
        edittext.setInputType(InputType.TYPE_NULL);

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

        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        String d = sdf.format(myCalendar.getTime());
        edittext.setText(d);

        edittext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DatePickerDialog dp = new DatePickerDialog(OtherVisitActivity.this, date,
                        myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                // The picker's upper bound is the current moment, so future dates cannot be
                // chosen.
                dp.getDatePicker().setMaxDate(new Date().getTime());
                dp.show();
            }
        });
    }

    private void updateLabel() {

        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        EditText edittext = findViewById(R.id.editText);
        edittext.setText(sdf.format(myCalendar.getTime()));
    }

    public void call_save(View v) {
        String date = ((EditText) findViewById(R.id.editText)).getText().toString();

        // A separate DatabaseHelper is created here only to read the user record; fmc is its first
        // '#'-separated field.
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        String user = databaseHelper.getUser();
        String u[] = user.split("#");
        String fmc = u[0];

        // Reverses the three '/'-separated parts, turning dd/MM/yyyy into yyyy-MM-dd; the field is
        // only ever written in the first form.
        String date_parts[] = date.split("/");
        date = date_parts[2] + "-" + date_parts[1] + "-" + date_parts[0];

        String remark = ((EditText) findViewById(R.id.remark_text)).getText().toString();
        System.out.println("Call OTHER VISIT ON " + date + "remark - " + remark);
        // Only an exactly empty remark is refused; a remark made of spaces is sent.
        if (remark.equalsIgnoreCase("")) {
            Toast.makeText(this, "Remark field can not be empty", Toast.LENGTH_LONG).show();
        } else {
            call_volley_upload(date, fmc, remark);
        }
    }

    /**
     * Posts date, user code and remark with the connection file name. The answers "prob", "exist"
     * and "ok" each show a toast and make button2 visible, "ok" also opens
     * IndividualWorkTypeActivity, and any other answer does nothing.
     */
    private void call_volley_upload(final String od, final String fmc, final String remark) {
        RequestQueue queue = Volley.newRequestQueue(this);
        String url = "https://www.retail-orders.example/retail/app_other_visit_upload.php";
        String con_file_name = databaseHelper.getConFile();

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new com.android.volley.Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        System.out.println(response);
                        if (response.equalsIgnoreCase("prob")) {
                            Toast.makeText(OtherVisitActivity.this, "Some problem occurred !", Toast.LENGTH_LONG).show();
                            Button b = findViewById(R.id.button2);
                            b.setVisibility(View.VISIBLE);
                        } else if (response.equalsIgnoreCase("exist")) {
                            Toast.makeText(OtherVisitActivity.this, "Visit Already recorded !", Toast.LENGTH_LONG).show();
                            Button b = findViewById(R.id.button2);
                            b.setVisibility(View.VISIBLE);
                        } else if (response.equalsIgnoreCase("ok")) {
                            Toast.makeText(OtherVisitActivity.this, "Visit Recorded Successfully", Toast.LENGTH_LONG).show();
                            Button b = findViewById(R.id.button2);
                            b.setVisibility(View.VISIBLE);

                            Intent intent = new Intent(OtherVisitActivity.this, IndividualWorkTypeActivity.class);
                            startActivity(intent);
                        }
                    }

                },
                new com.android.volley.Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(OtherVisitActivity.this, "Network Problem Encountered !", Toast.LENGTH_LONG).show();
                        Button b = findViewById(R.id.button2);
                        b.setVisibility(View.VISIBLE);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("od", od);
                params.put("fmc", fmc);
                params.put("rem", remark);
                params.put("save", "yes");
                params.put("con_file_name", con_file_name);
                return params;
            }
        };
        // A 0 ms initial timeout with one retry and a backoff multiplier of 1, so the retry
        // timeout also stays 0.
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1);
        postRequest.setRetryPolicy(policy);
        queue.add(postRequest);
    }
}
