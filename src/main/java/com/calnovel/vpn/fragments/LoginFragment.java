/*
 * Shows the login form and sends its contents through a subclass of DoReloadAccount that acts once
 * the stored account has been updated. super.onPostExecute runs first, so the login state already
 * reflects the reply when it is checked. On success the logout flag is cleared and the home view
 * returns; otherwise an error toast appears.
 */
package com.calnovel.vpn.fragments;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.bralevex.vpn.R;
import com.bralevex.vpn.activities.MainActivity;
import com.calnovel.vpn.DataStorage;

/**
 * Login view: the credentials go to the login API through DoReloadAccount, which stores the
 * account only when the server accepts it.
 */
public class LoginFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container, false);
        final EditText username = (EditText) view.findViewById(R.id.login_username_edit);
        final EditText password = (EditText) view.findViewById(R.id.login_pw_edit);
        view.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username is trimmed, but the password is passed as typed, so spaces in it
                // are kept.
                login(username.getText().toString().trim(), password.getText().toString());
            }
        });
        return view;
    }

    private void login(String username, String password) {
        // Empty fields are refused here, and no request is sent.
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(getActivity(), R.string.error_login_empty, Toast.LENGTH_LONG).show();
            return;
        }
        // The host must be MainActivity, because displayView is called on it after login.
        final MainActivity activity = (MainActivity) getActivity();
        final DataStorage dataStorage = DataStorage.getInstance(activity.getApplicationContext());
        // The swipe view is null because this form has no refresh indicator. The activity serves
        // as both the Activity and the Context.
        new DoReloadAccount(activity, activity, null) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // isLogin is read after the parent has stored or removed the account, so a refused
                // login leads to the toast.
                if (dataStorage.isLogin()) {
                    dataStorage.setLogout(false);
                    // displayView(0) rebuilds the drawer, which now offers account and logout.
                    activity.displayView(0);
                } else {
                    Toast.makeText(activity, R.string.error_login_error, Toast.LENGTH_LONG).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, username, password);
    }
}
