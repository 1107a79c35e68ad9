/*
 * Turns a JSON array of menu entries into string maps and shows each one as a row with a title and
 * a remotely loaded icon. The constructor parses the array once into the list that getCount,
 * getItem, getItemId and getView all index by position. List order is the array order, minus any
 * entries that were skipped. Icons come from the shared Universal Image Loader instance, with
 * memory and disk caching. Each map also carries the activity name and its parameters, which
 * getView copies onto the row's ViewHolder for code that reads the view's tag.
 */
package ru.edu.velmetia.mtimobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.other.Functions;

public class MainMenuAdapter extends BaseAdapter {
    private DisplayImageOptions options;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    /**
     * Filled once by the constructor; each map holds the keys id, activity, title, image, weight
     * and activity_params, all as strings.
     */
    private ArrayList<HashMap<String,String>> arrayList = new ArrayList<>();

    public MainMenuAdapter(Context context, JSONArray menu_data){
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoader.getInstance();
        // init runs on the process-wide singleton each time an adapter is built, using the
        // library's default configuration for this context.
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        fillArraylistFromJsonarray(menu_data);

        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return arrayList.get(position);
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public long getItemId(int position) {
        // The id string is parsed as a decimal long, so an entry with id "12" gets row id 12.
        return Long.parseLong(arrayList.get(position).get("id"));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A new row is inflated only when there is no view to recycle; a recycled row reuses the
        // holder stored in its tag.
        if(convertView==null){
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item_3, null);
            holder.id = Integer.parseInt(arrayList.get(position).get("id"));
            holder.activityName = arrayList.get(position).get("activity");
            holder.paramsObject = arrayList.get(position).get("activity_params");
            holder.title = (TextView) convertView.findViewById(R.id.list_item_title);
            holder.icon = (ImageView) convertView.findViewById(R.id.list_item_icon);
            convertView.setTag(holder);
        }
        else{
            holder=(ViewHolder)convertView.getTag();
        }

        // Title and icon are set on every call, outside the inflate branch, so a recycled row
        // shows the current position's data.
        holder.title.setText(arrayList.get(position).get("title"));
        imageLoader.displayImage(arrayList.get(position).get("image"), holder.icon, options);
        return convertView;
    }

    static public class ViewHolder {
        public int id;
        public String activityName;
        public String paramsObject;
        public TextView title;
        public ImageView icon;
    }

    private void fillArraylistFromJsonarray(JSONArray menu_data){
        arrayList.clear();
        // If an element lacks any of the six keys, JSONException is thrown before its map is
        // added, so that element is logged and skipped and the later entries move up one position.
        for(int i = 0; i < menu_data.length(); i++) {
            try {
                JSONObject jsonObject = menu_data.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("id", jsonObject.getString("id"));
                map.put("activity", jsonObject.getString("activity"));
                map.put("title", jsonObject.getString("title"));
                // replaces the first five characters of the scheme with "http"
                map.put("image", "http"+jsonObject.getString("image").substring(5));
                map.put("weight", jsonObject.getString("weight"));
                map.put("activity_params", jsonObject.getString("activity_params"));
                arrayList.add(map);
            } catch (JSONException e) {
                Functions.mtiLog(this.getClass().getName(), "Какая-то хрень с JSON");
                e.printStackTrace();
            }
        }
    }
}
