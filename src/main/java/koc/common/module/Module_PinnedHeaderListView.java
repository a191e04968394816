/*
 * Paints the header of the first visible row's section over the top of the list as it scrolls. The
 * view is its own scroll listener and forwards each event to the listener a caller sets. On each
 * scroll it fetches, measures and lays out the header by hand. dispatchDraw then paints it after
 * the rows, moved up while the next header overlaps it.
 */
package koc.common.module;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/** 组头固定在顶部的ListView（适配器为 Module_SectionedBaseAdapter 时） */
public class Module_PinnedHeaderListView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * The caller's listener, which gets every event before the header work.
	 */
	private OnScrollListener mOnScrollListener;
	private View mHeader;
	private int mHeaderOffset;

	public Module_PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// super is called because the override below only stores a caller's listener; without it
		// onScroll would never run.
		super.setOnScrollListener(this);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mOnScrollListener = l;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mOnScrollListener != null) mOnScrollListener.onScrollStateChanged(view, scrollState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mOnScrollListener != null)
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

		ListAdapter adapter = getAdapter();
		// Another adapter type, a position out of range or a list with no width yet clears the
		// header, so nothing is pinned.
		if (!(adapter instanceof Module_SectionedBaseAdapter) || firstVisibleItem < 0
				|| firstVisibleItem >= adapter.getCount() || getWidth() == 0) {
			mHeader = null;
			return;
		}
		Module_SectionedBaseAdapter sectioned = (Module_SectionedBaseAdapter) adapter;
		int section = sectioned.getSectionForPosition(firstVisibleItem);
		// The previous header goes back in as convertView.
		mHeader = sectioned.getSectionHeaderView(section, mHeader, this);
		// inflate(..., null) 的组头没有 LayoutParams，再次 setText 时 TextView 会出错
		if (mHeader.getLayoutParams() == null) mHeader.setLayoutParams(generateDefaultLayoutParams());
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int lpHeight = mHeader.getLayoutParams().height;
		// A positive LayoutParams height is kept exactly; 0, MATCH_PARENT or WRAP_CONTENT lets the
		// header size itself.
		int height = lpHeight > 0 ? MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), height);
		mHeader.layout(0, 0, width, mHeader.getMeasuredHeight());

		// 下一组的组头把固定的组头推上去
		mHeaderOffset = 0;
		// Child 1 is the row just below the first visible one.
		View next = getChildAt(1);
		if (next != null && sectioned.isSectionHeader(firstVisibleItem + 1)
				&& next.getTop() < mHeader.getMeasuredHeight()) {
			// Example: a 40 px header with the next header's top at 25 gives offset -15, drawing
			// it 15 px higher.
			mHeaderOffset = next.getTop() - mHeader.getMeasuredHeight();
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeader != null) {
			canvas.save();
			// The header was laid out at 0,0, so padding places it inside the list's content area.
			canvas.translate(getPaddingLeft(), getPaddingTop() + mHeaderOffset);
			mHeader.draw(canvas);
			canvas.restore();
		}
	}
}
