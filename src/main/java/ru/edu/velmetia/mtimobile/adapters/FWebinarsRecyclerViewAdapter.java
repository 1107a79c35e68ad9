/*
 * Shows webinars as expandable cards in a RecyclerView, with actions to watch, add to the calendar
 * and toggle favorites. Each card reads its state from the Webinar at its position, and the
 * expanded and favorite-in-progress flags are written back to that model so a recycled card shows
 * the same state again. Favorite changes go to the IToggleFavorites callback; the caller must
 * clear the processing flag and call sortAndNotify or another notify to refresh the cards. Tutor
 * photos load through a Picasso instance owned by this adapter, whose HTTP client sends the
 * account token only to the API host.
 */
package ru.edu.velmetia.mtimobile.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.model.pojo.webinars.Webinar;
import ru.edu.velmetia.mtimobile.other.WebinarDialog;
import ru.edu.velmetia.mtimobile.rest.ApiFactory;

public class FWebinarsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Webinar> webinarsList;
    /**
     * Receives the webinar id and the desired favorite state; the adapter itself never changes the
     * favorite flag.
     */
    private SWebinarsRecyclerViewAdapter.IToggleFavorites iToggleFavorites;
    /**
     * Month names from resources, passed to the shared date formatter for every card.
     */
    private String[] monthNames;
    private String tutorLabel;
    private Context context;
    private Picasso picasso;

    private final int TYPE_CARD = 0;

    public FWebinarsRecyclerViewAdapter(Context context, List<Webinar> webinarsList,
                                        SWebinarsRecyclerViewAdapter.IToggleFavorites iToggleFavorites) {
        // A null list becomes an empty one, so getItemCount and the sort never see null.
        if (webinarsList != null)
            this.webinarsList = webinarsList;
        else
            this.webinarsList = new ArrayList<>();

        this.monthNames = context.getResources().getStringArray(R.array.month_names);
        this.tutorLabel = context.getString(R.string.tutor);
        this.iToggleFavorites = iToggleFavorites;
        this.context = context;

        // Read once when the adapter is built; a token stored later is not picked up by this
        // adapter's client.
        final String token = context.getApplicationContext().getSharedPreferences(
                "mtimobile_prefs", Context.MODE_PRIVATE).getString("account_token", "YOUR_DEFAULT_TOKEN");
        // Authenticates photo requests to the app's own server with the account token cookie
        Interceptor headerInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // Compares only host names, ignoring case; requests to any other host are sent
                // unchanged and without the cookie.
                if (!request.url().host().equalsIgnoreCase(HttpUrl.parse(ApiFactory.getBaseUrl()).host()))
                    return chain.proceed(request);
                Request newRequest = request.newBuilder()
                        .addHeader("Cookie", "wstoken=" + token)
                        .build();
                return chain.proceed(newRequest);
            }
        };

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(headerInterceptor)
                .build();

        // Each adapter builds its own Picasso with this client, which is why
        // onDetachedFromRecyclerView shuts it down.
        picasso = new Picasso.Builder(context).downloader(new OkHttp3Downloader(okHttpClient)).build();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        // Every item uses the single card layout; the view type argument is ignored.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_webinar_card, viewGroup, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int pos) {
        final ViewHolder vh = (ViewHolder) holder;
        vh.title.setText(webinarsList.get(pos).getName());

        // timeopen is in seconds and is turned into milliseconds here; timelimit is passed through
        // as given.
        String date = SWebinarsRecyclerViewAdapter.getFormattedDate(
                webinarsList.get(pos).getTimeopen() * 1000L,
                webinarsList.get(pos).getTimelimit(), monthNames);
        vh.date.setText(date);

        // The label is always the removal text, whatever the webinar's favorite flag is.
        vh.btnAddToFavorites.setText(R.string.remove_from_favorites);

        vh.tutorName.setText(tutorLabel + "\n" + webinarsList.get(pos).getTeacher());
        String loadPhotoUrl = webinarsList.get(pos).getFoto();
        // For an empty URL, any pending load for this reused ImageView is cancelled first, so an
        // earlier card's photo cannot arrive later and replace the placeholder.
        if (!loadPhotoUrl.isEmpty()) {
            picasso.load(loadPhotoUrl)
                    .placeholder(R.drawable.ic_account_circle_black_24dp)
                    .into(vh.tutor_photo);
        } else {
            picasso.cancelRequest(vh.tutor_photo);
            vh.tutor_photo.setImageResource(R.drawable.ic_account_circle_black_24dp);
        }


        // Watching is possible for live webinars and for archived ones; every other webinar gets a
        // disabled grey icon.
        if (webinarsList.get(pos).getLive() == 1 || webinarsList.get(pos).getIsarchive() == 1) {
            vh.btnWatch.setEnabled(true);
            vh.btnWatch.setImageResource(R.drawable.ic_play_circle_outline_blue_36dp);
        } else {
            vh.btnWatch.setEnabled(false);
            vh.btnWatch.setImageResource(R.drawable.ic_play_circle_outline_grey_36dp);
        }

        // While the model's processing flag is set, each rebind keeps the button disabled and the
        // spinner visible, even after the card has been recycled.
        if (webinarsList.get(pos).isProcessingFavorites()) {
            vh.btnAddToFavorites.setEnabled(false);
            vh.progressBar.setVisibility(View.VISIBLE);
        } else {
            vh.btnAddToFavorites.setEnabled(true);
            vh.progressBar.setVisibility(View.GONE);
        }


        // The expanded state lives in the model, so the details panel is restored correctly when
        // the view is reused.
        if (webinarsList.get(pos).isExpanded())
            vh.infoContainer.setVisibility(View.VISIBLE);
        else
            vh.infoContainer.setVisibility(View.GONE);

        vh.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webinarsList.get(pos).isExpanded()) {
                    webinarsList.get(pos).setExpanded(false);
                    vh.infoContainer.setVisibility(View.GONE);
                } else {
                    webinarsList.get(pos).setExpanded(true);
                    vh.infoContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        vh.btnAddToFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is updated right away and the flag is also set on the model, so a
                // rebind before the callback finishes keeps the pending state.
                vh.btnAddToFavorites.setEnabled(false);
                vh.progressBar.setVisibility(View.VISIBLE);
                webinarsList.get(pos).setProcessingFavorites(true);
                // Asks for true when inFavorites is not 1 and for false when it is 1, so a webinar
                // already in favorites is asked to be removed.
                iToggleFavorites.onToggle(webinarsList.get(pos).getId(),
                        webinarsList.get(pos).getInFavorites() != 1);
            }
        });

        vh.btnAddToCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The end time converts minutes to seconds before converting to milliseconds:
                    // timeopen 1000 with timelimit 90 gives an end of (1000 + 5400) * 1000 ms.
                    Intent intent = new Intent(Intent.ACTION_INSERT)
                            .setData(CalendarContract.Events.CONTENT_URI)
                            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                                    webinarsList.get(pos).getTimeopen() * 1000L)
                            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
                                    (webinarsList.get(pos).getTimeopen() + webinarsList.get(pos).getTimelimit() * 60) * 1000L)
                            .putExtra(CalendarContract.Events.TITLE, context.getString(R.string.webinar))
                            .putExtra(CalendarContract.Events.DESCRIPTION, webinarsList.get(pos).getName());
                    context.startActivity(intent);
                } catch (Exception e) {
                    try {
                        // If the insert intent fails for any reason, the older edit intent with
                        // the event item MIME type is tried with the same times, title and
                        // description.
                        Intent intent = new Intent(Intent.ACTION_EDIT);
                        intent.setType("vnd.android.cursor.item/event");
                        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                                webinarsList.get(pos).getTimeopen() * 1000L);
                        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
                                (webinarsList.get(pos).getTimeopen() + webinarsList.get(pos).getTimelimit() * 60) * 1000L);
                        intent.putExtra(CalendarContract.Events.TITLE, context.getString(R.string.webinar));
                        intent.putExtra(CalendarContract.Events.DESCRIPTION, webinarsList.get(pos).getName());
                        context.startActivity(intent);

                    } catch (Exception e2) {
                        e2.printStackTrace();
                        // A toast is shown only when both calendar intents have failed.
                        Toast.makeText(context, R.string.cant_find_calendar, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        vh.btnWatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Live takes priority: a webinar flagged both live and archived opens its URL in a
                // browser rather than the recording dialog.
                if (webinarsList.get(pos).getLive() == 1) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                webinarsList.get(pos).getUrl()));
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(context, R.string.web_browser_needed_for_work, Toast.LENGTH_LONG).show();
                    }
                } else if (webinarsList.get(pos).getIsarchive() == 1) {
                    if (webinarsList.get(pos).getDescriptionUrls().size() != 0) {
                        WebinarDialog webinarDialog = new WebinarDialog();
                        // This cast requires the adapter's context to be an AppCompatActivity,
                        // because the dialog needs its support fragment manager.
                        webinarDialog.show(((AppCompatActivity) context).getSupportFragmentManager(),
                                webinarsList.get(pos).getDescriptionUrls(), context.getString(R.string.part));
                    } else {
                        Toast.makeText(context, R.string.webinar_record_not_enabled_yet, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // A replaced or removed adapter releases its Picasso's threads and cache
        picasso.shutdown();
    }

    @Override
    public int getItemCount() {
        return webinarsList.size();
    }

    /**
     * Sorts the backing list in place and redraws every card; positions held by earlier click
     * listeners refer to the new order once the rebind runs.
     */
    public void sortAndNotify() {
        sortWebinarsByDate();
        notifyDataSetChanged();
    }


    private void sortWebinarsByDate() {
        Collections.sort(webinarsList, new WebinarDateComparator());
    }


    // Newest webinars first, nulls last
    private class WebinarDateComparator implements Comparator<Webinar> {

        @Override
        public int compare(Webinar lhs, Webinar rhs) {
            if (lhs == null)
                return 1;
            if (rhs == null)
                return -1;
            // For example, lhs timeopen 100 and rhs 200 gives 100, which is positive, so the later
            // webinar (200) comes first.
            return rhs.getTimeopen() - lhs.getTimeopen();
        }
    }

    /**
     * Looks up every child view once per inflated card; onBindViewHolder then only updates
     * contents and listeners.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        RelativeLayout infoContainer;

        TextView title, date, tutorName;
        ImageView btnWatch, tutor_photo;
        Button btnAddToFavorites, btnAddToCalendar;

        ProgressBar progressBar;

        public ViewHolder(View v) {
            super(v);
            cardView = (CardView) v.findViewById(R.id.card_view);
            infoContainer = (RelativeLayout) v.findViewById(R.id.info_container);
            title = (TextView) v.findViewById(R.id.title);
            date = (TextView) v.findViewById(R.id.date);
            tutorName = (TextView) v.findViewById(R.id.tutor_name);
            btnWatch = (ImageView) v.findViewById(R.id.btn_watch);
            tutor_photo = (ImageView) v.findViewById(R.id.tutor_photo);
            btnAddToFavorites = (Button) v.findViewById(R.id.btn_add_to_favorites);
            btnAddToCalendar = (Button) v.findViewById(R.id.btn_add_to_calendar);
            progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
            // Tints the spinner's indeterminate drawable with a fixed colour using MULTIPLY mode;
            // this is done once per holder.
            progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#3d7abf"),
                    PorterDuff.Mode.MULTIPLY);
        }
    }
}
