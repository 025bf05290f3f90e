/*
 * Asks the server for a beat analysis report and downloads the file its answer points to. onCreate
 * fills a field-manager spinner and a beat spinner from DatabaseHelper; choosing a manager reloads
 * the beat spinner with that manager's beats, and the manager spinner and its label are hidden
 * when there is only one manager. check_code takes the beat code from the selected entry, and
 * call_volley_download posts it and hands the returned link to the system DownloadManager.
 */
package in.zenradex.retailerordermanagement;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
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

import java.util.HashMap;
import java.util.Map;

public class SelectBeatAnalysis2Activity extends AppCompatActivity {

    DatabaseHelper databaseHelper;
    private String fmc;
    private DownloadManager downloadManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_beat_analysis2);
        databaseHelper = new DatabaseHelper(this);

        //Responding to Spinner
        Spinner spinner_fm_list = findViewById(R.id.sub_fm_spinner);
        String Output = databaseHelper.getFms();
        // getFms returns entries joined by '#', each becoming one spinner item; an empty result
        // still gives one empty item, because split on an empty string returns a one-element
        // array.
        String[] sub_fm_list = Output.split("#");
        System.out.println("FM Output is" + Output);
        ArrayAdapter<String> adapter_sub_fm_dd = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sub_fm_list);
        adapter_sub_fm_dd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_fm_list.setAdapter(adapter_sub_fm_dd);

        spinner_fm_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A Spinner reports its first selection once it is laid out, so this usually runs
                // at start and replaces the list from getBeat with the first manager's beats.
                String itemName = parent.getItemAtPosition(position).toString();
                System.out.println("SELECTED SUB FM IS " + itemName);
                load_sub_fm_beats(itemName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // With a single manager the spinner is hidden but still holds that entry; check_code then
        // sends the user's own code instead of it.
        if(databaseHelper.getFmsCount() == 1)
        {
            Spinner  spinner_sub_fm=findViewById(R.id.sub_fm_spinner);
            spinner_sub_fm.setVisibility(View.GONE);

            TextView sub_fm_label =  findViewById(R.id.textView6_1);
            sub_fm_label.setVisibility(View.GONE);
        }


        // Set beat
        Spinner spinner_beat_list = findViewById(R.id.beat_spinner);
        String beat_Output = databaseHelper.getBeat();
        String[] beat_list = beat_Output.split("#");
        System.out.println("Output is" + beat_Output);
        ArrayAdapter<String> adapter_beat_dd = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, beat_list);
        adapter_beat_dd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_beat_list.setAdapter(adapter_beat_dd);

        spinner_beat_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String itemName = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


    }


    /**
     * Replaces the beat spinner's adapter with the beats of the given manager, in the same
     * '#'-joined form as getBeat.
     */
    private void load_sub_fm_beats(String subfmcode) {
        // Set beat
        Spinner spinner_beat_list = findViewById(R.id.beat_spinner);
        String beat_Output = databaseHelper.getBeatByFm(subfmcode);
        String[] beat_list = beat_Output.split("#");
        System.out.println("Output is" + beat_Output);
        ArrayAdapter<String> adapter_beat_dd = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, beat_list);
        adapter_beat_dd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_beat_list.setAdapter(adapter_beat_dd);
    }



    public void check_code(View v)
    {
        Spinner spinner_beat = findViewById(R.id.beat_spinner);
        String selected_beat = spinner_beat.getSelectedItem().toString();
        // Beat entries are read as "name || code"; "North || 12" gives name "North" and code "12".
        // An entry without the separator yields one part and is refused.
        String[] arr = selected_beat.split(" \\|\\| ");
        if(arr.length < 2)
        {
            Toast.makeText(this, "Please select a beat", Toast.LENGTH_LONG).show();
            return;
        }
        String final_beat_nm = arr[0];
        String beat_code = arr[1];

        String user = databaseHelper.getUser();
        String u[] = user.split("#");
        fmc = u[0];

        Spinner spinner_subfm_list = findViewById(R.id.sub_fm_spinner);
        String sub_fm = spinner_subfm_list.getSelectedItem().toString();

        // The value sent as soc is the user's code when there is one manager, otherwise the text
        // of the selected manager entry as it appears in the spinner.
        if(databaseHelper.getFmsCount() == 1) {
            call_volley_download(beat_code,  fmc);
            System.out.println("bid " + beat_code + " fmc " + fmc );
        }
        else {
            call_volley_download(beat_code,  sub_fm);
            System.out.println("bid " + beat_code + " fmc " + sub_fm );

        }
    }

    /**
     * Shows the tvnote message while the request runs; it is hidden again only after a link has
     * been handed to DownloadManager, so it stays visible after a bad answer or an error.
     */
    private void call_volley_download(final String beat_id, final String soc) {

        final TextView note = findViewById(R.id.tvnote);
        note.setVisibility(View.VISIBLE);
        RequestQueue queue = Volley.newRequestQueue(this);
        String url = "https://www.retail-orders.example/retail/app_download_beat_analysis_report_2.php";
        String con_file_name = databaseHelper.getConFile();



        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new com.android.volley.Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        System.out.println(response);

                        // DownloadManager takes http and https addresses only; any other answer, "prob" among them, is a problem
                        if (!(response.startsWith("http://") || response.startsWith("https://"))) {
                            Toast.makeText(SelectBeatAnalysis2Activity.this, "Some Problem Occurred ! Please try gain later", Toast.LENGTH_LONG).show();

                        } else {

                            // The response is the URL of the generated report
                            System.out.println("URL IS ->> " + response);
                            downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                            Uri uri = Uri.parse(response);
                            DownloadManager.Request request = new DownloadManager.Request(uri);
                            // The system shows a notification while the file downloads and keeps
                            // it after the download finishes.
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            downloadManager.enqueue(request);
                            note.setVisibility(View.INVISIBLE);

                        }
                    }

                },
                new com.android.volley.Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(SelectBeatAnalysis2Activity.this, error.getMessage(), Toast.LENGTH_LONG).show();

                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("bid", beat_id);
                params.put("soc", soc);
                params.put("download", "yes");
                params.put("con_file_name", con_file_name);
                return params;
            }
        };
        // An 80000 ms initial timeout, one retry and a multiplier of 1; DefaultRetryPolicy adds
        // timeout times multiplier on a retry, so the second attempt gets 160000 ms.
        int socketTimeout = 80000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1);
        postRequest.setRetryPolicy(policy);
        queue.add(postRequest);
    }

}
