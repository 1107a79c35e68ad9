/*
 * Shows the favorites list held by the activity-scoped WebinarsViewModel in a RecyclerView,
 * swapping in an empty label when the list has no items, and hands favorite toggles from the
 * adapter to the view model. The list object is shared with the view model, so code that changes
 * it then calls notifyAdapter to resort it and recompute which view is visible.
 */
package ru.edu.velmetia.mtimobile;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ru.edu.velmetia.mtimobile.adapters.FWebinarsRecyclerViewAdapter;
import ru.edu.velmetia.mtimobile.adapters.SWebinarsRecyclerViewAdapter;
import ru.edu.velmetia.mtimobile.model.pojo.webinars.Webinar;
import ru.edu.velmetia.mtimobile.mvp.temp.WebinarsViewModel;

public class WebinarsFavoritesFragment extends Fragment implements SWebinarsRecyclerViewAdapter.IToggleFavorites {

    private WebinarsViewModel webinarsViewModel;

    private List<Webinar> webinarsList;

    private FWebinarsRecyclerViewAdapter adapter;

    private RecyclerView recyclerView;

    private TextView labelNotFound;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is retained across configuration changes, and the view model comes from the
        // activity, so any fragment of that activity asking for WebinarsViewModel gets this same
        // instance.
        setRetainInstance(true);
        webinarsViewModel = ViewModelProviders.of(getActivity()).get(WebinarsViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webinars_favorites, container, false);
        labelNotFound = (TextView) view.findViewById(R.id.label_empty);
        // This is the view model's own list reference, also given to the adapter, so changes made
        // through the view model appear after notifyAdapter.
        webinarsList = webinarsViewModel.getWebinarsFavoritesList();

        recyclerView = (RecyclerView) view.findViewById(R.id.webinars_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(container.getContext()));
        adapter = new FWebinarsRecyclerViewAdapter(getContext(), webinarsList, this);
        recyclerView.setAdapter(adapter);
        // notifyAdapter decides the empty label again when the list changes later.
        if (webinarsList.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            labelNotFound.setVisibility(View.VISIBLE);
        }
        return view;
    }

    public void notifyAdapter() {
        if (adapter != null) {
            // After the adapter reorders and refreshes, visibility is recomputed from the current
            // size in both directions.
            adapter.sortAndNotify();
            recyclerView.setVisibility(webinarsList.size() == 0 ? View.GONE : View.VISIBLE);
            labelNotFound.setVisibility(webinarsList.size() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the adapter drops its link to the destroyed view while the retained fragment
        // and its adapter live on.
        recyclerView.setAdapter(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onToggle(final int webinarId, final boolean setToFavorites) {
        // The toggle goes straight to the view model with the current context; this fragment does
        // not edit its list here.
        webinarsViewModel.onToggleFavorites(getContext(), webinarId, setToFavorites);
    }

    /**
     * Searches the schedule list, not the favorites, by id; on a match it clears the processing
     * flag and sets inFavorites to 1 or 0 (id 42 with true gives 1) and returns that webinar,
     * otherwise it returns null.
     */
    private Webinar updateFavoritesStatusInList(int id, boolean setToFavorites) {
        for (int i = 0; i < webinarsViewModel.getWebinarsScheduleList().size(); i++) {
            if (webinarsViewModel.getWebinarsScheduleList().get(i).getId() == id) {
                webinarsViewModel.getWebinarsScheduleList().get(i).setProcessingFavorites(false);
                webinarsViewModel.getWebinarsScheduleList().get(i).setInFavorites(setToFavorites?1:0);
                return webinarsViewModel.getWebinarsScheduleList().get(i);
            }
        }
        return null;
    }

    private void removeWebinarFromList(int id) {
        for (int i = 0; i < webinarsViewModel.getWebinarsFavoritesList().size(); i++) {
            if (webinarsViewModel.getWebinarsFavoritesList().get(i).getId() == id) {
                // Stepping i back after removal re-checks the element that shifted into place, so
                // [7, 7, 3] with id 7 becomes [3].
                webinarsViewModel.getWebinarsFavoritesList().remove(i--);
            }
        }
    }
}
