/*
 * Reports whether the device has an active network and whether that is a mobile or Wi-Fi
 * connection that is connected or connecting.
 */
package in.zenradex.retailerordermanagement;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckConnection {
    private Context context;

    public CheckConnection() { }

    public boolean isConnected(Context context){

        this.context = context;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // A null active network falls straight to false. Otherwise the result is true only if the
        // mobile or Wi-Fi network reports connected or connecting, so any other active network
        // type also gives false.
        if(networkInfo != null && networkInfo.isConnectedOrConnecting()){

            NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if( mobile != null && mobile.isConnectedOrConnecting()){

                return true;
            }
            else if( wifi != null && wifi.isConnectedOrConnecting()) {

                return true;
            }
            else{
                return false;
            }
        }
        else{
            return false;
        }
    }
}
