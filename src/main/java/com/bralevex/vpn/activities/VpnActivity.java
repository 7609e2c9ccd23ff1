/*
 * Invisible activity that obtains the system VPN consent and then starts or stops the connection
 * through VpnConnector. onCreate reads two string extras and, when the action is "connect", calls
 * connect. connect either launches the consent screen or, if consent already exists, calls
 * onActivityResult directly with RESULT_OK. onActivityResult then connects or disconnects and
 * finishes the activity.
 */
package com.bralevex.vpn.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.calnovel.vpn.DataStorage;
import com.calnovel.vpn.VpnConnector;

public class VpnActivity extends Activity {
    /**
     * Request code that ties the consent screen's result back to onActivityResult; results with
     * other codes are ignored there.
     */
    private static final int START_VPN_PROFILE = 70;
    private static final String TAG = "xnvpn";

    private VpnConnector vpnConnector;
    private DataStorage dataStorage;
    private String mRequestAction;
    /**
     * Overwritten from the intent in onCreate, so it is null when the extra is absent. Only the
     * exact value "yes" selects connect(true).
     */
    private String force_no_pie="";
    Button positiveButton, negativeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "vpn activity ");
        mRequestAction = getIntent().getStringExtra("calnovel.api.action");
        force_no_pie = getIntent().getStringExtra("calnovel.api.force_no_pie");
        Log.e(TAG, "vpn activity " + mRequestAction+force_no_pie);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        RelativeLayout mainLayout = new RelativeLayout(this);

        // A transparent, empty layout keeps the activity from visibly covering the screen while
        // consent is requested.
        mainLayout.setBackgroundColor(Color.TRANSPARENT); // -> make invisible background
        setContentView(mainLayout);

        // The null check comes first because getStringExtra returns null when the extra is
        // missing.
        if(mRequestAction!=null&&mRequestAction.equals("connect"))
        {
            connect();
        }
        Log.e(TAG, "vpn activity ");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /*
    * Handles the VPN permission result: connects when granted, disconnects otherwise
    */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == START_VPN_PROFILE) {
            // The singletons are fetched here, since this is the only method in the class that
            // uses them.
            vpnConnector = VpnConnector.getInstance(getApplicationContext());
            dataStorage = DataStorage.getInstance(getApplicationContext());
            if (resultCode == RESULT_OK) {
                try {
                    if(force_no_pie!=null&&force_no_pie.equals("yes"))
                        vpnConnector.connect(true);
                    else
                        vpnConnector.connect(false);
                } catch (Exception ex) {
                    Log.e(TAG, "Fail to connect because " + ex);
                }
                finish();
            } else {
                // When consent is refused, the activity finishes first and then asks VpnConnector
                // to disconnect; a failure there is only logged.
                finish();
                try {
                    vpnConnector.disconnect();
                } catch (Exception ex) {
                    Log.e(TAG, "Fail to connect because " + ex);
                }

            }
        }
    }

    /**
     * Cancelable alert whose single button dismisses it; connect uses it to show the exception
     * text on failure.
     */
    public void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(true);

        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    private void connect() {
        try {
            // get permission
            Intent intent = VpnService.prepare(VpnActivity.this);
            // prepare returns null once the app already holds VPN consent. In that case the result
            // handler runs directly with RESULT_OK and a null intent.
            if (intent != null) {// request for permission
                try {
                    startActivityForResult(intent, START_VPN_PROFILE);
                } catch (Exception e) {
                    showErrorDialog("Ket noi that bai boi vi:" + e.toString());
                }
            } else {
                // already has permission
                onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
            }
        } catch (Exception ex) {
            showErrorDialog("Ket noi vpn that bai boi vi:" + ex.toString());
        }
    }
}
