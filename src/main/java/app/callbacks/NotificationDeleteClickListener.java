/*
 * When its delete view is clicked, deletes one notification row, matched by its token, from the
 * notification store's database. It then notifies the store's listeners with event code 3 and that
 * token.
 */
package app.callbacks;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;

import app.database.NotificationStore;
import app.util.AppUtils;

import com.lorverex.momocart.activities.NotificationActivity;

public class NotificationDeleteClickListener implements View.OnClickListener {

    public final NotificationActivity.NotificationAdapter owner;
    public final String notificationToken;

    public NotificationDeleteClickListener(final NotificationActivity.NotificationAdapter owner, final String notificationToken) {
        this.owner = owner;
        this.notificationToken = notificationToken;
    }

    @Override
    public void onClick(final View view) {
        final NotificationActivity activity = owner.activity;
        final NotificationStore notificationStore = activity.notificationStore;

        // The delete runs on the calling thread, which for a click is the UI thread.
        final SQLiteDatabase database = notificationStore.dbHelper.getWritableDatabase();
        // The token is bound as a selection argument. If no row is deleted, for example because
        // the token is already gone, an error is logged and no listener is notified.
        if (database.delete("notification_info", "token = ?",
                new String[] { notificationToken }) > 0) {
            if (AppUtils.debugEnabled) {
                Log.d("NotificationInfo", "deleted notification");
            }
            notificationStore.notifyListeners(3, notificationToken);
        } else {
            Log.e("NotificationInfo", "unable to delete the notification");
        }
    }
}
