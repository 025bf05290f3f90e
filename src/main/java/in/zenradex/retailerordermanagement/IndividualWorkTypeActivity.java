/*
 * Offers a choice of returning home, opening the other-visit screen, or starting a new order.
 */
package in.zenradex.retailerordermanagement;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class IndividualWorkTypeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_individual_work_type);
    }

    public void call_home_activity(View view){
        Intent intent = new Intent(this,HomeActivity.class);
        // Calling finish before starting home drops this menu from the back stack.
        finish();
        startActivity(intent);
    }

    public void call_new_order(View view){
        Intent intent = new Intent(this,SelectOrderActivity.class);
        // All four extras are set to 'na' when an order is started from this menu.
        intent.putExtra("retailid_p","na");
        intent.putExtra("retail_all","na");
        intent.putExtra("date_p","na");
        intent.putExtra("beat_all","na");
        startActivity(intent);
    }

    public void call_other_visit(View view){
        Intent intent = new Intent(this,OtherVisitActivity.class);
        startActivity(intent);
    }
}
