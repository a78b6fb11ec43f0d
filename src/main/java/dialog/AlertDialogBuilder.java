package dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Builds a dialog of one message and one button. The button dismisses the dialog after its
 * listener has run.
 */
public final class AlertDialogBuilder {
    public final AlertDialogParams params;

    public AlertDialogBuilder(Context context) {
        this.params = new AlertDialogParams(context);
    }

    public AlertDialog create() {
        return new AlertDialog.Builder(params.context)
                .setMessage(params.message)
                .setPositiveButton(params.buttonText, params.buttonListener)
                .create();
    }
}
