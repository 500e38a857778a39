/*
 * Creates or edits a single delivery address. A "token" extra picks an existing address from
 * AddressStore to edit. Without it, the form is prefilled from the logged-in user and a random
 * token is made on save. Save checks the required fields, writes the address to the local store
 * with status 0 and, when the network is up, queues an upload in SyncDataService. Delete sets the
 * stored status to 2 and queues a delete the same way. Both actions write locally whatever the
 * connectivity and then close the screen.
 */
package com.lorverex.momocart.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;

import app.callbacks.BaseActivity;
import app.database.AddressStore;
import app.database.UserStore;
import app.model.UserAddress;
import app.model.UserInfo;
import app.util.AppUtils;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lorverex.momocart.R;
import com.lorverex.momocart.services.SyncDataService;

import java.util.ArrayList;
import java.util.Objects;

public class AddAddressActivity extends BaseActivity {

    /**
     * Null means a new address; save assigns a generated token in that case.
     */
    public String addressToken = null;
    public TextInputEditText addressNameInput, addr1Input, addr2Input, cityInput, stateInput,
            countryInput, pincodeInput, contactInput, personNameInput;
    public TextInputLayout addressNameLayout, addr1Layout, cityLayout, stateLayout,
            pincodeLayout, contactLayout;
    public AddressStore addressRepo;

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_address);

        Bundle rcvdBundle = getIntent().getExtras();
        if (rcvdBundle != null)
            addressToken = rcvdBundle.getString("token", null);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        addressRepo = AddressStore.getInstance(this);

        addressNameLayout = findViewById(R.id.til_address_name);
        addr1Layout = findViewById(R.id.til_addr1);
        TextInputLayout addr2Layout = findViewById(R.id.til_addr2);
        cityLayout = findViewById(R.id.til_city);
        stateLayout = findViewById(R.id.til_state);
        TextInputLayout countryLayout = findViewById(R.id.til_country);
        pincodeLayout = findViewById(R.id.til_pincode);
        contactLayout = findViewById(R.id.til_contact);
        TextInputLayout personNameLayout = findViewById(R.id.til_person_name);

        addressNameInput = findViewById(R.id.tiet_address_name);
        addr1Input = findViewById(R.id.tiet_addr1);
        addr2Input = findViewById(R.id.tiet_addr2);
        cityInput = findViewById(R.id.tiet_city);
        stateInput = findViewById(R.id.tiet_state);
        countryInput = findViewById(R.id.tiet_country);
        pincodeInput = findViewById(R.id.tiet_pincode);
        contactInput = findViewById(R.id.tiet_contact);
        personNameInput = findViewById(R.id.tiet_person_name);
        Button deleteButton = findViewById(R.id.btn_delete);
        Button saveButton = findViewById(R.id.btn_save);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (addressToken != null) {
                    // 2 marks the address as deleted in the local store; the queued sync carries
                    // the change further.
                    addressRepo.updateStatus(addressToken, 2);

                    // Offline, no sync is queued; only the local status changes.
                    if (AppUtils.isNetworkAvailable(AddAddressActivity.this)) {
                        Intent intent = new Intent(AddAddressActivity.this, SyncDataService.class);
                        intent.setAction("com.lorverex.momocart.services.action.DELETE_USER_ADDRESS");
                        SyncDataService.enqueueSync(AddAddressActivity.this, intent);
                    }
                }

                // The screen closes even when there is no token, though the button is hidden in
                // that case.
                finish();
            }
        });


        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Values are used as typed, without trimming.
                String addressName = Objects.requireNonNull(addressNameInput.getText()).toString();
                String addr1 = Objects.requireNonNull(addr1Input.getText()).toString();
                String addr2 = Objects.requireNonNull(addr2Input.getText()).toString();
                String city = Objects.requireNonNull(cityInput.getText()).toString();
                String state = Objects.requireNonNull(stateInput.getText()).toString();
                String country = Objects.requireNonNull(countryInput.getText()).toString();
                String pincode = Objects.requireNonNull(pincodeInput.getText()).toString();
                String contact = Objects.requireNonNull(contactInput.getText()).toString();
                String personName = Objects.requireNonNull(personNameInput.getText()).toString();

                // Required fields are checked in form order; the first empty one shows its error
                // and stops the save, and later fields are not checked.
                if (addressName.isEmpty()) {
                    addressNameLayout.setError(getString(R.string.txt_no_address_name));
                    return;
                }

                if (addr1.isEmpty()) {
                    addr1Layout.setError(getString(R.string.txt_no_address_line1));
                    return;
                }

                if (city.isEmpty()) {
                    cityLayout.setError(getString(R.string.txt_no_city));
                    return;
                }

                if (state.isEmpty()) {
                    stateLayout.setError(getString(R.string.txt_no_state));
                    return;
                }

                if (pincode.isEmpty()) {
                    pincodeLayout.setError(getString(R.string.txt_no_pin));
                    return;
                }

                if (contact.isEmpty()) {
                    contactLayout.setError(getString(R.string.txt_no_contact));
                    return;
                }

                // Empty optional fields are stored as null, not as empty strings.
                if (addr2.isEmpty())
                    addr2 = null;
                if (country.isEmpty())
                    country = null;
                if (personName.isEmpty())
                    personName = null;

                // A new address gets its key only at save time, so a cancelled form leaves nothing
                // in the store.
                if (addressToken == null)
                    addressToken = AppUtils.generateRandomString();

                // The final 0 is the status for a saved address, as opposed to the 2 that delete
                // writes.
                UserAddress address = new UserAddress(addressToken, addressName, addr1, addr2, city, state,
                        country, pincode, contact, personName, 0);

                // saveAddresses takes a list, so the single address is wrapped in one.
                ArrayList<UserAddress> addressList = new ArrayList<>();
                addressList.add(address);
                addressRepo.saveAddresses(addressList);

                // Same connectivity gate as delete; offline, the address stays only in the local
                // store.
                if (AppUtils.isNetworkAvailable(AddAddressActivity.this)) {
                    Intent intent = new Intent(AddAddressActivity.this, SyncDataService.class);
                    intent.setAction("com.lorverex.momocart.services.action.UPLOAD_USER_ADDRESSES");
                    SyncDataService.enqueueSync(AddAddressActivity.this, intent);
                }

                finish();
            }
        });

        // Delete is offered only when editing an existing address.
        deleteButton.setVisibility(addressToken != null ? View.VISIBLE : View.GONE);
        // A token that matches no stored address gives null here, and the form is then prefilled
        // from the user instead.
        UserAddress address = addressToken != null ? addressRepo.getAddress(addressToken) : null;
        String addressName = null, addrl1 = null, addrl2 = null, city = null, state = null,
                country = null, pincode = null, telephone = null, personName = null;
        if (address != null) {
            addressName = address.addressName;
            addrl1 = address.addr1;
            addrl2 = address.addr2;
            city = address.city;
            state = address.state;
            country = address.country;
            pincode = address.pincode;
            telephone = address.telephone;
            personName = address.name;
        } else {
            // For a new address only the user's city, state, country, phone and name are copied;
            // the address name, lines and pincode start empty.
            UserStore userStore = UserStore.getInstance(this);
            UserInfo userInfo = userStore.getLoggedInUser();
            if (userInfo != null) {
                city = userInfo.city;
                // The user's state, set by location detection in AccountActivity, fills the
                // state field.
                state = userInfo.state;
                country = userInfo.country;
                telephone = userInfo.telephone;
                personName = userInfo.name;
            }
        }

        // Only values that are present are written into the fields.
        if (addressName != null)
            addressNameInput.setText(addressName);
        if (addrl1 != null)
            addr1Input.setText(addrl1);
        if (addrl2 != null)
            addr2Input.setText(addrl2);
        if (city != null)
            cityInput.setText(city);
        if (state != null)
            stateInput.setText(state);
        if (country != null)
            countryInput.setText(country);
        if (pincode != null)
            pincodeInput.setText(pincode);
        if (telephone != null)
            contactInput.setText(telephone);
        if (personName != null)
            personNameInput.setText(personName);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
