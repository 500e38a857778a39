/*
 * Wraps a FeedbackDialog so SendFeedbackTask's feedback listener can refer back to the dialog that
 * started it.
 */
package app.dialogs;

import app.cart.SendFeedbackTask;

public class FeedbackCallback implements SendFeedbackTask.FeedbackListener {

    public final FeedbackDialog feedbackDialog;

    public FeedbackCallback(FeedbackDialog feedbackDialog) {
        this.feedbackDialog = feedbackDialog;
    }
}
