/*
 * Flattens a JSON array of categories and a JSON array of courses into one list of string maps,
 * where each category row is followed by its matching course rows. Rows are bound to list items,
 * and each course row's download state is read from the DownloadManager store on every bind. Click
 * listeners on a course row start, pause, resume, discard or reopen a download, then re-bind that
 * row at once by calling getView with the row's existing view. listItemsForRefresh holds one flag
 * per position, set while a download is in flight, so callers can ask which rows need periodic
 * re-binding. The filter flags and both JSON arrays are kept, so notifyDataSetChanged can rebuild
 * the list from them.
 */
package ru.edu.velmetia.mtimobile.adapters;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.edu.velmetia.mtimobile.LearnbookSectionedActivity;
import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.customviews.LoaderListView;
import ru.edu.velmetia.mtimobile.customviews.MultiStatusTextButton;
import ru.edu.velmetia.mtimobile.downloadmanager.DownloadManager;
import ru.edu.velmetia.mtimobile.downloadmanager.DownloadUnit;
import ru.edu.velmetia.mtimobile.other.Functions;
import ru.edu.velmetia.mtimobile.utils.Logger;

/**
 * Адаптер для списка учебных курсов, сгруппированных по категориям. Использует разметку list_item_2 для категорий
 * и list_item_learnbooks_alt для курсов.
 * Источник данных - один список хэшмапов.
 * Различие объектов по ключу list_item_type - "0" - категория, "1" - курс.
 * Для прорисовки изображений используется библиотека universal-image-loader.
 *
 * Список строится из JSON-массивов курсов и категорий, переданных в конструктор.
 */
