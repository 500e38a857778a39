/*
 * Exercises saved addresses across the list screen, ViewAddressesActivity, and the add/edit form,
 * AddAddressActivity. RecordingJobScheduler is shadowed so the test can read the queued sync
 * actions and then run them. The add button starts the form without a token extra. Saving stores
 * the address, finishes the form and queues one upload, and running the queue puts the address on
 * the server. A list row reopens the form for editing, and its delete button queues a delete.
 * Server state is read back through GetSelfAddressRequest's endpoint. The second test walks the
 * required-field checks in their order.
 */
package com.lorverex.momocart.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.lorverex.momocart.Host;
import com.lorverex.momocart.R;

import app.cart.GetSelfAddressRequest;
import app.database.AddressStore;
import app.util.AppUtils;

import java.util.Collections;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Saved addresses (job 3): the list, the add/edit form and its delete, synced with the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingJobScheduler.class)
public class AddAddressActivityTest {
    /**
     * Action strings the queue is compared against. The assertions compare whole lists, so an
     * extra or repeated action fails the test.
     */
    private static final String UPLOAD = "com.lorverex.momocart.services.action.UPLOAD_USER_ADDRESSES";
    private static final String DELETE = "com.lorverex.momocart.services.action.DELETE_USER_ADDRESS";

    private Context context;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        context = RuntimeEnvironment.getApplication();
    }

    private static void type(AddAddressActivity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private static String field(AddAddressActivity form, int id) {
        return ((EditText) form.findViewById(id)).getText().toString();
    }

    /** The user's addresses as the stand-in holds them, read through the app's request code. */
    private String serverAddresses() throws Exception {
        // Posts the user's token to the endpoint the app's own request uses. The answer is a JSON
        // array whose element 1 holds the addresses when present. A shorter answer yields an empty
        // string, so contains checks fail instead of throwing.
        JSONArray answer = Host.postForm(context, GetSelfAddressRequest.ENDPOINT, "token", AppUtils.getUserToken(context));
        return answer.length() > 1 ? answer.getJSONObject(1).toString() : "";
    }

    @Test
    public void addressIsAddedEditedAndDeletedOnTheServerToo() throws Exception {
        assertTrue(Host.signIn(context, "+919870300001"));
        ViewAddressesActivity list = Robolectric.buildActivity(ViewAddressesActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.list);
        list.findViewById(R.id.add).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        // The add intent carries no token extra, so the form opens for a new address. Its contact
        // field is prefilled and its delete button is hidden.
        assertNull(add.getStringExtra("token"));

        AddAddressActivity form = Robolectric.buildActivity(AddAddressActivity.class, add).setup().get();
        // a new form is prefilled from the signed-in user
        assertEquals("+919870300001", field(form, R.id.tiet_contact));
        assertEquals(View.GONE, form.findViewById(R.id.btn_delete).getVisibility());
        type(form, R.id.tiet_address_name, "Home");
        type(form, R.id.tiet_addr1, "1 Main Street");
        type(form, R.id.tiet_city, "Pune");
        type(form, R.id.tiet_state, "Maharashtra");
        type(form, R.id.tiet_pincode, "411004");
        form.findViewById(R.id.btn_save).performClick();
        // The form finishes as soon as save is clicked, because the upload is only queued here and
        // not run.
        assertTrue(form.isFinishing());
        assertEquals(Collections.singletonList(UPLOAD), Host.queuedSyncActions());
        // The server has the address only after the queued upload runs.
        Host.runQueuedSync();
        assertTrue(serverAddresses().contains("1 Main Street"));
        assertEquals(1, AddressStore.getInstance(context).getAddressesByStatus(1).size());

        // The open list already shows the saved address in row 0, with no reload.
        assertEquals("Home", Host.text(Host.row(rows, 0), R.id.address_name));
        assertEquals("1 Main Street", Host.text(Host.row(rows, 0), R.id.address_line_1));

        // edit: the row opens the form with the stored address
        Host.row(rows, 0).performClick();
        // The edit intent is kept: it opens the form again below for the delete.
        Intent edit = shadowOf(list).getNextStartedActivity();
        form = Robolectric.buildActivity(AddAddressActivity.class, edit).setup().get();
        assertEquals("Home", field(form, R.id.tiet_address_name));
        type(form, R.id.tiet_addr1, "2 Hill Road");
        form.findViewById(R.id.btn_save).performClick();
        Host.runQueuedSync();
        assertTrue(serverAddresses().contains("2 Hill Road"));
        // The open list row follows the edit as well as the server.
        assertEquals("2 Hill Road", Host.text(Host.row(rows, 0), R.id.address_line_1));

        // delete
        form = Robolectric.buildActivity(AddAddressActivity.class, edit).setup().get();
        // Opened with a row's intent, the form shows its delete button.
        assertEquals(View.VISIBLE, form.findViewById(R.id.btn_delete).getVisibility());
        form.findViewById(R.id.btn_delete).performClick();
        // A single queued action shows the earlier run emptied the queue and the delete queued
        // only a delete.
        assertEquals(Collections.singletonList(DELETE), Host.queuedSyncActions());
        Host.runQueuedSync();
        assertFalse(serverAddresses().contains("2 Hill Road"));
        assertTrue(AddressStore.getInstance(context).getAllAddresses().isEmpty());
        // The list adapter sees the removal only after the main looper runs its pending work, so
        // the looper is idled before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.adapter.getItemCount());
    }

    @Test
    public void requiredFieldsAreCheckedInOrder() {
        assertTrue(Host.signIn(context, "+919870300002"));
        AddAddressActivity form = Robolectric.buildActivity(AddAddressActivity.class).setup().get();
        // Three parallel arrays in check order, where index i pairs an input, its layout and its
        // expected error.
        int[] inputs = {R.id.tiet_address_name, R.id.tiet_addr1, R.id.tiet_city, R.id.tiet_state, R.id.tiet_pincode, R.id.tiet_contact};
        int[] layouts = {R.id.til_address_name, R.id.til_addr1, R.id.til_city, R.id.til_state, R.id.til_pincode, R.id.til_contact};
        int[] errors = {R.string.txt_no_address_name, R.string.txt_no_address_line1, R.string.txt_no_city, R.string.txt_no_state, R.string.txt_no_pin, R.string.txt_no_contact};
        for (int input : inputs) {
            // Every field is cleared, including the contact field that is prefilled from the user,
            // so the first click fails at the first check.
            type(form, input, "");
        }
        // Each click should stop at field i. That field then gets "x", so the next click reaches
        // field i+1. For example, click 1 reports the address-name error and click 2 reports the
        // address-line error.
        for (int i = 0; i < inputs.length; i++) {
            form.findViewById(R.id.btn_save).performClick();
            assertEquals(context.getString(errors[i]), ((TextInputLayout) form.findViewById(layouts[i])).getError().toString());
            assertFalse(form.isFinishing());
            type(form, inputs[i], "x");
        }
        // No click follows the last fill, so every save in the loop failed: nothing is stored and
        // nothing is queued.
        assertTrue(AddressStore.getInstance(context).getAllAddresses().isEmpty());
        assertTrue(Host.queuedSyncActions().isEmpty());
    }
}
