/*
 * Shows scenes as rows with an icon and a caption, sized from the screen height. setDetails
 * supplies per-title entries from WeatherNotificationLoader: a non-empty notification replaces the
 * title as the caption, and the priority picks the icon background. setScenes replaces the list
 * with a copy, and null empties it.
 */
package com.ixbevo.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixbevo.data.SceneData;
import com.ixbevo.data2.WeatherNotificationLoader;
import com.ixbevo.utils.AppUtils;
import com.ixbevo.weatheron.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SceneListAdapter extends BaseAdapter {

    private ArrayList<SceneData> scenes = new ArrayList<SceneData>();
    private Context context;
    private WeatherNotificationLoader notificationLoader;
    private HashMap<String, WeatherNotificationLoader.NotificationEntry> details;
    private int imageHeight;
    private int padding;
    private int itemHeight;
    private int titleHeight;


    public void setDetails(HashMap<String, WeatherNotificationLoader.NotificationEntry> details)
    {
        this.details = details;
        notifyDataSetChanged();
    }

    public int getPadding()
    {
        return padding;
    }

    public void setScenes(ArrayList<SceneData> scenes)
    {
        this.scenes.clear();
        // Copies into the adapter's own list, so later changes to the caller's list do not show
        // until setScenes is called again.
        if (scenes != null)
            this.scenes.addAll(scenes);

        notifyDataSetChanged();
    }

    public SceneData getScene(int idx)
    {
        // A negative index returns null; an index past the end throws from ArrayList.get.
        return (idx >= 0) ? scenes.get(idx) : null;
    }


    // constructor
    public SceneListAdapter(Context ctx, ArrayList<SceneData> scenes)
    {
        context = ctx;

        if (scenes != null)
            this.scenes.addAll(scenes);

        notificationLoader = WeatherNotificationLoader.getInstance();

        int height = ctx.getResources().getDisplayMetrics().heightPixels;
        // Sizes are fractions of the screen height; at 1920 px this gives image 614, padding 57,
        // item 268 and title 153, truncated by the int cast.
        imageHeight = (int) (height * 0.32);
        padding = (int) (height * 0.03);
        itemHeight = (int) (height * 0.14);
        titleHeight = (int) (height * 0.08);
    }


    @Override
    public int getCount()
    {
        return scenes == null ? 0 : scenes.size();
    }

    @Override
    public Object getItem(int i)
    {
        return scenes.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View item = convertView;
        SceneListViewHolder holder;
        if (item == null) {
            // Inflating with the parent but attachToRoot false keeps the parent's layout params
            // without adding the view.
            item = LayoutInflater.from(context).inflate(R.layout.scene_list_item, parent, false);
            holder = new SceneListViewHolder();
            holder.icon = (ImageView) item.findViewById(R.id.scene_img);
            holder.title = (TextView) item.findViewById(R.id.scene_title);
            holder.layout = (LinearLayout) item.findViewById(R.id.scene_parent);

            // Sizes and padding do not depend on the item, so they are applied once when a row is
            // inflated, and recycled rows keep them; the icon's height comes from itemHeight.
            LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.itemHeight);
            LinearLayout.LayoutParams lblParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.titleHeight);

            holder.icon.setLayoutParams(imgParams);
            holder.title.setLayoutParams(lblParams);

            item.setPadding(0, 0, 0, this.padding);
            item.setTag(holder);
        }
        
        else
            holder = (SceneListViewHolder) item.getTag();

        SceneData scene = scenes.get(position);
        // The icon always comes from AppUtils.getSceneDisabledIconRes for the title.
        int resId = AppUtils.getSceneDisabledIconRes(scene.getTitle());
        holder.icon.setImageResource(resId);
        // Example: an entry whose notification is "Rain later" shows that text, while an empty or
        // missing notification falls back to the title.
        if (details != null && details.get(scene.getTitle()) != null && !TextUtils.isEmpty(details.get(scene.getTitle()).getNotification()))
            holder.title.setText(details.get(scene.getTitle()).getNotification());
        else
            holder.title.setText(scene.getTitle());

        if (details != null && details.get(scene.getTitle()) != null) {
            // A priority above 50 gives the special background and 50 or less the normal one; with
            // no entry, the background is not set.
            if (details.get(scene.getTitle()).getPriority() > 50)
                holder.icon.setBackgroundResource(R.drawable.scene_special_bg);
            else
                holder.icon.setBackgroundResource(R.drawable.scene_normal_bg);
        }

        return item;
    }

    private class SceneListViewHolder
    {
        ImageView icon;
        TextView title;
        LinearLayout layout;
    }
}
