/*
 * Holds one titled group of settings rows for ExpandableGroupAdapter, together with the expanded
 * flag that the adapter's listeners update. The add methods resolve resource ids to text and
 * drawables through context and append a SettingItem. Its visibility decides whether the adapter
 * shows a switch for it. The variants differ only in where the summary comes from and whether the
 * switch is visible. Items can later be read by index or removed by tag.
 */
package com.velvalia.app02hd;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class ItemGroup {
	/**
	 * Non-final with no initializer, so it starts at 0, the same value the adapter's collapse
	 * listener writes.
	 */
	static int COLLAPSED;
	int expanded = COLLAPSED;

	private String title;
	private Context context;
	private List<SettingItem> items;

	ItemGroup(Context context, int p_titleId){
		initialize(context, context.getString(p_titleId));
	}

	ItemGroup(Context context, String p_title){
		initialize(context, p_title);
	}

	private void initialize(Context context, String p_title) {
		this.context = context;
		items = new ArrayList<SettingItem>();
		title = p_title;
	}

	/**
	 * Ids of 0 or less mean no icon and return null, which the adapter shows as an invisible icon
	 * slot.
	 */
	private Drawable loadIcon(int p_iconId) {
		return p_iconId > 0 ? ContextCompat.getDrawable(context, p_iconId) : null;
	}

	/**
	 * Ids of 0 or less give an empty string, so callers pass 0 when there is no summary.
	 */
	private String loadText(int p_id) {
		return p_id > 0 ? context.getString(p_id) : "";
	}

	String getTitle(){
		return title;
	}

	void addItemIfAbsent(SettingItem p_item) {
		// SettingItem does not override equals, so this checks for the same instance, not for an
		// item with equal fields.
		if (!items.contains(p_item)) {
			items.add(p_item);
		}
	}

	SettingItem addHiddenItem(int p_tag, int p_iconId, int p_titleId) {
		return addItemFromTextResWithVisibility(p_tag, p_iconId, p_titleId, 0, false);
	}

	SettingItem addItemFromTextRes(int p_tag, int p_iconId, int p_titleId, int p_summaryId) {
		return addItemFromTextResWithVisibility(p_tag, p_iconId, p_titleId, p_summaryId, false);
	}

	/**
	 * The add methods all end in addItemWithTextAndVisibility, which appends without any duplicate
	 * check.
	 */
	SettingItem addItemFromTextResWithVisibility(int p_tag, int p_iconId, int p_titleId, int p_summaryId, boolean p_visible) {
		return addItemWithTextAndVisibility(p_tag, p_iconId, p_titleId, loadText(p_summaryId), p_visible);
	}

	SettingItem addItemWithText(int p_tag, int p_iconId, int p_titleId, String p_summary) {
		return addItemWithTextAndVisibility(p_tag, p_iconId, p_titleId, p_summary, false);
	}

	SettingItem addItemWithTextAndVisibility(int p_tag, int p_iconId, int p_titleId, String p_summary, boolean p_visible) {
		SettingItem item = createItem(p_tag, loadIcon(p_iconId), loadText(p_titleId), p_summary, p_visible);
		items.add(item);
		return item;
	}

	private SettingItem createItem(int p_tag, Drawable p_icon, String p_title, String p_summary, boolean p_visible) {
		SettingItem item = new SettingItem();
		item.tag = p_tag;
		item.icon = p_icon;
		item.title = p_title;
		item.summary = p_summary;
		// This visibility governs only the row's switch in the adapter. A GONE item is still
		// listed, with an expand arrow in place of the switch.
		item.visibility = p_visible ? View.VISIBLE : View.GONE;
		return item;
	}

	List<SettingItem> getItems() {
		return items;
	}

	public SettingItem getItem(int index) {
		// An out-of-range index returns null instead of throwing.
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	String getItemText(int index){
		return getItem(index) == null ? "" : getItem(index).title;
	}

	SettingItem addVisibleItem(int tag, int iconId, int titleId) {
		return addItemFromTextResWithVisibility(tag, iconId, titleId, 0, true);
	}

	void removeItemsWithTag(int p_tag) {
		// Walks backwards so that removing an element does not shift the indexes still to be
		// visited.
		for (int i=items.size()-1; i>=0; i--) {
			if ( items.get(i).tag == p_tag )
				items.remove(items.get(i));
		}
	}

	public class SettingItem {
		int tag = 0;
		int visibility = View.GONE;
		public String title = "";
		public String summary = "";
		public Drawable icon;
		/**
		 * Read by the adapter to set the switch; nothing in this class changes it.
		 */
		boolean checked = false;
		Object data = null;

		/**
		 * Stores the int boxed as an Integer, which getDataId unboxes. Without this call,
		 * getDataId reports -1.
		 */
		public SettingItem setData(int data) {
			this.data = data;
			return this;
		}

		public int getDataId() {
			return this.data == null ? -1 : (Integer)this.data;
		}
	}
}
