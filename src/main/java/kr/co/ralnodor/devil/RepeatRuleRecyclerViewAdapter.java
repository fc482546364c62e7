/*
 * Drives a RecyclerView whose cells are built from cloud JSON layouts per view type and bound to
 * rows of a Rhino NativeArray through WildCardConstructor.applyRule. On top of binding, it reports
 * bound sticky cells, gives in-range rows a touch handle that starts an ItemTouchHelper drag, and
 * fires a last-item callback once per user drag-scroll. The dragAndDropEnable and
 * readyToCallScrollEnd flags are shared between setters, touch listeners and binds.
 * setCloudJsonGetter, setRepeatType and setRecyclerView must run before views are created or drag
 * and drop is enabled.
 */
package kr.co.ralnodor.devil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;

import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class RepeatRuleRecyclerViewAdapter extends RecyclerView.Adapter {

	public final static String TAG = "DEVIL_RULE_REPEAT";
	Context context;
	NativeArray targetDataJson;
	CloudJsonGetter cloudJsonGetter;
	WildCardMeta parentMeta;
	String stickyViewLayerName = null;
	/**
	 * A one-shot flag: preventNextUpdate sets it, and consumeNextUpdate returns it and clears it.
	 */
	boolean preventNextUpdate = false;
	StickyUpdateCallback stickyUpdateCallback;
	DraggedCallback draggedCallback;
	String repeatType;
	CellUpdateCallback cellUpdateCallback;
	/**
	 * Armed by onScrollStateChanged when the user starts dragging the list, and disarmed when the
	 * last-item callback is posted.
	 */
	boolean readyToCallScrollEnd = false;
	LastItemCallback lastItemCallback;
	boolean dragAndDropEnable = false;
	ItemTouchHelper touchHelper;
	RepeatRuleRecyclerViewItemMoveCallback touchHelperCallback;
	String dragAndDropTouchNodeName = null;
	int dragAndDropRangeFrom;
	int dragAndDropRangeTo;

	RepeatRuleRecyclerView recyclerView;

	DragAndDropCallback dragAndDropCallback;

	public void setTargetDataJson(NativeArray targetDataJson) {
		this.targetDataJson = targetDataJson;
	}

	public void setCloudJsonGetter(CloudJsonGetter cloudJsonGetter) {
		this.cloudJsonGetter = cloudJsonGetter;
	}

	public RepeatRuleRecyclerViewAdapter(Context context, WildCardMeta parentMeta) {
		this.context = context;
		this.parentMeta = parentMeta;
	}

	@Override
	public int getItemCount() {
		if (this.targetDataJson == null) {
			return 0;
		}
		return (int) this.targetDataJson.getLength();
	}

	@Override
	public int getItemViewType(int i) {
		return cloudJsonGetter.getCloudJsonType(i);
	}

	public CloudJsonGetter getCloudJsonGetter() {
		return cloudJsonGetter;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		try {
			// The type comes from getItemViewType, so the getter must map each type it hands out
			// back to a layout JSON.
			JSONObject cloudJson = cloudJsonGetter.getCloudJsonByViewType(type);
			View view = WildCardConstructor.constructLayer(this.context, null, cloudJson, parentMeta, this.repeatType, parentMeta.wildCardConstructorInstanceCallback);
			// The cast requires FrameLayout params, or the fallback below is used. Types RIGHT/HLIST
			// clear only the left margin, BOTTOM/VLIST only the top, and any other type clears both.
			if (ReplaceRuleRepeat.REPEAT_TYPE_RIGHT.equals(this.repeatType) || ReplaceRuleRepeat.REPEAT_TYPE_HLIST.equals(this.repeatType)) {
				((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin = 0;
			} else if (ReplaceRuleRepeat.REPEAT_TYPE_BOTTOM.equals(this.repeatType) || ReplaceRuleRepeat.REPEAT_TYPE_VLIST.equals(this.repeatType)) {
				((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin = 0;
			} else {
				((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin = 0;
				((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin = 0;
			}
			WhViewHolder viewHolder = new WhViewHolder(view);
			boolean sticky = false;
			// The sticky flag is fixed when the holder is created; this holds because a holder is
			// only rebound to rows of its own view type.
			if (this.stickyViewLayerName != null) {
				if (cloudJson.optString("name").equals(stickyViewLayerName)) {
					sticky = true;
				} else {
					sticky = false;
				}
			}
			viewHolder.sticky = sticky;
			return viewHolder;
		} catch (Exception e) {
			e.printStackTrace();
			DevilExceptionHandler.handle(e);
			// The fallback cell carries an empty WildCardMeta tag, so later code that reads the
			// wcMeta tag finds a WildCardMeta instead of null.
			FrameLayout frameLayout = new WildCardFrameLayout(this.context);
			frameLayout.setTag(R.id.wcMeta, new WildCardMeta());
			return new WhViewHolder(frameLayout);
		}
	}

	public void setStickyViewLayerName(String stickyViewLayerName) {
		this.stickyViewLayerName = stickyViewLayerName;
	}

	public void setRepeatType(String repeatType) {
		this.repeatType = repeatType;
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holderC, int position) {

		WhViewHolder holder = (WhViewHolder) holderC;
		if (holder.sticky && this.stickyUpdateCallback != null) {
			// This fires on every bind of a sticky holder, including rebinds, and before the row
			// data is applied.
			this.stickyUpdateCallback.onUpdate(position);
		}
		NativeObject data = (NativeObject) this.targetDataJson.get(position);
		try {
			WildCardConstructor.applyRule(context, (ViewGroup) holder.itemView, data);
			// Records which row the view now shows, because a recycled view's previous position is
			// stale.
			holder.itemView.setTag(R.id.wcVpPosition, position);

			if (this.dragAndDropTouchNodeName != null) {

				// For example, with from 2 and to 5, rows 2, 3 and 4 get the handle.
				if (this.dragAndDropRangeFrom == -1 || (position >= this.dragAndDropRangeFrom && position < this.dragAndDropRangeTo)) {
					// only rows inside the drag range (or all rows when from is -1) get a drag handle
					WildCardMeta layerMeta = (WildCardMeta) ((WildCardFrameLayout) holder.itemView).getTag(R.id.wcMeta);
					View touchTargetView = layerMeta.getView(this.dragAndDropTouchNodeName);
					if (touchTargetView != null) {
						touchTargetView.setOnTouchListener(new View.OnTouchListener() {
							@SuppressLint("ClickableViewAccessibility")
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								Log.i(TAG, "event = " + event.getAction());
								// The drag starts on touch down only while enabled. Up or cancel
								// then switches drag off, so each further drag needs
								// setDragAndDropEnable(true) again; while disabled the event is
								// not consumed.
								if (dragAndDropEnable && event.getAction() == MotionEvent.ACTION_DOWN) {
									touchHelper.startDrag(holderC);
									return true;
								} else if (dragAndDropEnable && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
									dragAndDropEnable = false;
									return true;
								}
								return false;
							}
						});
					}

				} else {
					// A holder bound in range before keeps no handle out of range.
					View touchTargetView = ((WildCardMeta) holder.itemView.getTag(R.id.wcMeta)).getView(this.dragAndDropTouchNodeName);
					if (touchTargetView != null) touchTargetView.setOnTouchListener(null);
				}
			}

			// Clearing the flag before posting means rebinding the last row fires the callback
			// once until the next user drag. Posting keeps the callback out of the bind pass,
			// where RecyclerView rejects data-change notifications.
			if (position == this.targetDataJson.getLength() - 1 && this.lastItemCallback != null && this.readyToCallScrollEnd) {
				this.readyToCallScrollEnd = false;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						try {
							lastItemCallback.update();
						} catch (Exception e) {
							DevilExceptionHandler.handle(e);
						}
					}
				});
			}

			if (this.cellUpdateCallback != null) {
				// This runs after the data and the drag handle are set on the cell, on every bind.
				this.cellUpdateCallback.update(this, holder);
			}


		} catch (Exception e) {
			DevilExceptionHandler.handle(e);
		}

	}

	public void setStickyUpdateCallback(StickyUpdateCallback stickyUpdateCallback) {
		this.stickyUpdateCallback = stickyUpdateCallback;
	}

	public void setDraggedCallback(DraggedCallback draggedCallback) {
		this.draggedCallback = draggedCallback;
	}

	public DraggedCallback getDraggedCallback() {
		return draggedCallback;
	}

	public void setLastItemCallback(LastItemCallback lastItemCallback) {
		this.lastItemCallback = lastItemCallback;
	}

	public void setCellUpdateCallback(CellUpdateCallback cellUpdateCallback) {
		this.cellUpdateCallback = cellUpdateCallback;
	}

	public void preventNextUpdate() {
		this.preventNextUpdate = true;
	}

	/**
	 * For example, preventNextUpdate then consumeNextUpdate returns true, and a second
	 * consumeNextUpdate returns false.
	 */
	public boolean consumeNextUpdate() {
		boolean result = this.preventNextUpdate;
		this.preventNextUpdate = false;
		return result;
	}

	public interface LastItemCallback {
		public void update();
	}

	public interface DraggedCallback {
		public void endDrag();

	}

	public interface CellUpdateCallback {
		void update(RepeatRuleRecyclerViewAdapter adapter, WhViewHolder holder);
	}

	public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		// Only a user drag arms the last-item callback; flinging or settling does not.
		switch (newState) {
			case RecyclerView.SCROLL_STATE_DRAGGING:
				this.readyToCallScrollEnd = true;
				break;
		}
	}

	public void setTouchHelper(ItemTouchHelper touchHelper, RepeatRuleRecyclerViewItemMoveCallback touchHelperCallback) {
		this.touchHelper = touchHelper;
		this.touchHelperCallback = touchHelperCallback;
		// dragAndDropCallback is read only when a move completes, so it may be set after this
		// call.
		this.touchHelperCallback.setCallback(new RepeatRuleRecyclerViewItemMoveCallback.Callback() {
			@Override
			public void onComplete(int from, int to) {
				if (dragAndDropCallback != null) {
					dragAndDropCallback.onComplete(from, to);
				}
			}
		});
	}

	//drag and drop setter
	public void setDragAndDropEnable(boolean dragAndDropEnable, String touchNodeName, int from, int to) {
		// This affects rows only as they are bound: visible rows keep their current touch
		// listeners until they are rebound.
		this.dragAndDropEnable = dragAndDropEnable;

		// child touch events are blocked while drag and drop is enabled
		this.recyclerView.setBlockChildTouchEvent(dragAndDropEnable);
		this.dragAndDropTouchNodeName = touchNodeName;
		this.dragAndDropRangeFrom = from;
		this.dragAndDropRangeTo = to;
	}

	public NativeArray getTargetDataJson() {
		return targetDataJson;
	}

	public void setRecyclerView(RepeatRuleRecyclerView recyclerView) {
		this.recyclerView = recyclerView;
	}

	public interface DragAndDropCallback {
		public void onComplete(int prev, int curr);
	}

	public void setDragAndDropCallback(DragAndDropCallback dragAndDropCallback) {
		this.dragAndDropCallback = dragAndDropCallback;
	}


	public class WhViewHolder extends RecyclerView.ViewHolder {
		/**
		 * This is set only in onCreateViewHolder, when the cell's layer name equals
		 * stickyViewLayerName.
		 */
		public boolean sticky = false;

		public WhViewHolder(@NonNull View itemView) {
			super(itemView);
		}

	}

	public interface StickyUpdateCallback {
		public void onUpdate(int position);
	}

}
