/*
 * Plain ListView adapter that shows one text per IDName. The list belongs to the adapter, is
 * filled by setItems and is exposed again through getItems.
 */
package cn.telvotro.android.loan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.entity.IDName;

import java.util.ArrayList;
import java.util.List;

/**
 * One text row per IDName (its name). getItem gives the IDName.
 */
public class CheckTextAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<IDName> items = new ArrayList<IDName>();

    public CheckTextAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the rows. A null list leaves none.
     */
    public void setItems(List<IDName> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    public List<IDName> getItems() {
        // Returns the live list, not a copy; after changing it directly, a notifyDataSetChanged
        // call is needed for the change to show.
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The root of the item_check_text layout must be a TextView, because the row is cast to
        // one and given the name directly. Recycled rows are reused as they are.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_check_text, parent, false);
        }
        ((TextView) convertView).setText(items.get(position).name);
        return convertView;
    }
}
