/*
 * A RecyclerView that only holds a blockChildTouchEvent flag, which
 * RepeatRuleRecyclerViewAdapter.setDragAndDropEnable sets to the drag-and-drop state.
 */
package kr.co.ralnodor.devil;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

public class RepeatRuleRecyclerView extends RecyclerView {

    boolean blockChildTouchEvent = false;

    public RepeatRuleRecyclerView(Context context) {
        super(context);
    }

    public void setBlockChildTouchEvent(boolean blockChildTouchEvent) {
        this.blockChildTouchEvent = blockChildTouchEvent;
    }

}
