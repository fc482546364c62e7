package kr.co.ralnodor.devil.camera;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid spacing for the gallery: space pixels between columns and rows, none on the outer edges,
 * split so every column keeps the same width.
 */
public class DevilGridDevider extends RecyclerView.ItemDecoration {
    int space;
    int spanCount;

    public DevilGridDevider(int space, int spanCount) {
        this.space = space;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;
        // Column c gives up c*space/spanCount on the left and the rest of one space on the right,
        // so the gaps between columns add up to space each.
        outRect.left = column * space / spanCount;
        outRect.right = space - (column + 1) * space / spanCount;
        if (position >= spanCount) {
            outRect.top = space;
        }
    }
}
