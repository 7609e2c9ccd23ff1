/*
 * Hosts the app's views in one frame: three tab fragments created once and reused, plus account,
 * log, settings and login fragments created fresh on each visit. onCreate builds the tab strip,
 * starts two loaders on the thread pool and shows tab 0. Every switch goes through show, which
 * hides or removes the previous fragment, adds or reshows the new one, applies the transaction at
 * once and rebuilds the navigation buttons from the current login state. current records the
 * visible fragment and is what show compares against, so all switches must pass through show.
 */
package com.bralevex.vpn.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bralevex.vpn.R;
import com.calnovel.vpn.DataStorage;
import com.calnovel.vpn.VpnConnector;
import com.calnovel.vpn.fragments.AccountFragment;
import com.calnovel.vpn.fragments.HomeFragment;
import com.calnovel.vpn.fragments.LocationFragment;
import com.calnovel.vpn.fragments.LogFragment;
import com.calnovel.vpn.fragments.LoginFragment;
import com.calnovel.vpn.fragments.SettingsFragment;
import com.calnovel.vpn.fragments.UpgradeFragment;

import java.util.Arrays;

/**
 * The home view with its three tabs (0 Home, 1 Locations, 2 Upgrade) and the other views, shown
 * one at a time below a row of navigation buttons. The tab fragments are kept, so the home tab
 * keeps its connection state while another view shows.
 */
public class MainActivity extends BaseActivity {
    /**
     * Created once with the activity. Indices 0 to 2 match the tab buttons and the argument of
     * setCurrentTab, and show uses membership in this array to choose between hiding and removing.
     */
    private final Fragment[] tabs = {new HomeFragment(), new LocationFragment(), new UpgradeFragment()};
    /**
     * The fragment most recently shown, null until the first show. It is compared by identity, so
     * reselecting the same tab leaves it untouched.
     */
    private Fragment current;
    private DataStorage dataStorage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // Fetched before any view is shown, because buildNavigation reads the login state from it.
        dataStorage = DataStorage.getInstance(getApplicationContext());

