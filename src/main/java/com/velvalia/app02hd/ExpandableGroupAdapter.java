/*
 * Feeds an ExpandableListView from a list of ItemGroup objects. Each group becomes a header row
 * with a title and an arrow, and each SettingItem becomes a child row with an icon, title, summary
 * and an optional switch. setGroups swaps in a list, hooks the list view's expand and collapse
 * events so that each group's expanded flag follows the UI, and asks for a redraw. getGroupView
 * reads that flag to pick the arrow image. getChildView tags each visible switch with its item's
 * data id and tag, then hands its clicks to the caller's shared listener.
 */
package com.velvalia.app02hd;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.List;

public class ExpandableGroupAdapter extends BaseExpandableListAdapter {
	/**
	 * The caller's list is kept by reference and read on every bind, so edits to it show after
	 * notifyDataSetChanged.
	 */
	private List<ItemGroup> groups;
	private Context context;
	private ExpandableListView listView;
	/**
	 * One listener serves every visible switch and tells rows apart by the view tags set in
	 * getChildView.
	 */
	private View.OnClickListener switchClickListener;

	ExpandableGroupAdapter(Context context, ExpandableListView listView, List<ItemGroup> groups, View.OnClickListener switchClickListener) {
		this.context = context;
		this.listView = listView;
		this.switchClickListener = switchClickListener;
		// Runs after the fields are assigned, because setGroups needs listView to attach the
		// expand and collapse listeners.
		setGroups(groups);
	}

	void setGroups(List<ItemGroup> p_groups) {
		groups = p_groups;
		// Each call installs new listeners on the list view, which replace the previous ones.
		bindExpandListeners();
		notifyDataSetChanged();
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
							 boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder holder;
		// Rows are recycled: subviews are looked up and cached in a holder only when a row is
		// first inflated, and later binds reuse the holder from the view tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_group_item, null);
			holder = new ChildViewHolder();
			LinearLayout groupItem = (LinearLayout) convertView.findViewById(R.id.groupItem);
			holder.icon = (ImageView) convertView.findViewById(R.id.listItemIvIcon);
			holder.title = (TextView) convertView.findViewById(R.id.listItemTvTitle);
			holder.description = (TextView) convertView.findViewById(R.id.listItemTvDesc);
			holder.switchButton = (SwitchButton) convertView.findViewById(R.id.listItemSwitch);
			convertView.setTag(holder);

		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}

		ItemGroup.SettingItem item = groups.get(groupPosition).getItem(childPosition);

		Drawable drawable = item.icon;
		// INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned whether or not
		// an item has an icon.
		if (drawable == null) {
			holder.icon.setVisibility(View.INVISIBLE);
		} else {
			holder.icon.setImageDrawable(drawable);
			holder.icon.setVisibility(View.VISIBLE);
		}
		holder.title.setText(item.title);
		holder.description.setText(item.summary);

		// A recycled row may still show the previous item's switch, so both branches set the
		// visibility of the switch and the expand arrow explicitly.
		if (item.visibility == View.VISIBLE) {
			// The click listener reads these tags. The channel tag is -1 for an item whose setData
			// was never called.
			holder.switchButton.setTag(R.id.tag_channel, item.getDataId());
			holder.switchButton.setTag(R.id.tag_item, item.tag);
			if (holder.switchButton.getVisibility() != View.VISIBLE) holder.switchButton.setVisibility(View.VISIBLE);
			// setChecked runs only on a mismatch, so a switch that already shows the right state
			// is not touched when its row is rebound.
			if (holder.switchButton.isChecked() != item.checked) {
				Log.d("Adapter", item.title + " Switch enabled=" + holder.switchButton.isChecked() + " set to=" + item.checked);
				holder.switchButton.setChecked(item.checked);
			}
			holder.switchButton.setOnClickListener(switchClickListener);
			convertView.findViewById(R.id.listItemIvExpandArrow).setVisibility(View.GONE);
		} else {
			// Rows without a visible switch show the expand arrow instead, and the switch's touch
			// and checked-change listeners are cleared.
			holder.switchButton.setVisibility(View.GONE);
			holder.switchButton.setOnTouchListener(null);
			holder.switchButton.setOnCheckedChangeListener(null);
			convertView.findViewById(R.id.listItemIvExpandArrow).setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	class ChildViewHolder {
		ImageView icon;
		TextView title;
		TextView description;
		SwitchButton switchButton;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Counts every item in the group, including those whose switch is hidden.
		return groups.get(groupPosition).getItems().size();
	}

	@Override
	public String getChild(int groupPosition, int childPosition) {
		// Returns the item's title, or an empty string when the child index is out of range.
		return	groups.get(groupPosition).getItemText(childPosition);
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_group, null);
			holder = new GroupViewHolder();

			holder.icon = (ImageView) convertView.findViewById(R.id.tag_img);
			holder.title = (TextView) convertView.findViewById(R.id.group_title);
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}

		// Groups after the first get 20 px of top padding and the first sits flush. Both branches
		// set the padding because a recycled header may come from another position.
		if (groupPosition == 0) {
			convertView.setPadding(0, 0, 0, 0);
		} else {
			convertView.setPadding(0, 20, 0, 0);
		}

		// The expanded flag is kept current by bindExpandListeners, so the arrow matches whether
		// the group is open or closed.
		if (groups.get(groupPosition).expanded == ItemGroup.COLLAPSED) {
			holder.icon.setImageResource(R.mipmap.btn_arrow01_advance);
		} else {
			holder.icon.setImageResource(R.mipmap.btn_arrow02_advance);
		}

		holder.title.setText(groups.get(groupPosition).getTitle());

		return convertView;
	}

	class GroupViewHolder {
		ImageView icon;
		TextView title;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	// Track the expanded state of each group: 1 = expanded, 0 = collapsed
	private void bindExpandListeners() {
		// The lambdas read the groups field when they fire, so they keep working after setGroups
		// replaces the list.
		listView.setOnGroupExpandListener(groupPosition -> groups.get(groupPosition).expanded = 1);

		listView.setOnGroupCollapseListener(groupPosition -> groups.get(groupPosition).expanded = 0);
	}
}
