/*
 * Dialog fragment that lists webinar recording links as numbered items and opens the chosen one
 * with an ACTION_VIEW intent. Callers use show(FragmentManager, List, String), which stores the
 * links and the label prefix and then shows the dialog under TAG. onSaveInstanceState and onCreate
 * carry both values through recreation, so onCreateDialog can rebuild the list. An item's position
 * is its index into linksArray, so titles and links are paired by order.
 */
package ru.edu.velmetia.mtimobile.other;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.edu.velmetia.mtimobile.R;

public class WebinarDialog extends DialogFragment {

    public static final String TAG = "webinars_list_dialog";

    /**
     * Set by show(FragmentManager, List, String), which stores the list as given, and restored in
     * onCreate when the dialog is recreated.
     */
    private List<String> linksArray;
    /**
     * Label put before each item number. It is restored together with the links so the titles
     * still match after recreation.
     */
    private String itemPrefix = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            linksArray = savedInstanceState.getStringArrayList("links");
            itemPrefix = savedInstanceState.getString("item_prefix");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copied into an ArrayList because the bundle takes ArrayList<String> and the caller may
        // pass any List.
        outState.putStringArrayList("links", new ArrayList<>(linksArray));
        outState.putString("item_prefix", itemPrefix);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.watch_webinar_record);

        String[] items = getChapterTitlesArray();

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linksArray.get(i)));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), R.string.web_browser_needed_for_work, Toast.LENGTH_LONG).show();
                }
            }
        });

        builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        setCancelable(true);

        return builder.create();
    }

    /**
     * A fragment already shown under TAG is dismissed first so only one list appears; both
     * branches then show this one. Throwables from the fragment manager, such as an
     * IllegalStateException when showing after state was saved, are only printed.
     */
    public void show(FragmentManager manager, List<String> linksArray, String itemPrefix) {
        this.linksArray = linksArray;
        this.itemPrefix = itemPrefix;

        try {
            DialogFragment prevDialog = (DialogFragment) manager.findFragmentByTag(TAG);

            if (prevDialog != null) {
                prevDialog.dismiss();
                super.show(manager, TAG);
            } else {
                super.show(manager, TAG);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private String[] getChapterTitlesArray() {
        String[] result = new String[linksArray.size()];

        for (int i = 0; i < result.length; i++) {
            // Items are numbered from 1. For example, prefix "Part" with three links gives "Part
            // 1", "Part 2" and "Part 3".
            result[i] = itemPrefix + " " + (i + 1);
        }
        return result;
    }
}
