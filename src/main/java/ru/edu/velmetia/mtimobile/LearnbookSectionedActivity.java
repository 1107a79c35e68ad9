package ru.edu.velmetia.mtimobile;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.edu.velmetia.mtimobile.adapters.LearnbookSectionedAdapter;
import ru.edu.velmetia.mtimobile.interfaces.MTIRequestListener;
import ru.edu.velmetia.mtimobile.model.pojo.learnbook.Book;
import ru.edu.velmetia.mtimobile.model.pojo.learnbook.LearnbookContentRest;
import ru.edu.velmetia.mtimobile.model.pojo.learnbook.Module;
import ru.edu.velmetia.mtimobile.other.Functions;
import ru.edu.velmetia.mtimobile.other.MtiVars;
import ru.edu.velmetia.mtimobile.other.Unzipper;

/**
 * Содержание учебника: модули с сервера вместе с книгами загруженного архива, без ответа сервера -
 * только книги архива.
 * Архив book_<id>.zip распаковывается в папку book_<id>/; оглавление лежит в ней в content.json,
 * главы - в <id главы>.html.
 */
public class LearnbookSectionedActivity extends BaseActivity {
    private static final String LEARNBOOK_INDEX_FILE = "content.json";

    private static final String EXTRA_LEARNBOOK_ID = "lbid";
    private static final String EXTRA_MODIFIED = "modified";
    private static final String EXTRA_IS_AVAILABLE = "is_available";

    private ListView sectionsListView;
    private LearnbookSectionedAdapter sAdapter;

    private int learnbookId;
    private int modified;
    private boolean isAvailable;
    private List<Book> bookList;

    private MTIRequest request;
    private String apiResponse = null;

    private MTIRequestListener mtiRequestListener = new MTIRequestListener() {
        @Override
        public void doOnPreExecute() {

        }

        @Override
        public void doOnPostExecute(String result) {
            apiResponse = result;
            initViews();
        }
    };

    AdapterView.OnItemClickListener listViewClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Null when the module's book is not in the downloaded archive.
            Module module = (Module) sAdapter.getItem(position);
            if (module != null) {
                LearnbookActivity.start(LearnbookSectionedActivity.this, learnbookId, module);
            } else {
                Toast.makeText(getApplicationContext(), R.string.learnbook_module_not_available, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * @param modified    version of the downloaded copy
     * @param isAvailable false for a book without a download url
     */
    public static void start(Context context, int learnbookId, int modified, boolean isAvailable) {
        Intent intent = new Intent(context, LearnbookSectionedActivity.class);
        intent.putExtra(EXTRA_LEARNBOOK_ID, learnbookId);
        intent.putExtra(EXTRA_MODIFIED, modified);
        intent.putExtra(EXTRA_IS_AVAILABLE, isAvailable);
        ((AppCompatActivity) context).startActivityForResult(intent, MtiVars.SAFR_LEARNBOOK_UPDATING);
    }

    public static String getLearnbookFolder(Context context, int learnbookId) {
        return context.getExternalFilesDir(null).getAbsolutePath() + "/mti-mobile/books/book_" + learnbookId + "/";
    }

    /**
     * Unpacks the downloaded archive when its folder is missing or older than the archive, then
     * reads the books of its index. Returns null when the book is not on the device. Blocking, so
     * call it off the main thread.
     */
    public static List<Book> loadLearnbook(Context context, int learnbookId) {
        String folder = getLearnbookFolder(context, learnbookId);
        File zipFile = new File(folder.substring(0, folder.length() - 1) + ".zip");
        File bookFolder = new File(folder);
        if (zipFile.exists() && (!bookFolder.exists() || bookFolder.lastModified() < zipFile.lastModified())) {
            new Unzipper(zipFile.getAbsolutePath(), folder).unzip();
        }

        String index = Functions.getStringFromFile(folder + LEARNBOOK_INDEX_FILE);
        if (index == null) {
            return null;
        }
        try {
            String books = new JSONObject(index).getJSONArray(MtiVars.JSON_LBC_BOOKS).toString();
            return new Gson().fromJson(books, new TypeToken<List<Book>>() {}.getType());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A failed request still shows the books of the archive.
        this.setShowResponseErrorDialog(false);

        learnbookId = getIntent().getIntExtra(EXTRA_LEARNBOOK_ID, 0);
        modified = getIntent().getIntExtra(EXTRA_MODIFIED, 0);
        isAvailable = getIntent().getBooleanExtra(EXTRA_IS_AVAILABLE, true);

        sectionsListView = (ListView) findViewById(R.id.learnbook_sections_list);
        sectionsListView.setOnItemClickListener(listViewClickListener);

        new LoadLearnbookTask().execute();
    }

    private void initViews() {
        List<Module> modules = null;
        if (apiResponse != null) {
            try {
                JSONObject jsonObject = new JSONObject(apiResponse);
                if (jsonObject.has("result")) {
                    LearnbookContentRest content = new Gson().fromJson(jsonObject.getJSONObject("result").toString(), LearnbookContentRest.class);
                    modules = content.getModules();

                    // The list downloads the newer version when this screen is closed.
                    if (isAvailable && content.getTimemodified() != null && content.getTimemodified() != modified) {
                        Intent result = new Intent();
                        result.putExtra("id", learnbookId);
                        result.putExtra("modified", content.getTimemodified().intValue());
                        setResult(RESULT_OK, result);
                        Toast.makeText(getApplicationContext(), R.string.learnbook_update_available, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        if (modules != null) {
            sAdapter = new LearnbookSectionedAdapter(this, modules, bookList);
        } else {
            sAdapter = new LearnbookSectionedAdapter(this, bookList);
        }
        sectionsListView.setAdapter(sAdapter);
    }

    @Override
    public int getCustomContentView() {
        return R.layout.activity_learnbook_sectioned;
    }

    /**
     * Unpacks and reads the archive, then asks the server for the modules.
     */
    private class LoadLearnbookTask extends AsyncTask<Void, Void, List<Book>> {
        @Override
        protected List<Book> doInBackground(Void... voids) {
            return loadLearnbook(getApplicationContext(), learnbookId);
        }

        @Override
        protected void onPostExecute(List<Book> books) {
            super.onPostExecute(books);
            bookList = books != null ? books : new ArrayList<Book>();

            request = new MTIRequest(mtiRequestListener);
            request.execute(getResources().getString(R.string.url_learnbook_content, loadPreferenceString("account_token",
                    "YOUR_SERVICE_TOKEN"), learnbookId + ""));
        }
    }
}
