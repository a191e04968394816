/*
 * Flattens the sections into one run of list positions, with each section taking a header position
 * and then its items. Each list call is mapped back to a section and an index within it.
 * Subclasses supply the counts, items and views for each section, and header and item views are
 * kept as separate view types.
 */
package koc.common.module;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/** 分组列表适配器：每组先一个组头，再是组内各项 */
public abstract class Module_SectionedBaseAdapter extends BaseAdapter {
	/**
	 * Type numbers must stay below getViewTypeCount().
	 */
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;

	public abstract Object getItem(int section, int position);

	public abstract long getItemId(int section, int position);

	public abstract int getSectionCount();

	public abstract int getCountForSection(int section);

	public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	@Override
	public int getCount() {
		int count = 0;
		for (int i = 0; i < getSectionCount(); i++) {
			// The +1 counts the header; sections of 2 and 0 items give 3 + 1 = 4 positions.
			count += getCountForSection(i) + 1;
		}
		return count;
	}

	/** position 所在的组 */
	public int getSectionForPosition(int position) {
		int start = 0;
		for (int i = 0; i < getSectionCount(); i++) {
			int end = start + getCountForSection(i) + 1;
			// Section i covers positions start to end-1; a position past the last section gives
			// -1.
			if (position < end) return i;
			start = end;
		}
		return -1;
	}

	/** position 在组内的序号；组头为 -1 */
	public int getPositionInSectionForPosition(int position) {
		int start = 0;
		for (int i = 0; i < getSectionCount(); i++) {
			int end = start + getCountForSection(i) + 1;
			// With sections of 2 and 3 items, position 3 gives 3-3-1 = -1 (section 1's header) and
			// position 5 gives item 1.
			if (position < end) return position - start - 1;
			start = end;
		}
		return -1;
	}

	public boolean isSectionHeader(int position) {
		// This is also true for positions past the end, where the lookup returns -1.
		return getPositionInSectionForPosition(position) < 0;
	}

	@Override
	public Object getItem(int position) {
		int p = getPositionInSectionForPosition(position);
		// Header positions have no item, so this returns null and getItemId returns -1.
		return p < 0 ? null : getItem(getSectionForPosition(position), p);
	}

	@Override
	public long getItemId(int position) {
		int p = getPositionInSectionForPosition(position);
		return p < 0 ? -1 : getItemId(getSectionForPosition(position), p);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int section = getSectionForPosition(position);
		int p = getPositionInSectionForPosition(position);
		return p < 0 ? getSectionHeaderView(section, convertView, parent)
				: getItemView(section, p, convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		// Two types keep the list from recycling a header view as an item view, or an item view as
		// a header.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isSectionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
	}
}
