/*
 * Handles the result of saving the user's name. On success it shows a toast, stores the location
 * if one was fetched, hides progress, brings HomeActivity forward and finishes this screen. On
 * failure it shows the error code, hides progress and keeps the screen open.
 */
package app.callbacks;

import android.content.Intent;
import android.widget.Toast;

import com.lorverex.momocart.R;
import com.lorverex.momocart.activities.HomeActivity;
import com.lorverex.momocart.activities.UserNameActivity;

import app.cart.UpdateUserDataTask;
import app.model.UserInfo;

public class UserNameSaveListener implements UpdateUserDataTask.UserDataCallback {
    public final UserNameActivity activity;
    /**
     * The profile whose location is saved on success.
     */
    public final UserInfo user;

    public UserNameSaveListener(UserNameActivity activity, UserInfo user) {
        this.activity = activity;
        this.user = user;
    }

    @Override
    public void onResult(boolean status, int code) {
        if(status) {
            Toast.makeText(activity, activity.getString(R.string.txt_update_user_success), Toast.LENGTH_SHORT).show();
            if (activity.locationFetched) activity.dataManager.saveLocation(user);
            activity.hideProgress();
            Intent homeIntent = new Intent(activity, HomeActivity.class);
            // REORDER_TO_FRONT brings an existing HomeActivity in the task to the front instead of
            // starting a second one.
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(homeIntent);
            activity.finish();
        } else {
            Toast.makeText(activity, activity.getString(R.string.txt_update_user_err_1, code), Toast.LENGTH_SHORT).show();
            activity.hideProgress();
        }
    }
}
