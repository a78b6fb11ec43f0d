/*
 * An empty button handler: AlertDialog closes itself after any button press.
 */
package app.audio.ui;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
