/*
 * Lays adapter items out as a grid: each row is a horizontal LinearLayout stacked in this vertical
 * layout, with col items per row. notifyDataSetChanged binds every item. It reuses children whose
 * stored view type still matches and pools the rest by type for later items, then calls lineCheck
 * to record which cell edges to draw and in which colour. dispatchDraw paints those edges over the
 * children, using the cell size taken from the last bound item. setAdapter and setColAndRow must
 * run before notifyDataSetChanged, and setInnerLine or setOuterLine must run for edges to be
 * recorded and drawn with a non-zero width.
 */
package kr.co.ralnodor.devil.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.RepeatRuleGridViewAdapter;
import kr.co.ralnodor.devil.StaticConfig;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.extra.FlexScreen;

public class WildCardGridView extends LinearLayout {
	public final static String TAG = "CellGridView";

    Context context;
    /**
     * Fixed size of the edge arrays. Edges are indexed at row+1 and col+1, so row and col must
     * stay at most 99 and the items must fit in 99 rows.
     */
    private final int LEN = 100;
    private static final int NO_OPEN = -1;
    private int openingRowIndex = NO_OPEN;
    private boolean bottomLineOnly = false;
    int lineWidth, lineColor, innerMargin;
    int col;
    int row;
    int rowH, colW;
    Paint paint;
    boolean innerLine, outerLine;
    /**
     * Edge flags indexed [row][col]. lineRow[r][c] is the horizontal edge above cell (r, c), so r
     * runs to row inclusive. lineCol[r][c] is the vertical edge left of cell (r, c), so c runs to
     * col inclusive.
     */
    boolean[][] lineRow, lineCol;
    /**
     * Colour per edge, indexed like the flags; these are never cleared, only overwritten by
     * lineCheck.
     */
    int[][] lineRowColor, lineColColor;
    RepeatRuleGridViewAdapter adapter;
    /**
     * One horizontal row layout per grid row, in the same order as this view's children; rows
     * beyond the current item count are kept but set GONE.
     */
    List<View> rowViews;
    int dp1 = 1, screenWidth = 1;
    /**
     * Views bound in the last notifyDataSetChanged, in adapter order.
     */
    public List<View> repeatViews;
    /**
     * Detached views keyed by the view type they were last bound with; filled when a row slot
     * changes type and drained by later items of that type.
     */
    Map<Integer, List<View>> gridViewCacheByType;

    public WildCardGridView(Context context) {
    	super(context);
        rowViews = new ArrayList<>();
        repeatViews = new ArrayList<>();
    	// Both constructors set up the same state; col and row start at 1, so the index division
    	// in notifyDataSetChanged has a non-zero divisor before setColAndRow runs.
    	lineRow = new boolean[LEN][LEN]; lineCol = new boolean[LEN][LEN];
    	lineRowColor = new int[LEN][LEN]; lineColColor = new int[LEN][LEN];
    	lineColor = Color.parseColor("#dddddd");
    	innerMargin = 0;
    	col = 1; row = 1;
    	paint = new Paint();
        adapter = null;
        gridViewCacheByType = new HashMap<>();
        init(context);
    }

