package kr.co.ralnodor.devil;

import android.view.View;

/**
 * A view made by a repeat rule together with the template type it was built from, so it is reused
 * only for the same type.
 */
public class CreatedViewType {

    public View view;
    public int type;

    public CreatedViewType(View view, int type) {
        this.view = view;
        this.type = type;
    }
}
