/*
 * Click handler that closes the dialog it was clicked on; the LocationDialog passed to its
 * constructor is not kept.
 */
package app.dialogs;

import android.content.DialogInterface;

public class DismissListener implements DialogInterface.OnClickListener {
    public DismissListener(LocationDialog dialog) { }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
