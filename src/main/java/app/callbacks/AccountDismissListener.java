/*
 * Dialog button handler for the account screen whose click only dismisses the dialog that raised
 * it.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.lorverex.momocart.activities.AccountActivity;

public class AccountDismissListener implements DialogInterface.OnClickListener {
    public AccountDismissListener(AccountActivity activity) {

    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
