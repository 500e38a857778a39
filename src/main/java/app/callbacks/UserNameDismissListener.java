/*
 * Dialog button handler for the user-name screen whose click only dismisses the dialog that raised
 * it.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.lorverex.momocart.activities.UserNameActivity;

public class UserNameDismissListener implements DialogInterface.OnClickListener {
    public UserNameDismissListener(UserNameActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