        // The button order must match the tabs array: the loop index becomes the tab number handed
        // to setCurrentTab.
        int[] tabTitles = {R.string.home, R.string.locations, R.string.btn_improve};
        LinearLayout tabStrip = (LinearLayout) findViewById(R.id.sliding_tabs);
        for (int i = 0; i < tabTitles.length; i++) {
            // A final copy for the anonymous listener, so each button keeps its own index 0, 1 or
            // 2.
            final int tab = i;
            addButton(tabStrip, tabTitles[i], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentTab(tab);
                }
            });
        }

        // The loaders refresh the home tab when they are done, so its server and banner show.
        new LoadAllServers(dataStorage) {
            @Override
            protected void onPostExecute(String result) {
                refreshHome();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new LoadNewInfo(dataStorage) {
            @Override
            protected void onPostExecute(String result) {
                refreshHome();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Runs after the strip buttons exist, so setCurrentTab can disable the home button and
        // show can add the home fragment for the first time.
        setCurrentTab(0);
    }

    /**
     * 0 home, 1 account, 2 log, 3 settings, 4 login.
     */
    public void displayView(int position) {
        // Any other position matches no case and changes nothing. The non-tab views are new
        // instances each time, so they start from fresh state, while case 0 reuses the kept home
        // fragment.
        switch (position) {
            case 0:
                setCurrentTab(0);
                break;
            case 1:
                show(new AccountFragment(), false);
                break;
            case 2:
                show(new LogFragment(), false);
                break;
            case 3:
                show(new SettingsFragment(), false);
                break;
            case 4:
                show(new LoginFragment(), false);
                break;
        }
    }

    /**
     * Valid only for 0 to 2, because tabs[tab] is indexed directly. The loop disables the chosen
     * tab's button and enables the others, which relies on the strip holding just the three tab
     * buttons in order.
     */
    public void setCurrentTab(int tab) {
        LinearLayout tabStrip = (LinearLayout) findViewById(R.id.sliding_tabs);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setEnabled(i != tab);
        }
        show(tabs[tab], true);
    }

    public void gobackHome() {
        setCurrentTab(0);
    }

    /**
     * Same as setCurrentTab, so a caller can land on a tab other than home.
     */
    public void gobackHome(int tab) {
        setCurrentTab(tab);
    }

    /**
     * A tab that leaves is hidden, so it lives on with its view; another view is removed. A tab
     * that shows again reloads what may have changed meanwhile.
     */
    private void show(Fragment fragment, boolean homeView) {
        // The strip shows only with a tab fragment. Other views set it to GONE, which also frees
        // its space.
        findViewById(R.id.sliding_tabs).setVisibility(homeView ? View.VISIBLE : View.GONE);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Skipped on the first call, when current is null, and when the same fragment is shown
        // again, so a visible tab is never hidden and reshown in one transaction.
        if (current != null && current != fragment) {
            if (Arrays.asList(tabs).contains(current))
                transaction.hide(current);
            else
                transaction.remove(current);
        }
        // Read before the transaction runs. A kept tab that was hidden is already added and is
        // only shown, while a new fragment, or a tab visited for the first time, is added to
        // frame_container.
        boolean shownBefore = fragment.isAdded();
        if (shownBefore)
            transaction.show(fragment);
        else
            transaction.add(R.id.frame_container, fragment);
        // commitAllowingStateLoss lets the switch go ahead even after the activity's state was
        // saved. executePendingTransactions then applies it at once, so isAdded and the fragment's
        // view are current for the refresh calls below.
        transaction.commitAllowingStateLoss();
        getFragmentManager().executePendingTransactions();
        current = fragment;
        // Only tabs shown before are asked to refresh; a tab added just now builds a fresh view
        // through its own lifecycle.
        if (shownBefore && fragment == tabs[0])
            ((HomeFragment) fragment).reload();
        if (shownBefore && fragment == tabs[1])
            ((LocationFragment) fragment).refreshListAdapter();
        // Rebuilt on every switch, so the account and login or logout buttons follow the login
        // state, which login and logout change before they call displayView.
        buildNavigation();
    }

    /**
     * Does nothing until the home tab has been added once. Detaching destroys the home view and
     * attaching recreates it, so the view is built again from what is stored now.
     */
    private void refreshHome() {
        if (tabs[0].isAdded()) {
            // Two transactions: detached and attached again in one, the view would stay as it is.
            getFragmentManager().beginTransaction().detach(tabs[0]).commitAllowingStateLoss();
            getFragmentManager().executePendingTransactions();
            getFragmentManager().beginTransaction().attach(tabs[0]).commitAllowingStateLoss();
            getFragmentManager().executePendingTransactions();
        }
    }

    private void buildNavigation() {
        LinearLayout navigation = (LinearLayout) findViewById(R.id.left_drawer);
        // The drawer is cleared and refilled on each call, so buttons never pile up across
        // switches.
        navigation.removeAllViews();
        addViewButton(navigation, R.string.home, 0);
        // Account appears only when logged in. The last slot is either the logout action or the
        // login view, never both.
        if (dataStorage.isLogin())
            addViewButton(navigation, R.string.menu_left_account, 1);
        addViewButton(navigation, R.string.openvpn_log, 2);
        addViewButton(navigation, R.string.generalsettings, 3);
        if (dataStorage.isLogin()) {
            addButton(navigation, R.string.menu_left_logout, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logout();
                }
            });
        } else {
            addViewButton(navigation, R.string.menu_left_login, 4);
        }
    }

    /**
     * position is final, so each listener keeps its own displayView number.
     */
    private void addViewButton(LinearLayout parent, int title, final int position) {
        addButton(parent, title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayView(position);
            }
        });
    }

    /**
     * Stops a running VPN and forgets the account; the home view then releases the device.
     */
    private void logout() {
        // The VPN is stopped before the account is removed. disconnect only asks the daemon to
        // end, and the IDLE state arrives later on the main thread.
        VpnConnector.getInstance(getApplicationContext()).disconnect();
        dataStorage.removeAccount();
        // LoginFragment clears this flag again after a successful login.
        dataStorage.setLogout(true);
        // Returns to the home tab, and its show call rebuilds the drawer with login in place of
        // logout.
        displayView(0);
    }

    /**
     * Each button is appended at the end of parent, so the call order sets the on-screen order.
     */
    private void addButton(LinearLayout parent, int title, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(title);
        button.setOnClickListener(listener);
        parent.addView(button);
    }
}
