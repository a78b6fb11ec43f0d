package dialog;

import android.content.Context;
import android.content.DialogInterface;

/**
 * What AlertDialogBuilder puts in the dialog. context is the builder's and is set once.
 */
public final class AlertDialogParams {
    public final Context context;
    public CharSequence message;
    public CharSequence buttonText;
    public DialogInterface.OnClickListener buttonListener;

    public AlertDialogParams(Context context) {
        this.context = context;
    }
}
