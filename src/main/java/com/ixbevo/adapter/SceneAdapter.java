/*
 * Lists the loader's weather scenes as icon and title rows and greys out the scenes that cannot be
 * chosen. With no selection, these are all scenes whose title is already in SceneDataStore; with a
 * selection, only the selected scene is greyed out. Clicks go through SceneClickListener, which
 * reloads the stored list, copies the stored position onto the clicked scene and passes it to
 * ItemClickCallback along with the current selection. Scenes are matched by title throughout.
 */
package com.ixbevo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbevo.data.SceneData;
import com.ixbevo.data2.WeatherNotificationLoader;
import com.ixbevo.database.SceneDataStore;
import com.ixbevo.weatheron.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SceneAdapter extends BaseAdapter {
    
    ArrayList<SceneData> scenes = new ArrayList<SceneData>();
    ItemClickCallback listener;
    private Context context;
    private ArrayList<SceneData> storedScenes;
    private SceneDataStore sceneStore;
    /**
     * Static and refilled by every constructor; puts with the same keys overwrite, so repeated
     * construction leaves it unchanged. Every title drawn as disabled needs a key here.
     */
    private static HashMap<String, Integer> disabledIcons = new HashMap<String, Integer>();
    /**
     * Null means no selection, which switches getView to the stored-scene rule.
     */
    volatile SceneData selected;



    // copy the position of the stored scene with the same title onto the given scene
    public final void syncPosition(SceneData s)
    {
        if (s == null)
            return;

        // The first title match wins; if nothing matches, s keeps its own position.
        for(SceneData item: storedScenes)
        {
            if (item.getTitle().equals(s.getTitle())) {
                s.setPos(item.getPos());
                break;
            }
        }
    }


    public interface ItemClickCallback
    {
        public void onItemClick(SceneData scene, int pos, SceneData selected);
    }


    // constructor
    public SceneAdapter(Context ctx, ItemClickCallback cb)
    {
        context = ctx;
        // This constructor keeps the list the loader returns, while the three-argument constructor
        // copies it into the adapter's own list.
        scenes = WeatherNotificationLoader.getInstance().getModelItems();
        sceneStore = SceneDataStore.getInstance(context);
        storedScenes = sceneStore.queryAll();

        disabledIcons.put("母婴", R.drawable.scene_my_disable);
        disabledIcons.put("运动", R.drawable.scene_sport_disable);
        disabledIcons.put("紫外线", R.drawable.scene_zwx_disable);
        disabledIcons.put("保湿", R.drawable.scene_bs_disable);
        disabledIcons.put("中暑", R.drawable.scene_zs_disable);

        listener = cb;
    }


    public SceneAdapter(Context ctx, ItemClickCallback cb, SceneData selected)
    {
        context = ctx;

        scenes.addAll(WeatherNotificationLoader.getInstance().getModelItems());
        sceneStore = SceneDataStore.getInstance(context);
        storedScenes = sceneStore.queryAll();

        disabledIcons.put("母婴", R.drawable.scene_my_disable);
        disabledIcons.put("运动", R.drawable.scene_sport_disable);
        disabledIcons.put("紫外线", R.drawable.scene_zwx_disable);
        disabledIcons.put("保湿", R.drawable.scene_bs_disable);
        disabledIcons.put("中暑", R.drawable.scene_zs_disable);
        listener = cb;

        this.selected = selected;
    }


    public void setSelected(SceneData item)
    {
        this.selected = item;
    }


    public void refresh()
    {
        // Refilled in place rather than replaced, and the redraw reapplies the disabled state from
        // fresh store data.
        storedScenes.clear();
        storedScenes.addAll(sceneStore.queryAll());
        notifyDataSetChanged();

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
        SceneViewHolder holder;
        if (item == null) {
            item = LayoutInflater.from(context).inflate(R.layout.weatherscene_item, null);
            holder = new SceneViewHolder();
            holder.icon = (ImageView) item.findViewById(R.id.scene_img);
            holder.title = (TextView) item.findViewById(R.id.scene_title);
            item.setTag(holder);
        }
        else
            holder = (SceneViewHolder) item.getTag();

        SceneData scene = scenes.get(position);

        // A new listener binds the current position because recycled rows change position; it is
        // set before setClickable, since setOnClickListener makes the view clickable again.
        item.setOnClickListener(new SceneClickListener(this, position));
        // Both branches set the icon, colour and clickability each time, so a recycled row never
        // keeps its previous state.
        if (selected == null) {
            if (isStored(scene)) {
                holder.icon.setImageResource(disabledIcons.get(scene.getTitle()));
                holder.title.setTextColor(context.getResources().getColor(R.color.bm_status_nonsel));
                item.setClickable(false);
            } else {
                holder.icon.setImageResource(scene.getResId());
                holder.title.setTextColor(context.getResources().getColor(R.color.bm_status_selected));
                item.setClickable(true);
            }
        }

        else {
            // With a selection, stored scenes stay enabled and only the selected title is
            // disabled.
            if (scene.getTitle().equals(selected.getTitle())) {
                holder.icon.setImageResource(disabledIcons.get(scene.getTitle()));
                holder.title.setTextColor(context.getResources().getColor(R.color.bm_status_nonsel));
                item.setClickable(false);
            } else {
                holder.icon.setImageResource(scene.getResId());
                holder.title.setTextColor(context.getResources().getColor(R.color.bm_status_selected));
                item.setClickable(true);
            }
        }

        holder.title.setText(scene.getTitle());

        return item;
    }


    private boolean isStored(SceneData scene)
    {
        boolean stored = false;

        // Linear comparison by title; every title must be non-null.
        for (int i = 0; i < storedScenes.size(); i++) {
            if (storedScenes.get(i).getTitle().equals(scene.getTitle())) {
                stored = true;
                break;
            }
        }

        return stored;
    }


    private class SceneViewHolder
    {
        private ImageView icon;
        private TextView title;
    }

}
