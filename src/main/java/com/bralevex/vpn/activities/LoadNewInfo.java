package com.bralevex.vpn.activities;

import android.os.AsyncTask;
import android.util.Log;

import com.calnovel.vpn.CommonUtils;
import com.calnovel.vpn.DataStorage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background Async Task that loads the info message by making an HTTP Request
 */
class LoadNewInfo extends AsyncTask<String, String, String> {
    boolean http_ok = false;
    private DataStorage dataStorage;

    // JSON Node names
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_INFO = "info";

    private static final String TAG_ID = "id";
    private static final String TAG_SVTITLE = "svtitle";
    private static final String TAG_SVINFO = "svinfo";

    private static String url_all_infos = "https://www.servers.example/api/get_info.php";

    public LoadNewInfo(DataStorage dataStorage) {
        this.dataStorage = dataStorage;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        http_ok = false;
    }

    /**
     * Downloads the info title and content and stores them
     */
    @Override
    protected String doInBackground(String... args) {

        // Check for success tag
        try {
            // A network failure is caught by the outer handler, which leaves the stored info and
            // the reload time unchanged.
            JSONObject json = CommonUtils.getJSONObjectFromURL(url_all_infos);
            Log.d("url_all_servers:LoadNewInfo:LoadNewInfo:", url_all_infos);
            try {
                // Checking for SUCCESS TAG
                int success = json.getInt(TAG_SUCCESS);

                if (success == 1) {
                    // An empty info array makes getJSONObject(0) throw. The inner catch then skips
                    // both the update and the reload time.
                    JSONArray info = json.getJSONArray(TAG_INFO);

                    // loading the first info
                    JSONObject c = info.getJSONObject(0);

                    // Storing each json item in variable
                    String svtitle = c.getString(TAG_SVTITLE);
                    String svinfo = c.getString(TAG_SVINFO);

                    dataStorage.updateInfoTitle(svtitle);
                    dataStorage.updateInfoContent(svinfo);
                } else {
                    // Any success value other than 1 clears the stored title and content.
                    dataStorage.removeInfoTitle();
                    dataStorage.removeInfoContent();
                }

                // The reload time is recorded whether the info was stored or cleared, but not
                // after a JSON error.
                dataStorage.updateLastReloadInfo();
            } catch (JSONException ex) {
                Log.e("xnvpn", ex.getMessage());
            }
        } catch (Exception ex) {
            Log.e("xnvpn", ex.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(String file_url) {
        //Do nothing. Since we do not need to update any UI object.
    }

}
