/*
 * Click handler for one address row. It passes the row's address string and the adapter's activity
 * to ViewAddressesActivity.openAddAddress.
 */
package app.callbacks;

import android.view.View;

import com.lorverex.momocart.activities.ViewAddressesActivity;

/**
 * Responds to clicks
 */
public class ViewAddressClickListener implements View.OnClickListener {
    public final ViewAddressesActivity.AddressAdapter holder;
    public final String address;

    public ViewAddressClickListener(ViewAddressesActivity.AddressAdapter holder, String address) {
        this.holder = holder;
        this.address = address;
    }

    @Override
    public void onClick(View v) {
        ViewAddressesActivity.openAddAddress(holder.activity, address);
    }
}