@SuppressLint("UseSparseArrays")
public class LearnbooksListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Flat row list built by fillArraylistFromJSArrays. Every value is a string, including ids,
     * sizes and the "0"/"1" type marker, so readers parse them on use.
     */
    private ArrayList<HashMap<String, String>> arrayList;
    private DownloadManager downloadManager;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    /**
     * Kept after construction so notifyDataSetChanged can rebuild the rows after the filter flags
     * change.
     */
    private JSONArray learnbooksArray, catsArray;
    private DisplayImageOptions options;
    private LoaderListView listView;

    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_AVAILABLE = 2;
    public static final int SORT_BY_CATEGORY = 3;
    public static final int SORT_BY_DOWNLOAD = 4;

    /**
     * Filters read only while the rows are built, so a change through the setters shows up only
     * after notifyDataSetChanged.
     */
    private boolean showNotAvailable = true;
    private boolean showCompleted = true;

    /**
     * Indexed like arrayList. It is true while a row's download is queued, running, paused or
     * retrying, and false once the download is done, failed or not started. It is sized to the row
     * count once, in the constructor.
     */
    private ArrayList<Boolean> listItemsForRefresh = new ArrayList<Boolean>();

    /* Тип позиции в добаленном адаптере - категория */
    public static final int CATEGORY = 0;
    /* Тип позиции в добаленном адаптере - курс */
    public static final int BOOK = 1;
    /* Тег, в котором содержится тип позиции */
    public static final String LIST_ITEM_TYPE = "list_item_type";

    /**
     * Конструктор
     *
     * @param context         - контекст приложения для получения ресурсов и работы с базой данных
     * @param learnbooksArray - JSON-массив курсов
     * @param catsArray       - JSON-массив категорий
     * @param listView        - список, в котором отображаются позиции
     */
    public LearnbooksListAdapter(Context context, JSONArray learnbooksArray, JSONArray catsArray, LoaderListView listView) {
        this.context = context;
        this.listView = listView;
        this.arrayList = new ArrayList<HashMap<String, String>>();
        this.downloadManager = new DownloadManager(context);
        this.inflater = (LayoutInflater) context.getSystemService(Context.
                LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoader.getInstance();

        this.learnbooksArray = learnbooksArray;
        this.catsArray = catsArray;

        // Every load shows the book_cover drawable while loading, on failure and for an empty
        // image URI. Results are cached in memory and on disk, so recycled rows do not refetch.
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.book_cover)
                .showImageForEmptyUri(R.drawable.book_cover)
                .showImageOnLoading(R.drawable.book_cover)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // A malformed array stops the fill at the bad element, so the list can be partly built.
        // The user then sees a toast instead of a crash.
        try {
            fillArraylistFromJSArrays(learnbooksArray, catsArray);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.activity_course_list_wrong_response, Toast.LENGTH_LONG)
                    .show();
        }

        // One false flag is added per row that survived the fill, category rows included, so
        // refresh flags can be set by list position.
        for (int i = 0; i < arrayList.size(); i++) {
            listItemsForRefresh.add(false);
        }

    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int i) {
        return arrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Количество типов позиций списка (категория и курс)
     */
    private final static int TYPE_MAX_COUNT = 2;

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getItemViewType(int pos) {
        // The stored "0" or "1" parses to CATEGORY or BOOK. Both fall in the range 0 to 1 that
        // getViewTypeCount (2) allows for recycling.
        return Integer.parseInt(arrayList.get(pos).get(LIST_ITEM_TYPE));
    }

    /**
     * Returns the parsed "id" of any row. A category row yields its category id, not a course id.
     * Integer.MIN_VALUE comes back only when the key is absent, and an empty id string makes
     * parseInt throw.
     */
    public int getBookId(int position) {
        if (arrayList.get(position).get("id") != null) {
            return Integer.parseInt(arrayList.get(position).get("id"));
        } else {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Cached lookup for the title view of a recycled category item, stored as that view's tag.
     */
    public static class CatViewHolder {
        TextView catTitle;
    }

    /**
     * Cached child views of a course item, stored as the view's tag. The click listeners rely on
     * this tag when they pass a row view back into getView.
     */
    public static class ViewHolder {
        TextView learnbookTitle;
        ImageView learnbookImage;
        MultiStatusTextButton multiButton;
        ProgressBar learnbookProgressbar;
        ImageView btnUpdate;
        TextView learnbookControl;
        TextView learnbookGrade;
        TextView learnbookSize;
        TextView learnbookProgress;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        ViewHolder holder = new ViewHolder();
        int viewType = getItemViewType(position);
        CatViewHolder catViewHolder;

        // A category row is fully bound inside its case and returns early. Only course rows reach
        // the download-state logic below.
        switch (viewType) {
            case CATEGORY:
                // инициализация хэндлеров при создании View
                if (view == null) {

                    catViewHolder = new CatViewHolder();
                    view = inflater.inflate(R.layout.list_item_2, null);
                    catViewHolder.catTitle = (TextView) view.findViewById(R.id.list_item_title);

                    view.setTag(catViewHolder);
                } else {
                    catViewHolder = (CatViewHolder) view.getTag();
                }
                catViewHolder.catTitle.setText(arrayList.get(position).get("name"));
                return view;

            case BOOK:

                // инициализация хэндлеров при создании View
                if (view == null) {
                    view = inflater.inflate(R.layout.list_item_learnbooks_alt, null);

                    holder.learnbookImage = (ImageView) view.findViewById(R.id.learnbook_image);
                    holder.multiButton = (MultiStatusTextButton) view.findViewById(R.id.learnbook_multibutton);
                    holder.btnUpdate = (ImageView) view.findViewById(R.id.learnbook_btn_update);
                    holder.learnbookProgressbar = (ProgressBar) view.findViewById(R.id.learnbook_progressbar);

                    holder.learnbookTitle = (TextView) view.findViewById(R.id.learnbook_title);
                    holder.learnbookControl = (TextView) view.findViewById(R.id.learnbook_control);
                    holder.learnbookGrade = (TextView) view.findViewById(R.id.learnbook_grade);
                    holder.learnbookProgress = (TextView) view.findViewById(R.id.learnbook_progresstext);
                    holder.learnbookSize = (TextView) view.findViewById(R.id.learnbook_size);

                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }
                break;
        }

        // Any "available" value other than "1" hides the size, action button and update icon. The
        // update icon can still be shown again below if a stored download has an older modified
        // stamp.
        if (!arrayList.get(position).get("available").equals("1")) {
            holder.learnbookProgress.setText(R.string.activity_course_list_status_unavailable);
            holder.learnbookSize.setVisibility(View.GONE);
            holder.multiButton.setVisibility(View.GONE);
            holder.btnUpdate.setVisibility(View.GONE);
        } else {
            holder.learnbookProgress.setText(R.string.activity_course_list_status_available);
            holder.learnbookSize.setVisibility(View.VISIBLE);
            holder.multiButton.setVisibility(View.VISIBLE);
        }

        // A recycled view may still carry the "no_url" tag or a hidden progress text from another
        // row, so both are reset before this row's state is applied.
        holder.multiButton.setTag(null);
        holder.learnbookProgress.setVisibility(View.VISIBLE);
        view.setFocusable(true);
        int id = Integer.parseInt(arrayList.get(position).get("id"));
        String url = arrayList.get(position).get("download_url");

        // The download record for this course id decides the button state. The button codes used
        // below are: 1 downloadable, 2 in progress, 3 failed, 4 paused, 5 downloaded or openable.
        Cursor cursor = downloadManager.getDownload(id);
        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex("status"));

            // Finished download: no progress bar, and the row's refresh flag drops to false.
            if (DownloadManager.STATUS_SUCCESS == status) { // загрузка завершена

                holder.multiButton.setCurrentStatus(5);

                holder.learnbookProgressbar.setVisibility(View.GONE);
                holder.learnbookProgress.setText(R.string.activity_course_list_status_loaded);
                view.setFocusable(false);
                listItemsForRefresh.set(position, false);
            } else if (status == DownloadManager.STATUS_PENDING) { // загрузка в очереди

                // The 100L makes the product long, which avoids int overflow on large files. For
                // example, 30,000,000 of 60,000,000 bytes gives 3,000,000,000 / 60,000,000 = 50
                // percent. A zero total leaves progress at 0.
                int bytes = cursor.getInt(cursor.getColumnIndex("downloaded_bytes"));
                int total = cursor.getInt(cursor.getColumnIndex("download_size"));

                int progress = 0;
                if (total != 0) progress = (int) (bytes * 100L / total);

                holder.multiButton.setCurrentStatus(2);
                holder.learnbookProgressbar.setVisibility(View.VISIBLE);
                holder.learnbookProgressbar.setProgress(progress);
                holder.learnbookProgress.setText(R.string.activity_course_list_status_pending);
                view.setFocusable(false);
                listItemsForRefresh.set(position, true);

            } else if (DownloadManager.STATUS_LOADING == status) { // идет загрузка

                int bytes = cursor.getInt(cursor.getColumnIndex("downloaded_bytes"));
                int total = cursor.getInt(cursor.getColumnIndex("download_size"));

                int progress = 0;
                if (total != 0) progress = (int) (bytes * 100L / total);

                holder.multiButton.setCurrentStatus(2);
                holder.learnbookProgressbar.setVisibility(View.VISIBLE);
                holder.learnbookProgressbar.setProgress(progress);
                holder.learnbookProgress.setText(R.string.activity_course_list_status_running);
                view.setFocusable(false);
                listItemsForRefresh.set(position, true);

            } else if (DownloadManager.STATUS_PAUSED == status) { // загрузка приостановлена

                int bytes = cursor.getInt(cursor.getColumnIndex("downloaded_bytes"));
                int total = cursor.getInt(cursor.getColumnIndex("download_size"));

                int progress = 0;
                if (total != 0) progress = (int) (bytes * 100L / total);

                holder.multiButton.setCurrentStatus(4);
                holder.learnbookProgressbar.setVisibility(View.VISIBLE);
                holder.learnbookProgressbar.setProgress(progress);
                holder.learnbookProgress.setText(R.string.activity_course_list_status_pause);
                view.setFocusable(false);
                listItemsForRefresh.set(position, true);

            } else if (DownloadManager.STATUS_CONNECTION_PROBLEM == status) {

                int bytes = cursor.getInt(cursor.getColumnIndex("downloaded_bytes"));
                int total = cursor.getInt(cursor.getColumnIndex("download_size"));

                int progress = 0;
                if (total != 0) progress = (int) (bytes * 100L / total);

                holder.multiButton.setCurrentStatus(2);
                holder.learnbookProgressbar.setVisibility(View.VISIBLE);
                holder.learnbookProgressbar.setProgress(progress);
                holder.learnbookProgress.setText(R.string.activity_course_list_status_running);
                listItemsForRefresh.set(position, true);

            } else if (DownloadManager.STATUS_FAIL == status) { // ошибка загрузки

                int bytes = cursor.getInt(cursor.getColumnIndex("downloaded_bytes"));
                int total = cursor.getInt(cursor.getColumnIndex("download_size"));

                int progress = 0;
                if (total != 0) progress = (int) (bytes * 100L / total);

                holder.multiButton.setCurrentStatus(3);

                holder.learnbookProgressbar.setVisibility(View.VISIBLE);
                holder.learnbookProgressbar.setProgress(progress);
                holder.learnbookProgress.setText(R.string.activity_course_list_status_fail);
                listItemsForRefresh.set(position, false);
            }
            // The stored "modified" stamp is read for every state. It is handed to the button, and
            // case 5 of the click listener opens the course with it.
            int modifiedIndex = cursor.getColumnIndex("modified");

            if (status == DownloadManager.STATUS_SUCCESS) {
                Logger.log(getClass().getSimpleName(), "DB: " + cursor.getInt(modifiedIndex) + " | api: " + arrayList.get(position).get("modified"));
            }

            holder.multiButton.setLearnbookModified(cursor.getInt(modifiedIndex));

            // An update is offered only for a finished download whose stored stamp differs from
            // the API's. For example, a stored 100 against an API value of 120 shows the update
            // icon. The API string must parse as an int.
            if (status == DownloadManager.STATUS_SUCCESS && cursor.getInt(modifiedIndex) != Integer.parseInt(arrayList.get(position).get("modified"))) {

                Functions.mtiLog(getClass().getName(), "checkupdate: " + cursor.getInt(modifiedIndex) + " | " + Integer.parseInt(arrayList.get(position).get("modified")));
                holder.btnUpdate.setVisibility(View.VISIBLE);
                holder.btnUpdate.setOnClickListener(learnbookUpdateListener);
                holder.learnbookProgress.setText(R.string.activity_course_list_status_update);


            } else {
                holder.btnUpdate.setVisibility(View.GONE);
                holder.btnUpdate.setOnClickListener(null);
            }
        } else {

            // No download record exists. A non-empty URL makes the row downloadable (code 1).
            // Without a URL, the row is shown as openable (code 5) and tagged "no_url", so the
            // course opens with isAvailable false.
            if (url != null && !url.isEmpty()) {

                holder.multiButton.setCurrentStatus(1);
                holder.learnbookProgressbar.setVisibility(View.GONE);
                listItemsForRefresh.set(position, false);

            } else {
                holder.learnbookSize.setVisibility(View.GONE);
                holder.learnbookProgressbar.setVisibility(View.GONE);
                holder.learnbookProgress.setVisibility(View.GONE);
                holder.multiButton.setCurrentStatus(5);
                holder.multiButton.setTag("no_url");
            }
        }
        // The cursor is closed on every path after the last column read, which ends the query's
        // result set for this bind.
        cursor.close();

        // learnbookUpdateListener reads this position back from the tag. setPosition gives
        // multibuttonClickListener the same index.
        holder.btnUpdate.setTag(position);
        holder.multiButton.setOnClickListener(multibuttonClickListener);
        holder.multiButton.setPosition(position);

        imageLoader.displayImage(arrayList.get(position).get("image"), holder.learnbookImage, options);

        holder.learnbookTitle.setText(arrayList.get(position).get("name"));
        // The server's zip_size in bytes is formatted by convertBytes, so a non-numeric value
        // shows "- MB" instead of throwing.
        holder.learnbookSize.setText(context.getResources().getString(R.string.activity_course_list_file_size) + "\n" + convertBytes(arrayList.get(position).get("zip_size")));

        // optString turns a missing key into "", which hides the line. A JSON null arrives as the
        // text "null" and is shown.
        if (!arrayList.get(position).get("control").equals("")) {

            holder.learnbookControl.setText(context.getResources().getString(R.string.activity_course_list_control_type) + " " + arrayList.get(position).get("control"));
            holder.learnbookControl.setVisibility(View.VISIBLE);
        } else {
            holder.learnbookControl.setVisibility(View.GONE);
        }

        if (!arrayList.get(position).get("grade").equals("")) {

            holder.learnbookGrade.setText(context.getResources().getString(R.string.activity_course_list_mark) + " " + arrayList.get(position).get("grade"));
            holder.learnbookGrade.setVisibility(View.VISIBLE);
        } else {
            holder.learnbookGrade.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Searches course rows only (type "1"), so a category with the same id is skipped. Returns the
     * first matching position, or null when none match. The id string must parse.
     */
    private Integer getPositionById(int book_id) {

        for (int i = 0; i < arrayList.size(); i++) {
            if (arrayList.get(i).get("id") != null && "1".equals(arrayList.get(i).get(LIST_ITEM_TYPE))) {
                if (Integer.parseInt(arrayList.get(i).get("id")) == book_id) {
                    return i;
                }
            }
        }

        return null;
    }

    public void updateLearnbook(int learnbook_id, final int modified) {
        // Without storage the old copy stays and the user is told, as for the first download.
        // Otherwise does nothing when no book row has this id. Category rows carry ids too and
        // are skipped.
        if (context.getExternalFilesDir(null) == null) {
            Toast.makeText(context, context.getResources().getString(R.string.activity_course_list_sd_no_access), Toast.LENGTH_LONG).show();
        } else if (getPositionById(learnbook_id) != null) {
            // The lookup runs a second time here. The boxed result is unboxed into a final local
            // that the remove callback can capture.
            final int position = getPositionById(learnbook_id);

            listItemsForRefresh.set(position, true);

            // The old copy is removed first, and the new download is queued only in
            // onFinishRemove. This stops the new unit from being added while the old record still
            // exists. The caller's modified value, not the list's, is stored on the new unit.
            downloadManager.removeDownload(Integer.parseInt(arrayList.get(position).get("id")), new DownloadManager.IRemoveListener() {
                @Override
                public void onStartRemove() {
                }

                @Override
                public void onFinishRemove() {
                    listItemsForRefresh.set(position, true);
                    DownloadUnit unit = new DownloadUnit();
                    unit.setDownloadId(Integer.parseInt(arrayList.get(position).get("id")));
                    unit.setDownloadUri(arrayList.get(position).get("download_url"));
                    // Same path scheme as the first download: <app external files
                    // dir>/mti-mobile/books/book_<id>.zip.
                    unit.setDownloadDestination(context.getExternalFilesDir(null).getAbsolutePath() + "/mti-mobile/books/book_" + arrayList.get(position).get("id") + ".zip");
                    unit.setDownloadTitle(arrayList.get(position).get("name"));
                    unit.setDownloadModified(modified);

                    downloadManager.addDownload(unit);
                }

            });
        }
    }

    /**
     * Returns a size with a unit suffix from the string resources. Non-numeric input gives "- "
     * plus the MB suffix.
     */
    private String convertBytes(String bytesString) {
        String convertedValue = "";

        try {

            long bytes = Long.parseLong(bytesString);

            // The test is strictly greater, so exactly 1,048,576 bytes falls to the KB branch and
            // shows 1024.0.
            if (bytes > 1024 * 1024) { // Если больше мегабайта - отображаем в мбайтах

                // Rounds to one decimal place. For example, 5,500,000 bytes gives 10 × 5,500,000 /
                // 1,048,576 = 52.45, which rounds to 52 and then 5.2 MB.
                float mb = (float) Math.round(10 * bytes / (float) (1024 * 1024)) / 10;

                convertedValue = mb + " " + context.getResources().getString(R.string.activity_course_list_file_mb);

            } else { // иначе в кбайтах

                // bytes / 1024 is long division, so the fraction is dropped before rounding. For
                // example, 1,536 bytes gives 1 and prints as 1.0 KB.
                float kb = Math.round(bytes / 1024);
                convertedValue = kb + " " + context.getResources().getString(R.string.activity_course_list_file_kb);
            }

        } catch (NumberFormatException nfe) {

            nfe.printStackTrace();
            convertedValue = "- " + context.getResources().getString(R.string.activity_course_list_file_mb);

        }
        return convertedValue;
    }

    /**
     * Rebuilds the rows from the stored JSON with the current filter flags before the list
     * redraws. A parse failure here is only logged, and the rows fill up to the bad element.
     */
    @Override
    public void notifyDataSetChanged() {
        try {
            fillArraylistFromJSArrays(learnbooksArray, catsArray);
        } catch (JSONException E) {
            E.printStackTrace();
        }
        super.notifyDataSetChanged();
    }

    /**
     * The work grows as categories × courses, because every course is scanned for each category.
     * Courses keep their array order within a category, and courses whose disciplinecat_id matches
     * no category are never added.
     */
    private void fillArraylistFromJSArrays(JSONArray learnbooksArray, JSONArray catsArray) throws JSONException {
        if (arrayList != null) {
            arrayList.clear();
        }
        for (int cati = 0; cati < catsArray.length(); cati++) {
            JSONObject json_cat = catsArray.getJSONObject(cati);

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("id", json_cat.optString("id"));
            map.put("name", json_cat.optString("name"));
            map.put("weight", json_cat.optString("weight"));
            map.put(LIST_ITEM_TYPE, "0");
            arrayList.add(map);

            int cat_count = 0;
            for (int booki = 0; booki < learnbooksArray.length(); booki++) {
                JSONObject json_learnbook = learnbooksArray.getJSONObject(booki);

                // getString throws JSONException when a category has no "id", which aborts the
                // whole fill. Courses are matched as strings, so "5" and "05" do not match.
                if (json_learnbook.optString("disciplinecat_id").equals(json_cat.getString("id"))) {
                    // When unavailable courses are hidden, only courses whose "available" reads as
                    // a non-zero int pass. A missing value counts as 0.
                    if (showNotAvailable || json_learnbook.optInt("available", 0) != 0) {
                        String grade = json_learnbook.optString("grade");
                        // When completed courses are hidden, only courses whose grade is empty or
                        // the text "null" (the string form of a JSON null) pass.
                        if (showCompleted || grade == null || (grade != null && (grade.equals("null") || grade.isEmpty()))) {
                            map = new HashMap<String, String>();
                            map.put("id", json_learnbook.optString("id"));
                            map.put("available", json_learnbook.optString("available"));
                            map.put("disciplinecat_id", json_learnbook.optString("disciplinecat_id"));
                            map.put("control", json_learnbook.optString("control"));
                            map.put("client_size", json_learnbook.optString("client_size"));
                            map.put("date", json_learnbook.optString("date"));
                            map.put("download_url", json_learnbook.optString("download_url"));
                            map.put("grade", json_learnbook.optString("grade"));
                            map.put("image", json_learnbook.optString("image"));
                            map.put("modified", json_learnbook.optString("modified"));
                            map.put("name", json_learnbook.optString("name"));
                            map.put("weight", json_learnbook.optString("weight"));
                            map.put("zip_size", json_learnbook.optString("zip_size"));
                            map.put(LIST_ITEM_TYPE, "1");

                            arrayList.add(map);
                            cat_count++;
                        }
                    }
                }
            }
            // When no course was added, map still refers to this category's map, so the empty
            // category header is dropped.
            if (cat_count == 0) {
                arrayList.remove(map);
            }
        }
    }

    /**
     * Per-position flag kept by getView and the update paths. The position must be within the size
     * set in the constructor.
     */
    public boolean isNeedToRefresh(int position) {
        return listItemsForRefresh.get(position);
    }

    /**
     * Runs the action for the button's current status code. Then, except when opening a course, it
     * calls getView on the same row view so the new state shows without waiting for a full list
     * refresh.
     */
    View.OnClickListener multibuttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {

            // The button's great-grandparent is taken as the row view whose tag is the ViewHolder.
            // getView needs that to re-bind in place, and its return value is discarded.
            final View parent = (View) view.getParent().getParent().getParent();

            final MultiStatusTextButton button = (MultiStatusTextButton) view;
            int status = button.getCurrentStatus();

            switch (status) {

                // Queues a download to the app's external files directory, stamped with the API
                // modified value. Without that directory, only a toast is shown.
                case 1: // доступен для загрузки

                    if (context.getExternalFilesDir(null) != null) {
                        DownloadUnit unit = new DownloadUnit();
                        unit.setDownloadId(Integer.parseInt(arrayList.get(button.getPosition()).get("id")));
                        unit.setDownloadUri(arrayList.get(button.getPosition()).get("download_url"));
                        unit.setDownloadDestination(context.getExternalFilesDir(null).getAbsolutePath() + "/mti-mobile/books/book_" + arrayList.get(button.getPosition()).get("id") + ".zip");
                        unit.setDownloadTitle(arrayList.get(button.getPosition()).get("name"));
                        unit.setDownloadModified(Integer.parseInt(arrayList.get(button.getPosition()).get("modified")));

                        downloadManager.addDownload(unit);

                        getView(button.getPosition(), parent, listView);
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.activity_course_list_sd_no_access), Toast.LENGTH_LONG).show();
                    }
                    break;

                case 2: // идет загрузка

                    downloadManager.pauseDownload(Integer.parseInt(arrayList.get(button.getPosition()).get("id")));

                    getView(button.getPosition(), parent, listView);
                    break;

                case 4: // загрузка приостановлена

                    downloadManager.resumeDownload(Integer.parseInt(arrayList.get(button.getPosition()).get("id")));

                    getView(button.getPosition(), parent, listView);
                    break;

                // A failed record is removed, so the re-bind finds no record and shows the row as
                // downloadable again if it has a URL.
                case 3: // ошибка загрузки

                    downloadManager.removeDownload(Integer.parseInt(arrayList.get(button.getPosition()).get("id")));
                    getView(button.getPosition(), parent, listView);

                    break;

                // Opens the course screen. isAvailable is false only for rows tagged "no_url", and
                // the modified stamp comes from the value getView last gave the button.
                case 5: // курс загружен
                    boolean isAvailable = true;

                    try {
                        String tag = (String) view.getTag();
                        isAvailable = tag == null || !tag.equals("no_url");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    int learnbook_id = Integer.parseInt(arrayList.get(button.getPosition()).get("id"));
                    int modified = button.getLearnbookModified();

                    LearnbookSectionedActivity.start(context, learnbook_id, modified, isAvailable);
                    break;
            }
        }
    };

    /**
     * Replaces a downloaded course with a fresh copy. The update icon's tag holds the row position
     * set by getView.
     */
    View.OnClickListener learnbookUpdateListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            final View itemView = (View) view.getParent().getParent().getParent();
            final int currentItemPosition = Integer.parseInt(view.getTag().toString());

            // As for the first download: without storage the old copy stays and nothing is queued.
            if (context.getExternalFilesDir(null) == null) {
                Toast.makeText(context, context.getResources().getString(R.string.activity_course_list_sd_no_access), Toast.LENGTH_LONG).show();
                return;
            }

            // The icon is hidden and unhooked at once, so a second tap cannot start another
            // remove-and-download.
            view.setVisibility(View.GONE);
            view.setOnClickListener(null);

            listItemsForRefresh.set(Integer.parseInt(view.getTag().toString()), true);

            // The action button is disabled for as long as the remove runs. The new unit is queued
            // with the API's modified value only after removal finishes, and the row is then
            // re-bound so it shows the new download state.
            downloadManager.removeDownload(Integer.parseInt(arrayList.get(Integer.parseInt(view.getTag().toString())).get("id")), new DownloadManager.IRemoveListener() {
                @Override
                public void onStartRemove() {

                    itemView.findViewById(R.id.learnbook_multibutton).setEnabled(false);
                }

                @Override
                public void onFinishRemove() {
                    DownloadUnit unit = new DownloadUnit();
                    unit.setDownloadId(Integer.parseInt(arrayList.get(currentItemPosition).get("id")));
                    unit.setDownloadUri(arrayList.get(currentItemPosition).get("download_url"));
                    unit.setDownloadDestination(context.getExternalFilesDir(null).getAbsolutePath() + "/mti-mobile/books/book_" + arrayList.get(currentItemPosition).get("id") + ".zip");
                    unit.setDownloadTitle(arrayList.get(currentItemPosition).get("name"));
                    unit.setDownloadModified(Integer.parseInt(arrayList.get(currentItemPosition).get("modified")));
                    downloadManager.addDownload(unit);

                    itemView.findViewById(R.id.learnbook_multibutton).setEnabled(true);

                    getView(currentItemPosition, itemView, listView);
                }
            });
        }

    };

    /**
     * Takes effect on the next notifyDataSetChanged, which rebuilds the rows.
     */
    public void setShowNotAvailable(boolean showNotAvailable) {
        this.showNotAvailable = showNotAvailable;
    }

    /**
     * Takes effect on the next notifyDataSetChanged. When false, courses with a non-empty grade
     * are left out.
     */
    public void setShowCompleted(boolean showCompleted) {
        this.showCompleted = showCompleted;
    }
}
