/*
 * Adapts a private copy of scene data to list rows inflated from a layout. getView fills each row
 * from its scene and looks up a notification text in the descriptions map by scene title. A new
 * SceneDeleteClickListener on every bind routes delete taps back through the adapter's listener
 * field. setItems and setDescriptions replace their data and call notifyDataSetChanged so the list
 * redraws.
 */
package com.ixbevo.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbevo.weatheron.R;
import com.ixbevo.data.SceneData;
import com.ixbevo.data2.WeatherNotificationLoader;
import com.ixbevo.data2.WeatherNotificationLoader.NotificationEntry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * List adapter for scene rows. Each row shows an icon, a title, an optional notification text and
 * a delete control.
 */
public class SwipeSceneAdapter extends BaseAdapter {

	/**
	 * The adapter's own list. The constructor and setItems copy the caller's elements into it, so
	 * later edits to the caller's list show only after setItems is called again.
	 */
	private ArrayList<SceneData> items = new ArrayList<SceneData>();
	private WeatherNotificationLoader notificationLoader;
	/**
	 * Null until setDescriptions is called; while it is null, every row's description is blank.
	 */
	private HashMap<String, NotificationEntry> descriptions;
	/**
	 * Package-private so SceneDeleteClickListener can read it. It may be null, and then delete taps do
	 * nothing.
	 */
	OnItemClickListener listener;

	private Context context;
	private int lastPosition = 0;

	public interface OnItemClickListener {
		public void onItemClick(SceneData item, int index);
	}

	/**
	 * A null items list leaves the adapter empty, and a null listener makes delete taps do
	 * nothing.
	 */
	public SwipeSceneAdapter(Context context, ArrayList<SceneData> items,
			OnItemClickListener listener) {
		this.context = context;
		if (items != null) {
			this.items.addAll(items);
		}
		this.listener = listener;
		notificationLoader = WeatherNotificationLoader.getInstance();

	}

	/**
	 * Notification texts keyed by scene title. Replacing the map redraws every visible row.
	 */
	public void setDescriptions(
			HashMap<String, NotificationEntry> descriptions) {
		this.descriptions = descriptions;
		notifyDataSetChanged();
	}

	public void setItems(ArrayList<SceneData> items) {
		// Clearing first means a null argument empties the adapter instead of keeping the old
		// rows.
		this.items.clear();
		if (items != null) {
			this.items.addAll(items);
		}
		notifyDataSetChanged();
	}

	/**
	 * A negative index returns null. An index at or past the end still throws from the list.
	 */
	public SceneData getSceneAt(int index) {
		if (index >= 0) {
			return items.get(index);
		} else {
			return null;
		}
	}

	@Override
	public int getCount() {
		// items is assigned only at its declaration, so the null branch never runs and the count
		// is always items.size().
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so a scene's id changes when rows before it are added or removed.
		return position;
	}

	/**
	 * Inner class holding the four child views of one row, stored as the row's tag.
	 */
	private class ViewHolder {
		ImageView iconView;
		TextView titleView;
		TextView descView;
		TextView deleteView;
	}

	/**
	 * Rows are recycled through the ViewHolder kept as the view tag, so the findViewById calls run
	 * only when a row is first inflated.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.weahterscene_list_item, parent, false);
			holder = new ViewHolder();
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.scene_img);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.scene_title);
			holder.descView = (TextView) convertView
					.findViewById(R.id.scene_desc);
			holder.deleteView = (TextView) convertView
					.findViewById(R.id.right_delete);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// position must be below getCount; the list throws for anything past the end.
		SceneData item = items.get(position);
		// Icon and title are set on every bind, because a recycled row still shows the values of
		// the scene it held before.
		holder.iconView.setImageResource(item.getResId());
		holder.titleView.setText(item.getTitle());
		// A title with no entry, or an entry with an empty notification, clears the text. The else
		// branch is needed because a recycled row would otherwise keep the previous scene's
		// notification.
		if (descriptions != null && descriptions.get(item.getTitle()) != null
				&& !TextUtils.isEmpty(descriptions.get(item.getTitle())
						.getNotification())) {
			holder.descView.setText(descriptions.get(item.getTitle())
					.getNotification());
		} else {
			holder.descView.setText("");
		}
		// A new listener is made on every bind with this row's item and position, so a recycled
		// view reports the scene it now shows.
		holder.deleteView.setOnClickListener(new SceneDeleteClickListener(this, item,
				position));
		return convertView;
	}

}
