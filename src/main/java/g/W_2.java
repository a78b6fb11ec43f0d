package g;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The Spinner that the device lists extend, so that they can be declared in a layout.
 */
public class W_2 extends Spinner {

    public W_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
