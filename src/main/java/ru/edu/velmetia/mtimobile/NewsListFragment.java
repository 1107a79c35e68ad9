/*
 * Fragment that takes a presenter id and an only-unread flag through its arguments Bundle:
 * newInstance packs both under fixed keys, and onCreate reads them back into fields.
 */
package ru.edu.velmetia.mtimobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class NewsListFragment extends Fragment {
    private static final String PRESENTER_ID = "presenter_id";
    private static final String ONLY_UNREAD = "only_unread";
    private int presenterId;
    private boolean onlyUnread;

    public static NewsListFragment newInstance(int presenterId, boolean onlyUnread) {
        NewsListFragment fragment = new NewsListFragment();
        Bundle args = new Bundle();
        args.putInt(PRESENTER_ID, presenterId);
        args.putBoolean(ONLY_UNREAD, onlyUnread);
        // Arguments are kept by the framework, so both values come back in onCreate even after the
        // fragment is recreated.
        fragment.setArguments(args);
        return fragment;
    }

    public NewsListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built with the plain constructor and no arguments, the fields stay 0 and false.
        if (getArguments() != null) {
            presenterId = getArguments().getInt(PRESENTER_ID);
            onlyUnread = getArguments().getBoolean(ONLY_UNREAD);
        }
    }


}
