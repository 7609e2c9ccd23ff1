/*
 * Posts a username and password to the login API on a background thread, then turns the JSON reply
 * into stored account state on the main thread. doInBackground returns either the response body or
 * an error text, and http_ok tells onPostExecute which one it got, so only a 200 body is parsed. A
 * reply with success 1 has its account fields decrypted and stored along with the credentials,
 * while any other value removes the account. In either case a running VPN may be stopped, and at
 * the end the optional swipe indicator is stopped. The username and password fields carry the
 * request's values from the background step to the result step.
 */
package com.calnovel.vpn.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;

import com.calnovel.vpn.AccountType;
import com.calnovel.vpn.DataStorage;
import com.calnovel.vpn.MCrypt;
import com.calnovel.vpn.VpnConnector;
import com.calnovel.vpn.VpnServer;
import com.calnovel.vpn.VpnState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoReloadAccount extends AsyncTask<String, String, String> {
	// Php script page
	public static final String url_login = "https://www.vpn-service.example/api/login.php";
	
	private URL url = null;
	//Script Parameter
	private String username = "";
	private String password = "";
	/**
	 * Set only after a 200 body has been read in full. When it is false, the result is an error
	 * text and is not parsed.
	 */
	private boolean http_ok = false;
	//Reference to Activity to call on PostExecute
	private Activity mActivity;
	private Context mContext;
	private DataStorage dataStorage;
	private SwipeRefreshLayout swipeView;
	private HttpURLConnection conn;
	//JSON
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_ACCOUNT = "account";
	private static final String TAG_VIP = "vip";
	private static final String TAG_END_DATE = "end_date";
	private static final String TAG_ACTIVE = "active";
	private static final String TAG_EMAIL = "email";

	
	/**
	 * act and swipe may be null; onPostExecute checks both before it touches the indicator.
	 */
	public DoReloadAccount(Activity act, Context ctx, SwipeRefreshLayout swipe){
		mActivity = act;
        mContext = ctx;
        dataStorage = DataStorage.getInstance(mContext.getApplicationContext());
        swipeView = swipe;
    }
    
    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        Log.i("xnvpn", "doreloadaccount");
        http_ok=false;
    }
    
    @Override
    protected String doInBackground(String... params) {
    	// params must hold the username at index 0 and the password at index 1.
    	try {
    		url = new URL(url_login);
    		Log.d("DoReloadAccount111", url_login);
    		// Building Parameters
    		
            username = params[0];
            password = params[1];
            //Request
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// Uri.Builder form-encodes the credentials as username=...&password=..., which is
			// written as the POST body.
			Uri.Builder builder = new Uri.Builder();
			builder.appendQueryParameter("username", username);
			builder.appendQueryParameter("password", password);
			
	        String query = builder.build().getEncodedQuery();
	        OutputStream os = conn.getOutputStream();
	        BufferedWriter writer = new BufferedWriter(
	                new OutputStreamWriter(os, "UTF-8"));
	        writer.write(query);
	        writer.flush();
	        writer.close();
	        os.close();
			conn.connect();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return e1.getMessage();
		} catch (IOException e1) {
			e1.printStackTrace();
			return e1.getMessage();
		}
		try {
			// getResponseCode waits for the reply. Any status other than 200 gives the fixed text
			// unsuccessful, which onPostExecute ignores.
			int response_code = conn.getResponseCode();
            // Check if successful connection made
            if (response_code == HttpURLConnection.HTTP_OK) {

                // Read data sent from server
                InputStream input = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                StringBuilder result = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no separator, which a single JSON object survives.
                    result.append(line);
                }
                http_ok = true;

                // Pass data to onPostExecute method
                return(result.toString());

            }else{
            	return "unsuccessful";
            }
            
		} catch (IOException e) {
			e.printStackTrace();
			return e.getMessage();
		} finally{
            // Runs after either return and frees the connection.
            conn.disconnect();
        }
	}

	
	@Override
    protected void onPostExecute(String result) {
		Log.d("DoReloadAccount222", "onPostExecute");
        try {
        	if(http_ok){
				// A body that is not JSON, or lacks success, throws and jumps to the catch at the
				// end.
				JSONObject output = new JSONObject(result);
				Log.d("DoReloadAccount33", "resultObject");
				int success = output.getInt(TAG_SUCCESS);
				if (success == 1) {
					JSONArray accounts = output.getJSONArray(TAG_ACCOUNT);
					// Only the first account in the array is read. Its four fields arrive as hex
					// cipher text and are decrypted into strings.
					JSONObject c = accounts.getJSONObject(0);
					MCrypt mcrypt= new MCrypt();
					String vip = new String(mcrypt.decrypt( c.getString(TAG_VIP)));
					String end_date = new String(mcrypt.decrypt( c.getString(TAG_END_DATE)));
					String active = new String(mcrypt.decrypt( c.getString(TAG_ACTIVE)));
					String email = new String(mcrypt.decrypt( c.getString(TAG_EMAIL)));
					// vip and active must decrypt to integer text; otherwise Integer.valueOf
					// throws and nothing is stored.
					dataStorage.updateAccountInfo(Integer.valueOf(vip), end_date, Integer.valueOf(active), email);
					// The credentials are stored only after the server has accepted them.
					dataStorage.updateSSLAccount(username, password);
					// if vpnstate is connected, and accountType is not vip, if current server require vip then disconnect previous vpn
					if(dataStorage.getVpnState() == VpnState.CONNECTED){
						try {
							AccountType accountType = dataStorage.getAccountType();
							Log.d("Do ReloadAccount 55", "AccountType:" + accountType);
							if(accountType != AccountType.VIP){
								VpnServer vpnServer = dataStorage.getCurrentServer(dataStorage.getCurrentServerProtocol());
								if(vpnServer != null && vpnServer.mPack > 0){
									//only disconnect when vpn pack > 0
									VpnConnector.getInstance(mContext.getApplicationContext()).disconnect();
								}
							}
						} catch (Exception e){
							e.printStackTrace();
						}
					}
				} else{
					// Any success value other than 1 drops the stored account and stops a VPN that
					// is connected, connecting or waiting for network.
					dataStorage.removeAccount();
					if(dataStorage.getVpnState() == VpnState.CONNECTED || dataStorage.getVpnState() == VpnState.CONNECTING || dataStorage.getVpnState() == VpnState.WAITING_FOR_NET){
						try {
							VpnConnector.getInstance(mContext.getApplicationContext()).disconnect();
						} catch (Exception e){
							e.printStackTrace();
						}
					}
				}
				Log.d("xnvpn", "doreloadaccount finish");
				// Stamped only after a parsed reply, not after a network error.
				dataStorage.updateLastReloadAccount();
        	}
        	
        	// onPostExecute already runs on the main thread, so runOnUiThread runs this right
        	// away. The indicator stops whether or not the login succeeded, as long as nothing
        	// above threw.
        	if(mActivity != null){
        		mActivity.runOnUiThread(new Runnable() {
        			public void run() {
        	    		if(swipeView != null){
        	    			swipeView.setRefreshing(false);
        	    		}
        			}
        		});
        	}
        	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
