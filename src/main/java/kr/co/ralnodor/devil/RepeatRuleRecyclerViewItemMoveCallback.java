/*
 * Lets the user reorder RecyclerView rows with a long-press drag, swapping the backing Rhino row
 * objects in place at each step of the drag. ItemTouchHelper first asks getMovementFlags whether
 * dragging is allowed, then calls onMove each time the dragged row crosses another, then calls
 * clearView when the gesture ends. fromIndex and toIndex carry the drag's first source position
 * and its latest target across those calls. When the drag finishes, a registered Callback receives
 * that pair and both indices go back to -1.
 */
package kr.co.ralnodor.devil;

import android.util.Log;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class RepeatRuleRecyclerViewItemMoveCallback extends ItemTouchHelper.Callback {

    private static final String TAG = "RepeatRuleRecyclerViewItemMoveCallback";

    /**
     * Holds -1 when no drag is in progress, otherwise the position where the current drag started.
     */
    int fromIndex = -1;
    int toIndex = -1;

    public RepeatRuleRecyclerViewItemMoveCallback(RepeatRuleRecyclerViewAdapter adapter) {
        this.adapter = adapter;
    }

    RepeatRuleRecyclerViewAdapter adapter;

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        // Only vertical drag is offered, and only while the adapter enables it; the swipe flags
        // are 0, so no swipe direction is ever granted.
        if (adapter.dragAndDropEnable) {
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        } else {
            return 0;
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {

        int fromPos = source.getAdapterPosition();
        int toPos = target.getAdapterPosition();

        Log.i(TAG, "onMove " + fromPos + " -> " + toPos);

        // A dragAndDropRangeFrom of -1 means no limit; otherwise the target must lie in [from,
        // to). For example, with from=2 and to=5, a target of 4 is accepted and a target of 5 is
        // refused.
        if (adapter.dragAndDropRangeFrom != -1) {
            if (adapter.dragAndDropRangeFrom > toPos || toPos >= adapter.dragAndDropRangeTo) {
                return false;
            }
        }

        // The start is kept from the first step only, while the target follows every step. A drag
        // 1→2→3 ends with fromIndex 1 and toIndex 3.
        if (fromIndex == -1) fromIndex = fromPos;
        toIndex   = toPos;

        NativeArray ja = adapter.getTargetDataJson();

        NativeObject rowFromObject = (NativeObject) ja.get(fromPos);
        NativeObject rowToObject   = (NativeObject) ja.get(toPos);

        NativeObject temp = new NativeObject();

        // The rows are swapped by content through a temporary object rather than by slot, so the
        // array keeps the same object identities at each index.
        copyProperties(rowToObject, temp);
        copyProperties(rowFromObject, rowToObject);
        copyProperties(temp, rowFromObject);

        // The data is already swapped here, so RecyclerView only animates the row views into their
        // new slots.
        adapter.notifyItemMoved(fromPos, toPos);

        return true;
    }

    /**
     * Writes each of a's properties onto b, overwriting same-named values; properties only b has
     * stay. Every id is cast to String, so a must carry only named properties.
     */
    public static void copyProperties(NativeObject a, NativeObject b) {
        Object[] ids = a.getIds();

        for (int i=0, size=ids.length; i<size; i++) {
            String propName = (String) ids[i];

            b.put(propName, b, a.get(propName, a));
        }
    }

    public void onMoved (RecyclerView recyclerView, RecyclerView.ViewHolder source, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {

        Log.i(TAG, "onMoved " + fromPos + " -> " + toPos);

        super.onMoved(recyclerView, source, fromPos, target, toPos, x, y);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        super.clearView(recyclerView, viewHolder);

        // The indices are reset only after a Callback has received them.
        if (null != callback) {
            callback.onComplete(fromIndex, toIndex);

            fromIndex = toIndex = -1;
        }
    }

    Callback callback;
    public void setCallback(Callback callback) {

        this.callback = callback;
    }

    interface Callback {
        void onComplete(int fromIndex, int toIndex);
    }
}
