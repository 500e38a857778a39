/*
 * Shows a dialog where the user picks a delivery address and confirms orders for the cart screen.
 * onCreate loads the preference store; each onResume calls loadAddresses, which rebuilds the
 * address list, marks the entry whose key matches the saved default and sets addressSelected,
 * while tapping an entry saves its key and rebuilds. Confirm builds the delivery address string,
 * then for each cart entry of kind 3 reads its rows from cart_info into a JSON item array, checks
 * minimum value and editability, and collects OrderRequest objects. Orders are sent through
 * PlaceOrderTask only when no entry failed. A non-null host must be the CartActivity, whose fields
 * confirm reads and writes.
 */
package app.dialogs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.lorverex.momocart.R;
import com.lorverex.momocart.activities.CartActivity;

import app.callbacks.OrderPlaceListener;
import app.cart.PlaceOrderTask;
import app.database.AddressStore;
import app.database.PreferenceInfo;
import app.model.UserAddress;
import app.model.CartItem;
import app.model.OrderRequest;
import app.util.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceOrderDialog extends DialogFragment {

    /**
     * Reset to false at the start of every loadAddresses run and set only when a rendered address
     * matches the saved default key; confirm refuses to go on while it is false.
     */
    public boolean addressSelected = false;

    /**
     * Cast straight to CartActivity by the confirm handler; when null, confirm builds nothing and
     * only dismisses.
     */
    public PlaceOrderHost host;
    /**
     * Parent given to onCreateView, kept so loadAddresses can hand it to the inflater.
     */
    public ViewGroup container;
    /**
     * Holds one view per saved address followed by the add-address tile; emptied and refilled by
     * each loadAddresses call.
     */
    public LinearLayout addressFrame;
    /**
     * Assigned in onCreate, which runs before onCreateView and onResume, so both the click
     * handlers and loadAddresses find it set.
     */
    public PreferenceInfo preferences;

    /**
     * Declares no methods; nothing here calls through it.
     */
    public interface PlaceOrderHost { }

    /**
     * Inflates the layout without attaching it, strips the title, wires the two buttons and
     * returns the root; the address list is filled later by onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_place_order, container, false);
        this.container = container;

        // getDialog is null when the fragment is not shown as a dialog, and the window settings
        // are then skipped.
        if(getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (getDialog().getWindow() != null) {
                // Adjust-resize shrinks the window when the keyboard opens, keeping the notes
                // field and buttons reachable.
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }

        final EditText editText = (EditText) root.findViewById(R.id.order_notes);
        Button buttonConfirm =  (Button) root.findViewById(R.id.btn_place);
        Button buttonCancel =  (Button) root.findViewById(R.id.btn_cancel);
        addressFrame = (LinearLayout) root.findViewById(R.id.address_frame);

        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the flag from the most recent loadAddresses run instead of re-reading
                // preferences.
                if(!addressSelected) { // No address selected
                    Snackbar.make(v, getString(R.string.txt_select_address_err), Snackbar.LENGTH_LONG).show();
                    return;
                }
                if (host != null) {
                    // When no default key is stored, deliveryAddress keeps whatever value the
                    // activity already held.
                    String addressKey = preferences.getString(getString(R.string.pref_default_address), null);
                    CartActivity activity = (CartActivity) host;
                    // Notes are copied once, before the loop, so every order built below carries
                    // the same text.
                    activity.orderNotes = editText.getText().toString();
                    AddressStore store = AddressStore.getInstance(activity);
                    if (addressKey != null) {
                        UserAddress address = store.getAddress(addressKey);
                        // Example: addr1 "12 Main St", addr2 "Flat 3" and formatted part
                        // "Springfield 12345" give "12 Main St, Flat 3, Springfield 12345"; empty
                        // or null parts are left out along with their separator.
                        StringBuilder builder = new StringBuilder();
                        if (address.addr1 != null && !address.addr1.isEmpty()) {
                            builder.append(address.addr1);
                        }
                        if (address.addr2 != null && !address.addr2.isEmpty()) {
                            // The separator is skipped when addr1 already ends in a comma, so
                            // "Main St," plus "Flat 3" gives "Main St,Flat 3".
                            if (builder.length() > 0 && address.addr1 != null && !address.addr1.endsWith(",")) {
                                builder.append(", ");
                            }
                            builder.append(address.addr2);
                        }
                        String formattedAddress = address.formatAddress();
                        if (formattedAddress != null && !formattedAddress.isEmpty()) {
                            // Here the whole text built so far is checked for a trailing comma,
                            // not just addr1.
                            if (builder.length() > 0 && !builder.toString().endsWith(",")) {
                                builder.append(", ");
                            }
                            builder.append(formattedAddress);
                        }
                        activity.deliveryAddress = builder.toString();
                    }

                    // Null only when no key was stored and the activity had no earlier address,
                    // which leads to the order-place error toast.
                    if (activity.deliveryAddress != null) {
                        // The check avoids calling show on a progress dialog that is already up.
                        if (!activity.progressDialog.isShowing()) {
                            activity.progressDialog.show();
                        }
                        ArrayList<OrderRequest> orders = new ArrayList<>();
                        boolean failed = false;
                        // Only entries whose kind is 3 produce orders; each such entry's token
                        // selects its rows in cart_info.
                        for (CartItem cart : activity.cartItems) {
                            if (cart.kind != 3) {
                                continue;
                            }
                            String catalogueToken = cart.token;
                            SQLiteDatabase db = activity.cartManager.database.getReadableDatabase();
                            JSONArray items = new JSONArray();
                            // All columns are fetched for the rows whose catalogue_token equals
                            // this entry's token.
                            Cursor cursor = db.query("cart_info", null, "catalogue_token = ?",
                                    new String[]{catalogueToken}, null, null, null);
                            while (cursor.moveToNext()) {
                                String productDetails = cursor.getString(cursor.getColumnIndex("product_details"));
                                double quantity = cursor.getDouble(cursor.getColumnIndex("quantity"));
                                // Rows with zero or negative quantity are left out, so an entry
                                // whose rows are all zero yields an empty array and is skipped
                                // further down.
                                if (quantity > 0.0) {
                                    try {
                                        JSONObject product = new JSONObject(productDetails);
                                        // These defaults stand when a key is absent or null: null
                                        // text, zero rate and category, and not a service.
                                        String itemToken = null;
                                        String itemName = null;
                                        double rate = 0.0;
                                        String discount = null;
                                        String unit = null;
                                        String tax = null;
                                        String itemDescription = null;
                                        boolean isService = false;
                                        String batchNumber = null;
                                        String expiry = null;
                                        int categoryId = 0;
                                        try {
                                            itemToken = product.isNull("producttoken") ? null : product.getString("producttoken");
                                            itemName = product.isNull("name") ? null : product.getString("name");
                                            if (!product.isNull("rate")) {
                                                rate = product.getDouble("rate");
                                            }
                                            JSONObject discountObject = product.isNull("discount1") ? null : product.getJSONObject("discount1");
                                            // Discount and tax are kept as strings and parsed
                                            // again below into new objects placed in the outgoing
                                            // item.
                                            discount = discountObject != null ? discountObject.toString() : null;
                                            unit = product.isNull("unit") ? null : product.getString("unit");
                                            JSONArray taxArray = product.isNull("tax") ? null : product.getJSONArray("tax");
                                            tax = taxArray != null ? taxArray.toString() : null;
                                            itemDescription = product.isNull("item_desc") ? null : product.getString("item_desc");
                                            // True only when the key is present and holds true.
                                            isService = !product.isNull("is_service") && product.getBoolean("is_service");
                                            batchNumber = product.isNull("batchnumber") ? null : product.getString("batchnumber");
                                            expiry = product.isNull("expiry") ? null : product.getString("expiry");
                                            if (!product.isNull("categoryid")) {
                                                categoryId = product.getInt("categoryid");
                                            }
                                        } catch (JSONException ignored) {
                                            // Fields after a malformed one keep their defaults
                                        }

                                        // The outgoing item renames producttoken to itemtoken and
                                        // quantity to qty; org.json's put with a null value
                                        // removes the key, so null name, unit, description or
                                        // token are simply absent.
                                        JSONObject item = new JSONObject();
                                        try {
                                            item.put("itemtoken", itemToken);
                                            item.put("qty", quantity);
                                            item.put("name", itemName);
                                            item.put("rate", rate);
                                            if (discount != null) {
                                                item.put("discount1", new JSONObject(discount));
                                            }
                                            item.put("unit", unit);
                                            if (tax != null) {
                                                item.put("tax", new JSONArray(tax));
                                            }
                                            item.put("item_desc", itemDescription);
                                            // is_service is written only when true, and
                                            // batchnumber and expiry only when set, while
                                            // categoryid is always written, as 0 by default.
                                            if (isService) {
                                                item.put("is_service", true);
                                            }
                                            if (batchNumber != null) {
                                                item.put("batchnumber", batchNumber);
                                            }
                                            if (expiry != null) {
                                                item.put("expiry", expiry);
                                            }
                                            item.put("categoryid", categoryId);
                                        } catch (JSONException e) {
                                            if (AppUtils.debugEnabled) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // Added even if a put above threw, holding whatever keys
                                        // were written before the failure.
                                        items.put(item);
                                    } catch (JSONException e) {
                                        if (AppUtils.debugEnabled) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            // Closed once per entry, after all of its rows are read.
                            cursor.close();

                            // An entry with no usable rows produces neither an order nor an error.
                            if (items.length() == 0) {
                                continue;
                            }

                            boolean pricesHidden = cart.hidePrice;
                            // With prices hidden the total is 0.0, so any positive minimum order
                            // value gives the minimum error for that entry.
                            double total = !pricesHidden ? activity.cartManager.getCartTotal(catalogueToken) : 0.0;
                            String currency = cart.currency;
                            double minimumOrderValue = cart.minOrderValue;
                            String error;
                            // Example: total 420 against a minimum of 500 shows the minimum error
                            // and stops all orders, including those already built.
                            if (total < minimumOrderValue) {
                                error = activity.getString(R.string.txt_merchant_minimum_order_value_err,
                                        currency, activity.currencyFormat.format(minimumOrderValue));
                            } else if (!cart.isEditable()) {
                                error = activity.getString(R.string.txt_no_delivery_option_err,
                                        activity.merchantStore.getMerchant(catalogueToken).getFirmName());
                            } else {
                                String notes = activity.orderNotes;
                                String deliveryAddress = activity.deliveryAddress;
                                JSONObject deliveryOption = new JSONObject();
                                // selectedIndex -1 or 0 sends a null option, 1 sends
                                // {"pickup":{}}, 2 sends {"delivery":{}}, and any other value
                                // sends an empty object.
                                int deliveryMode = cart.selectedIndex;
                                if (deliveryMode == -1 || deliveryMode == 0) {
                                    deliveryOption = null;
                                } else if (deliveryMode == 1) {
                                    try {
                                        deliveryOption.put("pickup", new JSONObject());
                                    } catch (JSONException e) {
                                        if (AppUtils.debugEnabled) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else if (deliveryMode == 2) {
                                    try {
                                        deliveryOption.put("delivery", new JSONObject());
                                    } catch (JSONException e) {
                                        if (AppUtils.debugEnabled) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                OrderRequest order = new OrderRequest(catalogueToken, items, total, currency,
                                        pricesHidden, notes, deliveryAddress, deliveryOption);
                                // Orders with too long details are not sent
                                if (order.toJson().toString().length() < 8192) {
                                    orders.add(order);
                                } else {
                                    Toast.makeText(activity, activity.getString(R.string.txt_order_details_length_err),
                                            Toast.LENGTH_LONG).show();
                                }
                                // Skips the error toast below, which only the two error branches
                                // reach.
                                continue;
                            }
                            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                            // Makes the block after the loop hide the progress dialog instead of
                            // sending anything.
                            failed = true;
                            break;
                        }

                        // The progress dialog is hidden here when nothing is sent, or when an order
                        // can't be sent for want of a network.
                        if (!failed && !orders.isEmpty()) {
                            // Each order gets its own task and listener, and every listener also
                            // receives the whole list.
                            for (OrderRequest order : orders) {
                                // Checked per order, so while offline the progress is dismissed
                                // and the toast shown once for each order.
                                if (AppUtils.isNetworkAvailable(activity)) {
                                    new PlaceOrderTask(activity, new OrderPlaceListener(activity, order, orders))
                                            .execute(new OrderRequest[]{order});
                                } else {
                                    activity.dismissProgress();
                                    Toast.makeText(activity, activity.getString(R.string.txt_network_err_1),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            // Reached when an entry failed or no order was collected, for example
                            // when every entry was skipped or too long.
                            activity.dismissProgress();
                        }
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.txt_order_place_err), Toast.LENGTH_LONG).show();
                    }
                }
                // Runs on every path past the address check, including errors and a null host;
                // only a missing address keeps the dialog open.
                dismiss();
            }
        });

        // Cancel only dismisses and leaves the activity's notes and address as they were.
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return root;
    }

    /**
     * Stretches the dialog to full width with height fitted to its content, applied on every
     * start.
     */
    @Override
    public void onStart() {
        super.onStart();

        if(getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Rebuilds the address list from AddressStore, marks the stored default and ends with the
     * add-address tile; called on each resume and after each tap on an address.
     */
    public final void loadAddresses() {

        // Clearing first keeps repeated calls from stacking duplicate views, and resetting the
        // flag lets it reflect only the list being drawn.
        addressFrame.removeAllViews();
        addressSelected = false;

        AddressStore store = AddressStore.getInstance(getContext());
        ArrayList<UserAddress> addressList = store.getAllAddresses();

        // Automatically select address when only one exists
        if(addressList.size() == 1) {
            // Stored before the loop, so the single address is shown as selected in this same
            // pass.
            preferences.putString(getContext(), getString(R.string.pref_default_address), addressList.get(0).addressKey);
        }

        for (UserAddress address : addressList) {

            final String addressKey = address.addressKey;
            final String addressTitle = address.addressName;
            final String addressName = address.name;
            final String addressLine1 = address.addr1;
            final String addressLine2 = address.addr2;
            // The same formatted part that confirm appends after the two street lines.
            final String addressLine3 = address.formatAddress();
            final String addressContact = address.telephone;

            // Fill the address data to UI
            View v = LayoutInflater.from(getContext()).inflate(R.layout.shipping_item, container);
            TextView title = (TextView) v.findViewById(R.id.address_title);
            TextView line1 = (TextView) v.findViewById(R.id.address_line_1);
            TextView line2 = (TextView) v.findViewById(R.id.address_line_2);
            TextView line3 = (TextView) v.findViewById(R.id.address_line_3);
            TextView contact = (TextView) v.findViewById(R.id.contact);
            TextView name = (TextView) v.findViewById(R.id.person_name);
            ImageView selectedIcon = (ImageView) v.findViewById(R.id.selected);

            // A field's view keeps the visibility set in its layout when the value is null or
            // empty.
            if(addressTitle != null && !addressTitle.isEmpty()) {
                title.setText(addressTitle);
                title.setVisibility(View.VISIBLE);
            }

            if(addressLine1 != null && !addressLine1.isEmpty()) {
                line1.setText(addressLine1);
                line1.setVisibility(View.VISIBLE);
            }

            if(addressLine2 != null && !addressLine2.isEmpty()) {
                line2.setText(addressLine2);
                line2.setVisibility(View.VISIBLE);
            }

            if(addressLine3 != null && !addressLine3.isEmpty()) {
                line3.setText(addressLine3);
                line3.setVisibility(View.VISIBLE);
            }

            if(addressContact != null && !addressContact.isEmpty()) {
                contact.setText(addressContact);
                contact.setVisibility(View.VISIBLE);
            }

            if(addressName != null && !addressName.isEmpty()) {
                name.setText(addressName);
                name.setVisibility(View.VISIBLE);
            }

            // Example: keys A, B and C with default B mark only B and set the flag; a stored key
            // matching none leaves the flag false, so confirm shows the select-address error.
            String selectedAddressKey = preferences.getString(getString(R.string.pref_default_address), null);
            if(selectedAddressKey != null && selectedAddressKey.equals(addressKey)) {
                selectedIcon.setVisibility(View.VISIBLE);
                addressSelected = true;
            } else {
                selectedIcon.setVisibility(View.GONE);
            }

            // Handle click to select address
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves this key as the default and rebuilds, which moves the check mark and
                    // sets addressSelected.
                    preferences.putString(getContext(), getString(R.string.pref_default_address), addressKey);
                    loadAddresses();
                }
            });

            // Align to UI
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // setMargins takes pixels, so the 10 px left gap is not scaled by screen density.
            params.setMargins(10, 0, 0, 0);

            addressFrame.addView(v, params);
        }

        // Appended after all addresses, so the tile is present even when no address exists.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.new_shipping_item, container);
        // Opens the add-address screen; when the user comes back the fragment resumes and onResume
        // reloads the list, showing the new address.
        v.setOnClickListener(new AddAddressClickListener(this));

        // Align to UI
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 0, 0, 0);
        addressFrame.addView(v, params);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.preferences = PreferenceInfo.getInstance(getContext());
    }

    /**
     * Reloads the list on every resume so changes made on other screens appear.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadAddresses();
    }

}
