/*
 * Builds the upgrade list from Billing.getProducts() and runs the purchase flow from each row's
 * buy button. A tap first checks the stored login, then calls Billing.purchase for the stored SSL
 * username. A null result shows an alert, and a completed purchase's fields go to DoVerifyReceipt
 * on the thread-pool executor.
 */
package com.calnovel.vpn.fragments;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bralevex.vpn.R;
import com.bralevex.vpn.activities.MainActivity;
import com.calnovel.vpn.DataStorage;

import appstore.Billing;

/**
 * Upgrade tab: the VIP products that billing offers, each with its buy button. A paid purchase
 * is verified by DoVerifyReceipt, which renews the account and shows the home view.
 */
public class UpgradeFragment extends ListFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.product_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ArrayAdapter fills product_item_name from each Product's toString(); getView below fills
        // the description, price and buy button.
        setListAdapter(new ArrayAdapter<Billing.Product>(getActivity(), R.layout.product_item, R.id.product_item_name, Billing.getProducts()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // Rows are recycled, so the click listener is set again on every getView call, and
                // it captures this position's product rather than the one the recycled row last
                // showed.
                final Billing.Product product = getItem(position);
                ((TextView) row.findViewById(R.id.product_item_desc)).setText(product.description);
                ((TextView) row.findViewById(R.id.product_item_price)).setText(product.price);
                row.findViewById(R.id.product_buy_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        buy(product);
                    }
                });
                return row;
            }
        });
    }

    private void buy(Billing.Product product) {
        // The cast requires that this fragment is hosted only by MainActivity.
        MainActivity activity = (MainActivity) getActivity();
        DataStorage dataStorage = DataStorage.getInstance(activity.getApplicationContext());
        if (!dataStorage.isLogin()) {
            // A user who is not logged in is sent to view 4 instead, and no purchase is attempted.
            activity.displayView(4);
            return;
        }
        Billing.Purchase purchase = Billing.purchase(activity, product.id, dataStorage.getSSLUsername());
        if (purchase == null) {
            new AlertDialog.Builder(activity).setMessage("The purchase did not complete; nothing was charged.")
                    .setPositiveButton("OK", null).show();
            return;
        }
        // The thread-pool executor lets verification run alongside other AsyncTasks instead of
        // queueing behind them. The purchase fields are passed positionally after the username, so
        // their order has to match what the task reads.
        new DoVerifyReceipt(activity, activity, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                dataStorage.getSSLUsername(), purchase.orderId, purchase.packageName, purchase.productId,
                purchase.purchaseTime, purchase.purchaseState, purchase.developerPayload, purchase.purchaseToken);
    }
}
