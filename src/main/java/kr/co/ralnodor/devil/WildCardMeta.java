/*
 * Holds the state of one view tree built from a layout JSON: its replace rules, the views
 * generated per node name, the triggers per node name and type, the bound data, and links to
 * parent and child metas. It also places "next" chains, where one view sits right of, below, or
 * left of another. addNextChain records each edge, getMeasureWidthOfChain walks the edges to grow
 * a Size until it covers a chain, and fireOnLayout walks them again to call layout on each chained
 * child. The chain maps are created only inside addNextChain, and both walkers read nextChain
 * without a null check, so they need at least one prior addNextChain call. The lifecycle methods
 * pass created, pause, resume and destroy on to the component of each ReplaceRuleMarket rule.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.core.javascript.JevilCtx;
import kr.co.ralnodor.devil.trigger.Trigger;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class WildCardMeta {


	//Next 속성 체인 상에서 오른쪽 또는 아래 붙기
	class NextChainNode {
		View view;
		/**
		 * Gap in pixels between the anchor view and this view along the chain direction.
		 */
		int margin;
		/**
		 * One of the NEXT_TYPE_* constants; it picks the axis and side on which this view is
		 * placed.
		 */
		int nextType;

		public NextChainNode(View view, int margin, int nextType) {
			this.view = view;
			this.margin = margin;
			this.nextType = nextType;
		}
	}

	//Next 속성 체인 : 기준 뷰별로 뒤에 붙는 자식 노드 목록
	Map<View, List<NextChainNode>> nextChain;

	//Next 속성의 자식 뷰
	Map<View, View> nextChainChildNodes;

	//Next 속성 중 최상위 부모뷰 or 혼자 사는 뷰
	Map<View, View> nextChainHeaderNodes;

	//인스턴스화 이후 사용자 정의 호출 콜백
	public static interface WildCardConstructorInstanceCallback {
		public abstract boolean onInstanceCustomAction(Context context, WildCardMeta wildCardMeta, String expFnName, List<String> expArgs, View view);
	}
	public WildCardConstructorInstanceCallback wildCardConstructorInstanceCallback = null;

	// 룰 리스트
	public List<ReplaceRule> replaceRules = new ArrayList<ReplaceRule>();

	public static final String DEVIL_LAYOUT_TAG = "DEVIL_LAYOUT_TAG";
	public static final int NEXT_TYPE_HORIZONTAL = 0;
	public static final int NEXT_TYPE_VERTICAL = 1;
	public static final int NEXT_TYPE_HORIZONTAL_PREV = 2;
	/**
	 * Neither fireOnLayout nor getMeasureWidthOfChain has a branch for this value: layout leaves
	 * such a node untouched, and measuring skips it.
	 */
	public static final int NEXT_TYPE_VERTICAL_PREV = 3;


	// 노드 이름별 트리거와 생성된 뷰
	public Map<String, Map<String, Trigger>> triggersByName = new HashMap<String, Map<String, Trigger>>();
	/**
	 * Keyed by node name; getView also searches child metas when the name is not found here.
	 */
	public Map<String, View> generatedViews = new HashMap<String, View>();


	// 각 항목의 바인딩된 데이터는 이 변수에 들어있다
	public NativeObject correspondData;
	public View rootView;

	// 최근에 클릭된 뷰
	public View lastClick;

	// 클라우드 제이슨 자체를 가지고 있는 변수
	public JSONObject cloudJson;

	// JEVIL JS 컨텍스트
	public JevilCtx jevil;

	public WildCardMeta parentMeta = null;
	/**
	 * getView searches these depth first, in list order, after this meta's own views.
	 */
	public List<WildCardMeta> childMetas = null;
	// 노드 이름과 룰 클래스가 일치하는 룰을 찾는다
	public ReplaceRule getRule(String name, Class ruleClass) {

		// The class must match exactly, so a subclass of ruleClass never matches; the first match
		// in list order wins, and null means no rule was found.
		for (int i = 0; i < replaceRules.size(); i++) {
			ReplaceRule rule = replaceRules.get(i);
			if (rule.getClass().equals(ruleClass) && rule.nodeName.equals(name))
				return rule;
		}
		return null;
	}

	public String getInputValue(String nodeName) {
		// Reads only this meta's generatedViews, not child metas. The node's view must be a
		// WildCardFrameLayout whose first child is an EditText; an unknown name gives a null view,
		// and getChildAt then throws.
		EditText e = (EditText)((WildCardFrameLayout)generatedViews.get(nodeName)).getChildAt(0);
		return e.getText().toString();
	}


	/**
	 * Appends child to the parent's list, so call order is the order in which fireOnLayout places
	 * and recurses into a parent's children.
	 */
	protected void addNextChain(View parent, View child, int headMargin, int nextType) {
		if (nextChain == null) {
			nextChain = new HashMap<View, List<NextChainNode>>();
		}
		if (nextChainHeaderNodes == null) {
			nextChainHeaderNodes = new HashMap<View, View>();
		}
		if (nextChainChildNodes == null) {
			nextChainChildNodes = new HashMap<View, View>();
		}

		List<NextChainNode> chain = nextChain.get(parent);
		if (chain == null) {
			chain = new ArrayList<NextChainNode>();
			nextChain.put(parent, chain);
		}
		chain.add(new NextChainNode(child, headMargin, nextType));

		// A view that is ever added as a child leaves the header set. A parent becomes a header
		// only if it is not already a child. Example: add(A,B) then add(B,C) leaves only A as
		// header; adding in the reverse order first makes B a header, then removes it, giving the
		// same result.
		nextChainChildNodes.put(child, child);
		nextChainHeaderNodes.remove(child);
		if (nextChainChildNodes.get(parent) == null) {
			nextChainHeaderNodes.put(parent, parent);
		}
	}



	/**
	 * Starts the chain at the parent's own left and top margins.
	 */
	protected void fireOnLayout(View parent, WildCardFrameLayout.Size s) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)parent.getLayoutParams();
		fireOnLayout(parent, params.leftMargin, params.topMargin, s);
	}


	protected void fireOnLayout(View parent, int leftMargin, int topMargin, WildCardFrameLayout.Size s) {

		List<NextChainNode> ll = nextChain.get(parent);
		if (ll != null) {

			// Overwrites s with the extent of this parent only, and only when the parent has
			// chained children.
			s.w = leftMargin + parent.getMeasuredWidth();
			s.h = topMargin + parent.getMeasuredHeight();


			// 부모가 오른쪽 정렬(PREV 체인)이거나 가로 가운데 정렬(NEXT 체인)이면 실제 배치된 위치에서 시작한다
			if (ll.size() > 0 && ll.get(0).nextType == WildCardMeta.NEXT_TYPE_HORIZONTAL_PREV && (((FrameLayout.LayoutParams)parent.getLayoutParams()).gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
				leftMargin = parent.getLeft();
			} else if (ll.size() > 0 && ll.get(0).nextType == WildCardMeta.NEXT_TYPE_HORIZONTAL && WildCardMeta.hasGravityCenterHorizontal(((FrameLayout.LayoutParams)parent.getLayoutParams()).gravity)) {
				leftMargin = parent.getLeft();
			}

			for (int i = 0; i < ll.size(); i++) {

				NextChainNode node = ll.get(i);
				View child = node.view;
				int headMargin = node.margin;
				int nextType = node.nextType;

				FrameLayout.LayoutParams parentParams = (FrameLayout.LayoutParams)parent.getLayoutParams();
				FrameLayout.LayoutParams childParams = (FrameLayout.LayoutParams)child.getLayoutParams();

				int childLeft = 0;
				int childTop = 0;

				// Horizontal example: leftMargin 10, parent width 100, rightMargin 4, headMargin 8
				// gives childLeft 122. When the parent is GONE, the child takes the parent's start
				// position.
				if (nextType == WildCardMeta.NEXT_TYPE_HORIZONTAL) {
					childLeft = leftMargin;
					if (parent.getVisibility() != View.GONE) {
						childLeft += parent.getMeasuredWidth() + parentParams.rightMargin + headMargin;
					}
				} else if(nextType == WildCardMeta.NEXT_TYPE_VERTICAL) {
					childTop = topMargin;
					if (parent.getVisibility() != View.GONE) {
						childTop += parent.getMeasuredHeight() + parentParams.bottomMargin + headMargin;
					}
				} else if (nextType == WildCardMeta.NEXT_TYPE_HORIZONTAL_PREV) {
					// Left-placed example: leftMargin 200, child width 50, headMargin 8, parent
					// rightMargin 4 gives childLeft 138, so the child's right edge sits 12 px left
					// of the parent.
					childLeft = leftMargin;
					if (parent.getVisibility() == View.GONE) {
						childLeft -= child.getMeasuredWidth();
					} else {
						childLeft -= ((child).getMeasuredWidth() + headMargin + parentParams.rightMargin);
					}
				}


				if (nextType == WildCardMeta.NEXT_TYPE_HORIZONTAL) {
					// A child that is bottom or vertically centred keeps the top the frame layout
					// already gave it; otherwise its top margin is used. The recursion then
					// continues the chain from the child's new left edge.
					if (!WildCardMeta.hasGravityBottom(childParams.gravity) && !WildCardMeta.hasGravityCenterVertical(childParams.gravity)) {
						setChildFrame(child, childLeft, childParams.topMargin, child.getMeasuredWidth(), child.getMeasuredHeight());
					} else {
						setChildFrame(child, childLeft, child.getTop(), child.getMeasuredWidth(), child.getMeasuredHeight());
					}
					fireOnLayout(child, childLeft, topMargin, s);
				} else if (nextType == WildCardMeta.NEXT_TYPE_VERTICAL) {
					// The vertical case mirrors this: a right-aligned or horizontally centred
					// child keeps its current left. Recursion carries childTop forward as the next
					// anchor top.
					if (!WildCardMeta.hasGravityRight(childParams.gravity) && !WildCardMeta.hasGravityCenterHorizontal(childParams.gravity)) {
						setChildFrame(child, childParams.leftMargin, childTop, child.getMeasuredWidth(), child.getMeasuredHeight());
					} else {
						setChildFrame(child, child.getLeft(), childTop, child.getMeasuredWidth(), child.getMeasuredHeight());
					}
					fireOnLayout(child, leftMargin, childTop, s);
				} else if (nextType == WildCardMeta.NEXT_TYPE_HORIZONTAL_PREV) {
					if (!WildCardMeta.hasGravityBottom(childParams.gravity) && !WildCardMeta.hasGravityCenterVertical(childParams.gravity)) {
						setChildFrame(child, childLeft, childParams.topMargin, child.getMeasuredWidth(), child.getMeasuredHeight());
					} else {
						setChildFrame(child, childLeft, child.getTop(), child.getMeasuredWidth(), child.getMeasuredHeight());
					}
					fireOnLayout(child, childLeft, topMargin, s);
				}
			}
		}

	}


	private void setChildFrame(View child, int left, int top, int width, int height) {
		child.layout(left, top, left + width, top + height);
	}



	/**
	 * Only grows s, never shrinks it, so a caller can accumulate several chains into one Size.
	 * Example: start (10,0) with a 100x40 view gives s at least 110x40. A GONE view contributes
	 * only its start point.
	 */
	protected void getMeasureWidthOfChain(View parent, int startLeftMargin, int startTopMargin, WildCardFrameLayout.Size s) {

		if (parent.getVisibility() == View.GONE) {
			if (s.w < startLeftMargin) {
				s.w = startLeftMargin;
			}
			if (s.h < startTopMargin) {
				s.h = startTopMargin;
			}
		} else {
			if (s.w < parent.getMeasuredWidth() + startLeftMargin) {
				s.w = parent.getMeasuredWidth() + startLeftMargin;
			}
			if (s.h < parent.getMeasuredHeight() + startTopMargin) {
				s.h = parent.getMeasuredHeight() + startTopMargin;
			}
		}

		List<NextChainNode> ll = nextChain.get(parent);
		if (ll != null) {
			for (int i = 0; i < ll.size(); i++) {
				int left = 0;
				int top = 0;
				NextChainNode node = ll.get(i);
				View child = node.view;
				int headMargin = node.margin;
				int nextType = node.nextType;
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)parent.getLayoutParams();

				if (nextType == WildCardMeta.NEXT_TYPE_HORIZONTAL) {
					if (parent.getVisibility() == View.GONE) {
						left = startLeftMargin;
					} else {
						// Child offsets here follow fireOnLayout for the horizontal and vertical
						// cases, so the measured size matches the later layout.
						left = startLeftMargin + parent.getMeasuredWidth() + params.rightMargin + headMargin;
					}
					top = startTopMargin;

				} else if (nextType == WildCardMeta.NEXT_TYPE_VERTICAL) {
					left = startLeftMargin;
					if (parent.getVisibility() == View.GONE) {
						top = startTopMargin;
					} else {
						top = startTopMargin + parent.getMeasuredHeight() + params.bottomMargin + headMargin;
					}

				} else if (nextType == WildCardMeta.NEXT_TYPE_HORIZONTAL_PREV) {
					if (parent.getVisibility() == View.GONE) {
						left = startLeftMargin - child.getMeasuredWidth();
					} else {
						// For left-placed nodes only the child width and headMargin are
						// subtracted. A negative left never raises s, because s grows only through
						// the maximum taken above.
						left = startLeftMargin - child.getMeasuredWidth() - headMargin;
					}
					top = startTopMargin;

				} else {
					continue;
				}
				getMeasureWidthOfChain(child, left, top, s);
			}
		}
	}


	/**
	 * Does nothing when the node has no triggers or none of the given type.
	 */
	public void doAllActionOfTrigger(String nodeName, String triggerType) {

		if (triggersByName.get(nodeName) != null) {
			Map<String, Trigger> m = triggersByName.get(nodeName);
			if (m.get(triggerType) != null) {
				m.get(triggerType).doAllActions();
			}
		}
	}

	public void addTriggerAction(Trigger t) {
		Map<String, Trigger> m = triggersByName.get(t.nodeName);
		if (m == null) {
			m = new HashMap<String, Trigger>();
			triggersByName.put(t.nodeName, m);
		}
		// The first trigger for a node and type is stored. Later ones with the same pair only
		// append their actions to it, and the new Trigger object itself is not kept.
		if (m.get(t.type) == null) {
			m.put(t.type, t);
		} else {
			m.get(t.type).addAction(t.getActions());
		}

	}

	/**
	 * These four helpers compare whole gravity values for exact equality rather than testing bits.
	 * Listed combinations match; a value with other bits, such as Gravity.END or Gravity.FILL,
	 * does not.
	 */
	protected static boolean hasGravityBottom(int gravity) {
		if (gravity == Gravity.BOTTOM)
			return true;
		if (gravity == (Gravity.LEFT | Gravity.BOTTOM))
			return true;
		if (gravity == (Gravity.RIGHT | Gravity.BOTTOM))
			return true;
		if (gravity == (Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM))
			return true;
		return false;
	}

	protected static boolean hasGravityRight(int gravity) {
		if (gravity == Gravity.RIGHT)
			return true;
		if (gravity == (Gravity.RIGHT | Gravity.CENTER_VERTICAL))
			return true;
		if (gravity == (Gravity.RIGHT | Gravity.BOTTOM))
			return true;
		if (gravity == (Gravity.RIGHT | Gravity.TOP))
			return true;
		return false;
	}

	protected static boolean hasGravityCenterVertical(int gravity) {
		if (gravity == Gravity.CENTER_VERTICAL)
			return true;
		if (gravity == (Gravity.RIGHT | Gravity.CENTER_VERTICAL))
			return true;
		if (gravity == (Gravity.LEFT | Gravity.CENTER_VERTICAL))
			return true;
		if (gravity == Gravity.CENTER)
			return true;
		return false;
	}

	protected static boolean hasGravityCenterHorizontal(int gravity) {
		if (gravity == Gravity.CENTER_HORIZONTAL)
			return true;
		if (gravity == (Gravity.CENTER_HORIZONTAL | Gravity.TOP))
			return true;
		if (gravity == (Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM))
			return true;
		// CENTER_HORIZONTAL | CENTER_VERTICAL equals Gravity.CENTER, so fully centred views count
		// as horizontally centred.
		if (gravity == (Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL))
			return true;
		return false;
	}

	public TextView getTextView(String nodeName) {
		// The typed getters assume the node's view is a wrapper ViewGroup holding the real widget
		// at index 0; a wrong widget type throws ClassCastException.
		return (TextView)((ViewGroup)this.getView(nodeName)).getChildAt(0);
	}

	public EditText getEditText(String nodeName) {
		return (EditText)((ViewGroup)this.getView(nodeName)).getChildAt(0);
	}

	public ImageView getImageView(String nodeName) {
		return (ImageView)((ViewGroup)this.getView(nodeName)).getChildAt(0);
	}


	public RecyclerView getListView(String nodeName) {
		// Accepts a RecyclerView at index 0, or the first RecyclerView directly inside a
		// SwipeRefreshLayout there; any other case returns null.
		View v = ((ViewGroup)this.getView(nodeName)).getChildAt(0);
		if (v instanceof RecyclerView) {
			return (RecyclerView)v;
		} else if (v instanceof SwipeRefreshLayout){
			SwipeRefreshLayout r = (SwipeRefreshLayout)v;
			for(int i = 0; i < r.getChildCount(); i++) {
				if (r.getChildAt(i) instanceof RecyclerView) {
					return (RecyclerView)r.getChildAt(i);
				}
			}
		}
		return null;
	}

	public RepeatRuleRecyclerViewAdapter getListViewAdapter(String nodeName) {
		// When getListView returns null, this call throws instead of returning null.
		return (RepeatRuleRecyclerViewAdapter)this.getListView(nodeName).getAdapter();
	}

	/**
	 * This meta's own map is checked first, then each child meta recursively; the first non-null
	 * view wins.
	 */
	public View getView(String nodeName) {
		View v = generatedViews.get(nodeName);
		if (v == null && childMetas != null) {
			for (WildCardMeta wm : childMetas) {
				v = wm.getView(nodeName);
				if (v != null)
					break;
			}
		}
		return v;
	}



	/**
	 * Re-runs the rules on rootView against correspondData, so call it after changing the bound
	 * data to refresh the views.
	 */
	public void update(Context ctx) {
		WildCardConstructor.applyRule(ctx, rootView, correspondData);
	}


	public void created() {
		for (ReplaceRule rule : replaceRules) {
			if (rule instanceof ReplaceRuleMarket) {
				WildCardConstructorMarketComponent component = ((ReplaceRuleMarket)rule).marketComponent;
				component.created();
			}
		}
	}

	public void paused() {
		for (ReplaceRule rule : replaceRules) {
			if (rule instanceof ReplaceRuleMarket) {
				WildCardConstructorMarketComponent component = ((ReplaceRuleMarket)rule).marketComponent;
				component.pause();
			}
		}
	}

	public void resumed() {
		for (ReplaceRule rule : replaceRules) {
			if (rule instanceof ReplaceRuleMarket) {
				WildCardConstructorMarketComponent component = ((ReplaceRuleMarket)rule).marketComponent;
				component.resume();
			}
		}
	}


	public void destroy() {
		for (ReplaceRule rule : replaceRules) {
			if (rule instanceof ReplaceRuleMarket) {
				WildCardConstructorMarketComponent component = ((ReplaceRuleMarket)rule).marketComponent;
				component.destory();
			}
		}
	}
}
