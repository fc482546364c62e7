/*
 * Adds a fixed left gap before every RecyclerView item except the one at layout position 0, so
 * items are spaced apart horizontally with no leading gap.
 */
package kr.co.ralnodor.devil;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RepeatRuleRecyclerViewMargin extends RecyclerView.ItemDecoration {

    private int margin;

    public RepeatRuleRecyclerViewMargin(int margin) {
        this.margin = margin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildLayoutPosition(view) == 0) {
            outRect.left = 0;
        } else {
            outRect.left = margin;
        }
    }
}
