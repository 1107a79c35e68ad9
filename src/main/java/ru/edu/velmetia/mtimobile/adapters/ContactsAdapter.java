/*
 * Shows a contact screen as one flat list built from two JSON arrays: phone numbers first, then
 * other contacts, each group under its own header row. The constructor turns every JSON object
 * into a string map whose LIST_ITEM_TYPE entry holds the row type as a decimal string.
 * getItemViewType parses that entry, getView uses it to pick one of three layouts and the text to
 * show, and isEnabled uses it so that only phone rows can be clicked.
 */
package ru.edu.velmetia.mtimobile.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import ru.edu.velmetia.mtimobile.R;

public class ContactsAdapter extends BaseAdapter {

    /**
     * Map key under which each row stores its type as a string, for example "1" for PHONE.
     */
    public final static String LIST_ITEM_TYPE = "list_item_type";

    /**
     * Must equal the number of distinct row types (TITLE, PHONE, OTHER_CONTACT are 0 to 2), so the
     * list keeps a separate recycled-view pool for each layout.
     */
    private final static int TYPE_MAX_COUNT = 3;

    public final static int TITLE = 0;
    public final static int PHONE = 1;
    public final static int OTHER_CONTACT = 2;

    private LayoutInflater inflater;
    /**
     * One map per visible row, in display order; headers and contacts share this list, so
     * positions count header rows too.
     */
    private ArrayList<HashMap<String, String>> arrayList;
    private Context context;

    public ContactsAdapter(Context context, JSONArray phones, JSONArray other_contacts) {
        this.context = context;
        arrayList = new ArrayList<>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        fillArraylistFromJsonarray(phones, other_contacts);
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every map put in the list sets LIST_ITEM_TYPE, so the parse sees one of "0", "1" or "2".
        return Integer.parseInt(arrayList.get(position).get(LIST_ITEM_TYPE));
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers and other contacts are not clickable; only phone rows react to taps.
        return getItemViewType(position) == PHONE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        ViewHolder viewHolder;

        // A recycled convertView always comes from the pool for the same type, so the holder
        // stored in its tag points at a title view in the matching layout.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            switch (type) {
                case TITLE:
                    convertView = inflater.inflate(R.layout.list_item_2, null);
                    break;
                case PHONE:
                    convertView = inflater.inflate(R.layout.list_item_contact_1, null);
                    break;
                case OTHER_CONTACT:
                    convertView = inflater.inflate(R.layout.list_item_contact_2, null);
                    break;
            }
            // All three layouts are read through the same list_item_title id, so one holder field
            // serves every type.
            viewHolder.title = (TextView) convertView.findViewById(R.id.list_item_title);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        switch (type) {
            case TITLE:
                // Header rows keep their caption under "type_name", which is filled from a string
                // resource.
                viewHolder.title.setText(arrayList.get(position).get("type_name"));
                break;
            case PHONE:
                viewHolder.title.setText(arrayList.get(position).get("formatted_string"));
                break;
            case OTHER_CONTACT:
                String contact_type = arrayList.get(position).get("type_name");
                String contact_value = arrayList.get(position).get("contact_value");
                // With type_name "Skype" the text is "Skype: id", and the span below covers
                // characters 0 to 6, which is "Skype:".
                Spannable spannable = new SpannableString(contact_type + ": " + contact_value);
                // Bold the contact type label including the colon
                spannable.setSpan(new StyleSpan(Typeface.BOLD), 0,
                        contact_type.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.title.setText(spannable);
                break;
        }

        return convertView;
    }

    /**
     * Caches the single title view so findViewById runs only when a row is first inflated.
     */
    static class ViewHolder {
        TextView title;
    }

    /**
     * Runs once from the constructor. An array that is null or empty adds nothing, not even its
     * header. optString gives an empty string for a missing key, so every map has all four keys.
     */
    private void fillArraylistFromJsonarray(JSONArray phones, JSONArray other_contacts) {


        // Phone numbers section
        if (phones != null && phones.length() > 0) {
            // Header row for the phone group; it has only a type and a caption.
            HashMap<String, String> map = new HashMap<>();
            map.put(LIST_ITEM_TYPE, String.valueOf(TITLE));
            map.put("type_name", context.getResources()
                    .getString(R.string.activity_contacts_title_phones));
            arrayList.add(map);


            // Each phone copies the same four fields as other contacts, but only formatted_string
            // is shown for it.
            for (int i = 0; i < phones.length(); i++) {
                map = new HashMap<>();
                map.put(LIST_ITEM_TYPE, String.valueOf(PHONE));
                map.put("contact_type", phones.optJSONObject(i).optString(
                        "contact_type"));
                map.put("contact_value", phones.optJSONObject(i).optString(
                        "contact_value"));
                map.put("type_name", phones.optJSONObject(i).optString(
                        "type_name"));
                map.put("formatted_string", phones.optJSONObject(i).optString(
                        "formatted_string"));

                arrayList.add(map);
            }
        }
        // Adding all other contacts


        if (other_contacts != null && other_contacts.length() > 0) {
            // Header for the second group, built the same way as the phone header but with its own
            // caption resource.
            HashMap<String, String> map = new HashMap<>();
            map.put(LIST_ITEM_TYPE, String.valueOf(TITLE));
            map.put("type_name", context.getResources()
                    .getString(R.string.activity_contacts_title_other));
            arrayList.add(map);

            for (int i = 0; i < other_contacts.length(); i++) {
                map = new HashMap<>();
                // OTHER_CONTACT rows are drawn from type_name and contact_value, not from
                // formatted_string.
                map.put(LIST_ITEM_TYPE, String.valueOf(OTHER_CONTACT));
                map.put("contact_type", other_contacts.optJSONObject(i).optString(
                        "contact_type"));
                map.put("contact_value", other_contacts.optJSONObject(i).optString(
                        "contact_value"));
                map.put("type_name", other_contacts.optJSONObject(i).optString(
                        "type_name"));
                map.put("formatted_string", other_contacts.optJSONObject(i).optString(
                        "formatted_string"));

                arrayList.add(map);
            }
        }

    }
}
