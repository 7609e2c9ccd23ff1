/*
 * Re-checks the stored account against the login endpoint in the background and applies the answer
 * to DataStorage and the VPN connection. doInBackground posts the username and password and
 * returns the response body, setting http_ok only on HTTP 200. Any other outcome returns a message
 * that onPostExecute ignores because the flag stays false. On the UI thread, onPostExecute parses
 * the JSON: success 1 stores the account fields and credentials, while any other value removes the
 * account, and either path can disconnect the VPN. The last-reload time that AccountFragment
 * checks is stamped only after a response is parsed.
 */
package com.calnovel.vpn.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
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

public class CheckExpireAccount extends AsyncTask<String, String, String>{
    private Context mContext;
    public static final String url_login = "https://www.service.example/api/login.php";
    private HttpURLConnection conn;
    private URL url = null;
    private DataStorage dataStorage;

    /**
     * Set from the task arguments in doInBackground and read again in onPostExecute to store the
     * credentials.
     */
    private String username = "";
    private String password = "";

    /**
     * Set only after a 200 body has been read. It is the single signal that the returned string is
     * JSON rather than an error message.
     */
    private boolean http_ok = false;

    // JSON Node names
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_ACCOUNT = "account";
    private static final String TAG_VIP = "vip";
    private static final String TAG_END_DATE = "end_date";
    private static final String TAG_ACTIVE = "active";
    private static final String TAG_EMAIL = "email";

    public CheckExpireAccount(Context ctx){
        this.mContext = ctx;
        this.dataStorage = DataStorage.getInstance(this.mContext.getApplicationContext());
    }

    protected void onPreExecute() {
        super.onPreExecute();
        Log.i("CheckExpireAccount","doreloadaccount");
        // Resetting here means an instance's flag always starts false for its run.
        http_ok = false;
    }



    /**
     * args[0] must hold the username and args[1] the password. Every failure returns a string
     * instead of throwing, so onPostExecute always runs.
     */
    protected String doInBackground(String... args){

        try {

            url = new URL(this.url_login);
            Log.d("CheckExpireAccount", this.url_login);

        } catch (MalformedURLException e) {

            e.printStackTrace();

            return e.getMessage();

        }

        try {
            username = args[0];
            password = args[1];
            conn = (HttpURLConnection) url.openConnection();
            // Read and connect timeouts of 5000 ms each; a timeout surfaces as an IOException and
            // ends the task with its message.
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("POST");
            // setDoInput and setDoOutput to true as we send and recieve data
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // build the form-encoded POST body
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("username", username)
                    .appendQueryParameter("password", password);
            // Uri.Builder percent-encodes both values, so characters such as & or = in a password
            // cannot split the form fields.
            String query = builder.build().getEncodedQuery();

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();
            conn.connect();
        }catch (IOException e1) {

            e1.printStackTrace();

            return e1.getMessage();

        }

        try {
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Read data sent from server
                InputStream input = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                StringBuilder result = new StringBuilder();
                String line;

                // Lines are joined without separators, which JSON parsing tolerates.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                http_ok = true;
                // Pass data to onPostExecute method
                return result.toString();
            }else{
                // The body of a non-200 response is never read.
                return "unsuccessful";
            }

        } catch (IOException e) {

            e.printStackTrace();

            return e.getMessage();

        } finally {

            // Runs after the body has been read or the read has failed.
            conn.disconnect();

        }
    }
    /**
     * Any parse error, a missing key, an empty account array or a non-numeric field is caught at
     * the end, and then neither the account nor the reload time is changed.
     */
    protected void onPostExecute(String result){
        Log.d("CheckExpireAccount", "onPostExecute");
        try {
            if(http_ok) {
                JSONObject resultObject = new JSONObject(result);
                Log.d("CheckExpireAccount", "resultObject");
                int success = resultObject.getInt(TAG_SUCCESS);

                if (success == 1) {
                    JSONArray object = resultObject.getJSONArray(TAG_ACCOUNT);
                    // Only the first entry of the account array is used.
                    JSONObject accountObject = object.getJSONObject(0);
                    MCrypt mCrypt = new MCrypt();
                    // Each field is passed through mCrypt.decrypt before use; vip and active must
                    // then parse as integers, or Integer.valueOf throws.
                    String vip = new String(mCrypt.decrypt(accountObject.getString(TAG_VIP)));
                    String end_date = new String(mCrypt.decrypt(accountObject.getString(TAG_END_DATE)));
                    String active = new String(mCrypt.decrypt(accountObject.getString(TAG_ACTIVE)));
                    String email = new String(mCrypt.decrypt(accountObject.getString(TAG_EMAIL)));
                    this.dataStorage.updateAccountInfo(Integer.valueOf(vip), end_date, Integer.valueOf(active), email);

                    // Credentials are stored only after the server accepted them.
                    this.dataStorage.updateSSLAccount(username, password);

                    if(this.dataStorage.getVpnState() == VpnState.CONNECTED){
                        try {
                            // Runs after updateAccountInfo, so the type read here already reflects
                            // the new vip value. A connected non-VIP account is dropped only when
                            // the current server's mPack is above zero.
                            if (this.dataStorage.getAccountType() != AccountType.VIP) {
                                VpnServer currentVpn = this.dataStorage.getCurrentServer(dataStorage.getCurrentServerProtocol());
                                if (currentVpn != null && currentVpn.mPack > 0) {
                                    VpnConnector.getInstance(this.mContext.getApplicationContext()).disconnect();
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }else{
                    // Any success value other than 1 clears the stored account.
                    this.dataStorage.removeAccount();
                    // Connecting and waiting-for-network states are disconnected as well, so no
                    // attempt goes on with the cleared account.
                    if (this.dataStorage.getVpnState() == VpnState.CONNECTED
                            || this.dataStorage.getVpnState() == VpnState.CONNECTING
                            || this.dataStorage.getVpnState() == VpnState.WAITING_FOR_NET ){
                        try {
                            VpnConnector.getInstance(this.mContext.getApplicationContext()).disconnect();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }

                Log.d("CheckExpireAccount", "CheckExpireAccount finish");
                this.dataStorage.updateLastReloadAccount();
            }else{
                Log.d("CheckExpireAccount", "http_ok false");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
