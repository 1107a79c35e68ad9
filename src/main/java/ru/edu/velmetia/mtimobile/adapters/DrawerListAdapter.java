/*
 * Feeds the navigation drawer's list from a caller-owned list of DrawerListItem objects. Each
 * item's own type selects an empty, plain or badge row, and each item's own id serves as the
 * list's item id and as the key for lookup by id.
 */
package ru.edu.velmetia.mtimobile.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.other.DrawerListItem;

public class DrawerListAdapter extends BaseAdapter {

    public final static int ITEM_TYPE_EMPTY = 0;
    public final static int ITEM_TYPE_SIMPLE = 1;
    public final static int ITEM_TYPE_WITHBADGE = 2;

    private LayoutInflater inflater;
    /**
     * Held by reference, not copied, so later changes the caller makes to this list appear here.
     */
    private ArrayList<DrawerListItem> _arrayList;

    public DrawerListAdapter(Context context, ArrayList<DrawerListItem> arrayList) {
        _arrayList = arrayList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return _arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return _arrayList.get(position);
    }

    /**
     * Linear scan that returns the first item whose id matches, or null when none does.
     */
    public DrawerListItem getItemById(int itemId) {
        for (int i=0; i<_arrayList.size(); i++) {
            if (_arrayList.get(i).getId()==itemId) {
                return _arrayList.get(i);
            }
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // Items must use only types 0 to 2, because getViewTypeCount reports exactly three.
        return _arrayList.get(position).getType();
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public long getItemId(int position) {
        // Returns the item's own id rather than its position, so click callbacks receive that id.
        return _arrayList.get(position).getId();
    }

    @Override
    @SuppressLint("ViewHolder")
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every call inflates a fresh view and ignores convertView, so rows are never reused.
        int type = getItemViewType(position);
        switch (type) {
            case ITEM_TYPE_EMPTY:
                convertView = inflater.inflate(R.layout.list_item_empty, null);
                break;
            case ITEM_TYPE_SIMPLE:
                convertView = inflater.inflate(R.layout.list_item_1, null);
                TextView list_item_title = (TextView) convertView.findViewById(R.id.list_item_title);
                list_item_title.setText(_arrayList.get(position).getTitle());
                break;
            case ITEM_TYPE_WITHBADGE:
                convertView = inflater.inflate(R.layout.list_item_with_badge, null);
                list_item_title = (TextView) convertView.findViewById(R.id.list_item_title);
                list_item_title.setText(_arrayList.get(position).getTitle());
                TextView badge_inbox = (TextView) convertView.findViewById(R.id.badge_inbox);
                // The badge text comes straight from the item; this adapter does no formatting or
                // counting.
                badge_inbox.setText(_arrayList.get(position).getBadge());
                break;
        }
        return convertView;
    }
}
