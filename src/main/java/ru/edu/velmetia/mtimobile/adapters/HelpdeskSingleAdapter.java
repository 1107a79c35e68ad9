/*
 * Shows the messages of one helpdesk topic as a chat, oldest first. The constructor converts the
 * JSON array into Message objects sorted by time. It also sets up the shared image loader with a
 * grey person placeholder for loading, failed and empty avatar addresses. Each row uses the left
 * layout for other people's messages and the right layout for the user's own, picked by the
 * is_mine value that getItemViewType returns unchanged. Own messages still awaiting sync get a
 * different bubble background.
 */
package ru.edu.velmetia.mtimobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;

import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.customviews.RoundedImageView;
import ru.edu.velmetia.mtimobile.other.Functions;

public class HelpdeskSingleAdapter extends BaseAdapter {

    /**
     * These values serve both as view-type indexes and as the expected is_mine values.
     */
    public static final int NOT_MINE = 0;
    public static final int MINE = 1;
    private static final int TYPE_MAX_COUNT = 2;
    public static final String LIST_ITEM_TYPE = "list_item_type";
    private LayoutInflater inflater;
    private ArrayList<Message> messagesArray;

    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    public HelpdeskSingleAdapter(Context context, JSONArray messagesArray) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.messagesArray = convertFromJsonToArrayList(messagesArray);

        // ImageLoader is a process-wide singleton; init configures it with the library defaults
        // for this context.
        this.imageLoader = ImageLoader.getInstance();
        this.imageLoader.init(ImageLoaderConfiguration.createDefault(context));

        // The same grey person drawable covers the loading, failure and empty-address cases.
        // Loaded avatars are cached in memory and on disk.
        this.options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.ic_person_grey600_48dp)
                .showImageForEmptyUri(R.drawable.ic_person_grey600_48dp)
                .showImageOnLoading(R.drawable.ic_person_grey600_48dp)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    @Override
    public int getCount() {
        return messagesArray.size();
    }

    @Override
    public Object getItem(int position) {
        return messagesArray.get(position);
    }

    @Override
    public long getItemId(int position) {

        try {
            return Long.parseLong(messagesArray.get(position).id);
        } catch (NumberFormatException nfe) {
            // Falls back to the negated position when the id is not numeric. For example, id "a"
            // at position 2 gives -2.
            return -position;
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row is disabled, so message rows do not react to taps or show a selection.
        return false;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns is_mine unchanged, so it must be 0 or 1. Each view type must lie below
        // getViewTypeCount, and getView only has layouts for these two values.
        return messagesArray.get(position).isMine;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        int type = getItemViewType(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            switch (type) {
                case NOT_MINE:
                    convertView = inflater.inflate(R.layout.list_item_message_left, null);
                    break;
                case MINE:
                    convertView = inflater.inflate(R.layout.list_item_message_right, null);
                    break;
            }

            // Both layouts must contain these four ids, because the holder is filled the same way
            // for either one.
            viewHolder.avatar = (RoundedImageView) convertView.findViewById(R.id.message_ava);
            viewHolder.text = (TextView) convertView.findViewById(R.id.message_text);
            viewHolder.date = (TextView) convertView.findViewById(R.id.message_date);
            viewHolder.author = (TextView) convertView.findViewById(R.id.message_author);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The background is set on every bind because recycled rows keep the previous drawable.
        // The unsynced look applies only to the user's own messages.
        if ((messagesArray.get(position).messageSyncing) && (type == MINE)) {
            viewHolder.text.setBackgroundResource(R.drawable.message_mine_unsynced);
        } else if (type == MINE) {
            viewHolder.text.setBackgroundResource(R.drawable.message_mine);
        } else {
            viewHolder.text.setBackgroundResource(R.drawable.message);
        }

        // Avatars are loaded only for other people's messages; own rows never call displayImage.
        if (type == NOT_MINE) {
            imageLoader.displayImage(messagesArray.get(position).photoUrl,
                    viewHolder.avatar, options);
        }

        viewHolder.text.setText(messagesArray.get(position).text);
        viewHolder.date.setText(messagesArray.get(position).timeString);
        // The first and last names are joined with a space. If both are missing from the JSON,
        // only the space is shown.
        viewHolder.author.setText(messagesArray.get(position).firstName + " " + messagesArray.get(position).lastName);

        return convertView;
    }


    /**
     * Holds one parsed message. messageSyncing stays false unless the JSON entry carries a
     * message_status key.
     */
    private class Message {
        String id;
        String timeString;
        String firstName;
        String lastName;
        String photoUrl;
        String text;
        int isMine;
        int time;
        boolean  messageSyncing = false;
    }

    static class ViewHolder {
        TextView author;
        TextView date;
        TextView text;
        RoundedImageView avatar;
    }

    private ArrayList<Message> convertFromJsonToArrayList(JSONArray messagesArray) {

        ArrayList<Message> temp = new ArrayList<Message>();

        for (int i = 0; i < messagesArray.length(); i++) {
            Message messageInfo = new Message();

            messageInfo.id = messagesArray.optJSONObject(i).optString("id");
            messageInfo.timeString = messagesArray.optJSONObject(i).optString("time_string");
            messageInfo.firstName = messagesArray.optJSONObject(i).optString("creator_firstname");
            messageInfo.lastName = messagesArray.optJSONObject(i).optString("creator_lastname");
            messageInfo.lastName = messagesArray.optJSONObject(i).optString("creator_lastname");
            messageInfo.photoUrl = messagesArray.optJSONObject(i).optString("creator_photo");
            messageInfo.text = messagesArray.optJSONObject(i).optString("text");
            messageInfo.time = messagesArray.optJSONObject(i).optInt("time");
            Functions.mtiLog(getClass().getName(), "" + messageInfo.time);
            messageInfo.isMine = messagesArray.optJSONObject(i).optInt("is_mine");

            // A pending status marks a message not yet synced with the server
            if (messagesArray.optJSONObject(i).has("message_status")){
                // Presence of the key alone sets the flag, whatever its value.
                messageInfo.messageSyncing = true;
            }

            temp.add(messageInfo);
        }
        // Sorting happens once here, so positions and ids refer to the time-ordered list.
        Collections.sort(temp, new MessageTimeComparator());

        return temp;
    }

    private class MessageTimeComparator implements Comparator<Message> {

        @Override
        public int compare(Message message, Message message2) {
            // Plain subtraction sorts in ascending order. Times 100 and 200 give compare(m100,
            // m200) = -100, so the earlier message comes first.
            return  (message.time - message2.time);
        }

    }
}
