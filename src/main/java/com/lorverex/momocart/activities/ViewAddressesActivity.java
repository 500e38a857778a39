/*
 * Shows the saved addresses in a RecyclerView and keeps them in step with AddressStore. onCreate
 * registers the activity once as an AddressClient, paired with a Handler, and onDestroy removes
 * all of its entries. The onAddressRemoved and onAddressUpdated callbacks take an address key to
 * patch a single entry, or null to reload everything. The adapter reads the activity's addresses
 * field on each call, so a reload that swaps the list is picked up by the next notify. The add
 * button opens AddAddressActivity through openAddAddress, which passes a key as the "token" extra
 * when one is given.
 */
package com.lorverex.momocart.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.BaseActivity;
import app.callbacks.ViewAddressClickListener;
import app.database.AddressStore;
import app.model.UserAddress;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorverex.momocart.R;

import java.util.ArrayList;
import java.util.Iterator;

public class ViewAddressesActivity extends BaseActivity implements AddressStore.AddressClient {

    /**
     * Read directly by the adapter; reloadAddresses replaces this reference, and the inner adapter
     * sees the new list because it reads the field every time.
     */
    public ArrayList<UserAddress> addresses = new ArrayList<>();
    public AddressStore addressRepository;
    public AddressAdapter adapter = new AddressAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_addresses);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        addressRepository = AddressStore.getInstance(this);
        // Created on the main thread in onCreate, so it is bound to the main looper; it is stored
        // in the registration entry alongside the activity.
        Handler handler = new Handler();

        // Register this activity for address changes only once
        boolean isRegistered = false;
        // Compares by identity, so this exact instance is never added twice, even if onCreate runs
        // again on it.
        Iterator<AddressStore.AddressClientEntry> iterator = addressRepository.listeners.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().client == this) {
                isRegistered = true;
                break;
            }
        }
        if (!isRegistered) {
            addressRepository.listeners.add(new AddressStore.AddressClientEntry(this, handler));
        }

        RecyclerView addressList = findViewById(R.id.list);

        addressList.setAdapter(adapter);

        FloatingActionButton addAddressFab = findViewById(R.id.add);

        // A null key opens the form for a new address instead of editing one.
        addAddressFab.setOnClickListener(v -> openAddAddress(this, null));

        reloadAddresses();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // iterator.remove deletes while scanning without a ConcurrentModificationException, and it
        // removes every entry for this instance, not just the first.
        Iterator<AddressStore.AddressClientEntry> iterator = addressRepository.listeners.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().client == this) {
                iterator.remove();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow acts exactly like the back button.
        onBackPressed();
        return true;
    }

    public static void openAddAddress(ViewAddressesActivity activity, String editAddressKey){

        Intent intent = new Intent(activity, AddAddressActivity.class);
        // REORDER_TO_FRONT brings an AddAddressActivity already in the task forward instead of
        // stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        if(editAddressKey != null){
            intent.putExtra("token", editAddressKey);
        }

        activity.startActivity(intent);
    }

    /**
     * Example: with keys [a, b, c] and token "b", index 1 is removed, leaving [a, c]; an unknown
     * key returns early without a notify, and null reloads the whole list.
     */
    public void onAddressRemoved(String token) {

        if(token != null){
            int position = -1;
            for(int index = 0; index < addresses.size(); index++){
                if(addresses.get(index).addressKey.equals(token)){
                    position = index;
                    break;
                }
            }
            if(position < 0){
                return;
            }
            addresses.remove(position);
        }else{
            reloadAddresses();
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * A known key updates or appends one entry; null reloads everything.
     */
    public void onAddressUpdated(String token) {

        if(token != null){
            UserAddress address = addressRepository.getAddress(token);
            // The match relies on UserAddress.equals: an equal entry is replaced in place, otherwise
            // the address is appended.
            if(addresses.contains(address)){
                addresses.set(addresses.indexOf(address), address);
            }else {
                addresses.add(address);
            }
        }else {
            reloadAddresses();
        }

        adapter.notifyDataSetChanged();
    }

    public final void reloadAddresses() {

        // The old list is emptied first, then the field is pointed at the list the store returns,
        // followed by a full redraw.
        addresses.clear();
        addresses = AddressStore.getInstance(this).getAllAddresses();
        adapter.notifyDataSetChanged();
    }

    public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.AddressViewHolder> {
        public ViewAddressesActivity activity = ViewAddressesActivity.this;

        @Override
        public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.address_item, parent, false);

            return new AddressViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AddressViewHolder holder, int position) {

            // A position past the end of the list leaves the holder's views as they were.
            if(position < addresses.size()){

                UserAddress address = addresses.get(position);

                String addNameString =    address.addressKey;
                String addressFirmName =  address.addressName;
                String addressPersonName =address.name;
                String addressLineString1 =    address.addr1;
                String addressLineString2 =   address.addr2;
                // The third line is the address's own formatted text, not a raw field.
                String addressLineString3 =    address.formatAddress();
                String telephoneString  = address.telephone;

                // The address name fills the name row; the person's name has its own row further down.
                if(addressFirmName != null && !addressFirmName.isEmpty()) {
                    holder.nameText.setText(addressFirmName);
                    holder.nameText.setVisibility(View.VISIBLE);
                } else {
                    holder.nameText.setVisibility(View.GONE);
                }

                if(addressLineString1 != null && !addressLineString1.isEmpty()) {
                    holder.line1Text.setText(addressLineString1);
                    holder.line1Text.setVisibility(View.VISIBLE);
                } else {
                    holder.line1Text.setVisibility(View.GONE);
                }

                if(addressLineString2 != null && !addressLineString2.isEmpty()) {
                    holder.line2Text.setText(addressLineString2);
                    holder.line2Text.setVisibility(View.VISIBLE);
                } else {
                    holder.line2Text.setVisibility(View.GONE);
                }

                if(addressLineString3 != null && !addressLineString3.isEmpty()) {
                    holder.line3Text.setText(addressLineString3);
                    holder.line3Text.setVisibility(View.VISIBLE);
                } else {
                    holder.line3Text.setVisibility(View.GONE);
                }

                if(telephoneString != null && !telephoneString.isEmpty()) {
                    holder.telephoneText.setText(telephoneString);
                    holder.telephoneText.setVisibility(View.VISIBLE);
                } else {
                    holder.telephoneText.setVisibility(View.GONE);
                }

                if(addressPersonName != null && !addressPersonName.isEmpty()) {
                    holder.personNameText.setText(addressPersonName);
                    holder.personNameText.setVisibility(View.VISIBLE);
                } else {
                    holder.personNameText.setVisibility(View.GONE);
                }

                // A new listener is made on each bind, so a recycled holder always carries the key
                // of the address it now shows.
                holder.itemView.setOnClickListener(new ViewAddressClickListener(this, addNameString));
            }
        }

        @Override
        public int getItemCount() {
            // Reads the current field, so the count follows any list swapped in by
            // reloadAddresses.
            return addresses.size();
        }

        /**
         * Looks up the six text views once per inflated row, so binding does not repeat
         * findViewById.
         */
        public class AddressViewHolder extends RecyclerView.ViewHolder {
            public final TextView nameText;
            public final TextView line1Text;
            public final TextView line2Text;
            public final TextView line3Text;
            public final TextView telephoneText;
            public final TextView personNameText;

            public AddressViewHolder(View view) {
                super(view);
                nameText = view.findViewById(R.id.address_name);
                line1Text = view.findViewById(R.id.address_line_1);
                line2Text = view.findViewById(R.id.address_line_2);
                line3Text = view.findViewById(R.id.address_line_3);
                telephoneText = view.findViewById(R.id.address_telephone);
                personNameText = view.findViewById(R.id.address_person_name);
            }
        }
    }
}
