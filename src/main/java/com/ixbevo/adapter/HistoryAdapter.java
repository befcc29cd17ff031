/*
 * Shows a list of strings as rows of one TextView each, drawing the row at selectedIndex in white
 * and all others semi-white. The constructor copies the given list, so later changes to the
 * caller's list do not appear.
 */
package com.ixbevo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixbevo.weatheron.R;

import java.util.ArrayList;
import java.util.List;

// adapter for display historical item
public class HistoryAdapter extends BaseAdapter {

    private List<String> items = new ArrayList<String>();
    /**
     * -1 highlights no row; setSelectedIndex redraws the list.
     */
    private int selectedIndex = -1;
    private Context context;
    private Context getContext() { return context; }


    public HistoryAdapter(Context ctx, List items)
    {
        this.context = ctx;
        // The argument must be non-null, because ArrayList.addAll throws on null.
        this.items.addAll(items);
    }

    public void setSelectedIndex(int index)
    {
        selectedIndex = index;
        notifyDataSetChanged();
    }


    @Override
    public Object getItem(int position)
    {
        return getItemText(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getCount()
    {
        return items == null ? 0 : items.size();
    }


    public String getItemText(int index)
    {
        return items.get(index);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        TextView title = null;
        View view = convertView;

        // New rows store their TextView as the tag, so recycled rows skip findViewById.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.his_item, null);
            title = (TextView) view.findViewById(R.id.item_title);
            view.setTag(title);
        }
        else
            title = (TextView) view.getTag();

        title.setText(items.get(position));
        // The colour is set on every bind because a recycled row may still carry the previous
        // highlight.
        if (selectedIndex == position)
            title.setTextColor(getContext().getResources().getColor(R.color.white));
        else
            title.setTextColor(getContext().getResources().getColor(R.color.semi_white));

        return view;
    }
}
