/*
 * Opens the add-address screen when the view is clicked, taking the context and the startActivity
 * call from the given dialog; reorder-to-front brings an already running instance forward rather
 * than stacking another.
 */
package app.dialogs;

import android.content.Intent;
import android.view.View;

import com.lorverex.momocart.activities.AddAddressActivity;

public class AddAddressClickListener implements View.OnClickListener {

    public final PlaceOrderDialog dialog;

    public AddAddressClickListener(PlaceOrderDialog placeOrderDialog) {
        dialog = placeOrderDialog;
    }

    @Override
    public void onClick(View v) {
        Intent addAddressIntent = new Intent(dialog.getContext(), AddAddressActivity.class);
        addAddressIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        dialog.startActivity(addAddressIntent);
    }

}