    public WildCardGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rowViews = new ArrayList<>();
        repeatViews = new ArrayList<>();
        lineRow = new boolean[LEN][LEN]; lineCol = new boolean[LEN][LEN];
        lineRowColor = new int[LEN][LEN]; lineColColor = new int[LEN][LEN];
        lineColor = Color.parseColor("#dddddd");
        innerMargin = 0;
        col = 1; row = 1;
        paint = new Paint();
        adapter = null;
        gridViewCacheByType = new HashMap<>();
        init(context);
    }

	/**
	 * Resets only the flags inside the current row+1 by col+1 range and leaves the colours in
	 * place; dispatchDraw reads no flags outside that range.
	 */
	public void clearLineInfo(){
    	for(int r = 0; r < row+1; r++){
            for (int c = 0; c < col+1; c++) {
            	lineRow[r][c] = lineCol[r][c] = false;
            }
    	}
    }

	public void init(Context context) {
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
        openingRowIndex = NO_OPEN;
        screenWidth = FlexScreen.getInstance().getScreenWidth();
        dp1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, context.getResources().getDisplayMetrics());
	}
	
    public void setOuterLine(boolean outerLine) {
        this.outerLine = outerLine;
		// lineWidth is assigned only here and in setInnerLine, as 1dp in pixels; until one of them
		// runs it stays 0 and drawn edges have no thickness.
		lineWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, context.getResources().getDisplayMetrics());
    }

    /**
     * col sets how many items go in each row. row is not derived from the item count; it alone
     * decides how many rows of edges are cleared and drawn.
     */
    public void setColAndRow(int col, int row) {
		this.col = col;
		this.row = row;
    }

    /**
     * Same effect as setOuterLine on the edge bookkeeping, since lineCheck and
     * notifyDataSetChanged only test whether either flag is set.
     */
    public void setInnerLine(boolean innerLine) {
        this.innerLine = innerLine;
		lineWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, context.getResources().getDisplayMetrics());
    }

    /**
     * The new colour reaches unframed cells only through lineCheck on the next
     * notifyDataSetChanged; dispatchDraw sets the paint colour per edge anyway.
     */
    public void setLineColor(String strColor){
        this.lineColor = Color.parseColor(strColor);
        paint = new Paint();
        paint.setColor(this.lineColor);
    }

    public void notifyDataSetChanged() {
        // Every row is hidden first and rows that receive an item are made visible again below, so
        // surplus rows from a longer earlier list stay GONE.
        repeatViews.clear();
    	if(innerLine || outerLine){
            clearLineInfo();
    	}

    	for (int i = 0; i < rowViews.size(); i++) {
            rowViews.get(i).setVisibility(GONE);
        }

        // Requires setAdapter to have been called.
        int adapterCount = adapter.getCount();
        for (int idxItem = 0; idxItem < adapterCount; ++idxItem) {
            int viewType = adapter.getItemViewType(idxItem);
            // Example with col 3: item 7 goes to row 2, column 1.
            int rowIndex = idxItem / col;
            int colIndex = idxItem % col;

            LinearLayout rowView = null;
            // 행 View 보다 Item Index가 큰 경우에는 신규 행 추가
            if (rowIndex >= getChildCount()) {
                // 신규 행 추가
                rowView = new LinearLayout(context);
                rowView.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                addView(rowView, llp);
                rowViews.add(rowView);
            } else {
                rowView = (LinearLayout) rowViews.get(rowIndex);
            }
            rowView.setVisibility(View.VISIBLE);
            // 여백(margin) 기본 0 설정
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) rowView.getLayoutParams();
            llp.setMargins(0, 0, 0, 0);

            // 행의 첫 Item일 경우 기존 원소를 모두 Hidden 상태로 변경
            for (int i = 0; i < rowView.getChildCount() && colIndex==0; ++i) {
                rowView.getChildAt(i).setVisibility(View.GONE);
            }

            // View 재활용
            if (gridViewCacheByType.get(viewType) == null) {
                List<View> viewList = new ArrayList<>();
                gridViewCacheByType.put(viewType, viewList);
            }
            View view = null;
            if (colIndex < rowView.getChildCount()) {
                // Every child placed in a row carries its view type under this tag (set below),
                // and that decides whether the slot can be rebound as it is.
                Object tag = rowView.getChildAt(colIndex).getTag(StaticConfig.RidwcVpPosition);
                int prevViewType = (Integer) tag;
				// 재활용 && 타입 match => recycle Child
                if (viewType == prevViewType) {
                    view = rowView.getChildAt(colIndex);
                }
				// remove
				else {
                    // A slot of another type is detached and pooled under its old type; the new
                    // view is inserted at this index further down.
                    View reuseView = rowView.getChildAt(colIndex);
                    rowView.removeViewAt(colIndex);
                    gridViewCacheByType.get(prevViewType).add(reuseView);
                }
            }

            // Otherwise the oldest pooled view of the needed type, if any, becomes the convertView
            // for the adapter.
            if (view == null && gridViewCacheByType.get(viewType).size() > 0) {
                List<View> viewList = gridViewCacheByType.get(viewType);
                view = viewList.get(0);
                viewList.remove(0);
            }
            view = adapter.getView(idxItem, view, null);
            view.setTag(StaticConfig.RidwcVpPosition, viewType);
            repeatViews.add(view);

            // Only a view without a parent is inserted; a child recycled in place keeps its
            // position and layout params.
            if (view.getParent() == null) {
                rowView.addView(view, colIndex);
                rowView.getChildAt(colIndex).setLayoutParams(adapter.getLinearLayoutParam(idxItem));
            }
            view.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            {
                // Each item overwrites colW and rowH, so the last item's size is used for every
                // edge; edges match the cells only when all cells share one size.
                colW = layoutParams.width;
                rowH = layoutParams.height;
            }
            // The cast requires every adapter view to be a WildCardFrameLayout.
            lineCheck((WildCardFrameLayout) view, idxItem);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Lines are drawn after the children so they paint over the cells, each in the colour
        // lineCheck gave it.
        super.dispatchDraw(canvas);

        // Horizontal edges cover row+1 boundaries of col cells each; vertical edges cover row rows
        // of col+1 boundaries.
        for (int r = 0; r < row + 1; r++) {
            for (int c = 0; c < col; ++c) {
                if (lineRow[r][c]) {
                	drawLineRow(r, c, canvas);
                }
            }
        }
        for (int r = 0; r < row; ++r) {
            for (int c = 0; c < col + 1; ++c) {
                if (lineCol[r][c]) {
                	drawLineCol(r, c, canvas);
                }
            }
        }
    }

    public void setAdapter(RepeatRuleGridViewAdapter adapter) {
    	this.adapter = adapter;
    }

    public BaseAdapter getAdapter() {
    	return adapter;
    }

    void drawLineRow(int r, int c, Canvas canvas) {
    	int row = this.row;
    	{
			float lx = c * colW;
			float ty = r * rowH;
            paint.setColor(lineRowColor[r][c]);
			// The last boundary is drawn just above its y so it stays inside the grid. With row 2,
			// rowH 100 and lineWidth 3, r 2 fills y 197 to 200 and r 0 fills y 0 to 3.
			if (r >= row)
				canvas.drawRect(lx, ty - lineWidth, lx + colW, ty, paint);
			else
            	canvas.drawRect(lx, ty, lx + colW, ty + lineWidth, paint);
		}
    }

    void drawLineCol(int r, int c, Canvas canvas) {
		int col = this.col;
    	{
			float lx = c * colW;
			float ty = r * rowH;
            paint.setColor(lineColColor[r][c]);
            // Likewise the right-most boundary is drawn to the left of its x, inside the last
            // column.
            if (c >= col)
				canvas.drawRect(lx - lineWidth, ty, lx, ty + rowH, paint);
            else
		    	canvas.drawRect(lx, ty, lx + lineWidth, ty + rowH, paint);
		}
    }

    void lineCheck(WildCardFrameLayout wcv, int idxItem) {
        if (innerLine || outerLine) {
            int rowIdx = (idxItem / col);
            int colIdx = idxItem % col;

            if (wcv == null) {
                lineRow[rowIdx][colIdx] = true;
                lineRow[rowIdx+1][colIdx] = false;
                lineCol[rowIdx][colIdx] = rowIdx !=0;
                lineCol[rowIdx][colIdx+1] = false;
            }
            else {
                // All four edges of the cell are enabled; neighbouring cells share edges, so each
                // inner edge is set twice.
                lineRow[rowIdx][colIdx] = true;
                lineRow[rowIdx+1][colIdx] = true;
                lineCol[rowIdx][colIdx] = true;
                lineCol[rowIdx][colIdx+1] = true;
            }

            // A frame counts as bordered if it has a border width or already carries the wcTimer
            // tag.
            boolean isVisibleFrame = wcv.getBorderWidth() > 0 || wcv.getTag(R.id.wcTimer) != null;
            int lineColor = isVisibleFrame ? wcv.getBorderColor() : this.lineColor;
            // The grid draws this frame's border in the frame's colour. setBorderColor is called
            // with 0.0f and the tag is set, so later refreshes still treat the frame as bordered
            // through the tag.
            if(isVisibleFrame){
                wcv.setBorderColor(wcv.getBorderColor(), 0.0f);
                wcv.setTag(R.id.wcTimer, "hideBorder");
            }

            // A plain cell below the first row keeps the top-edge colour written as the bottom
            // edge of the cell above; for example, cell (1, 2) inherits lineRowColor[1][2] from
            // cell (0, 2).
            if(isVisibleFrame || rowIdx == 0){  //테두리가 있는 frame이거나 첫번째 단만 위쪽 라인 색을 적용한다.
                lineRowColor[rowIdx][colIdx] = lineColor;
            }
            // The bottom edge is always written, so it keeps this cell's colour unless the cell
            // below is bordered and overwrites it.
            lineRowColor[rowIdx+1][colIdx] = lineColor;

            // Likewise, a plain cell past the first column keeps the left-edge colour written as
            // the right edge of the cell before it.
            if(isVisibleFrame || colIdx == 0){  //테두리가 있는 frame이거나 첫번째 열만 왼쪽 라인 색을 적용한다.
                lineColColor[rowIdx][colIdx] = lineColor;
            }
            lineColColor[rowIdx][colIdx+1] = lineColor;
        }
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        getMeasuredHeight();
    }
}
