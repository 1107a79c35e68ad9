/*
 * Shows a list of webinar cards followed by one extra footer row that offers a "load more" button.
 * Each card is bound from its Webinar object, and the expanded state and the pending-favorites
 * state are stored on those objects so that recycled views can restore them. Favorite toggling and
 * loading more are handed to the two listener interfaces. The caller then updates the model or
 * calls setLoadingMore/setFooterVisible and must trigger a rebind itself. Tutor photos load
 * through a private Picasso whose OkHttp client adds the account token cookie only for the API
 * host, and that Picasso is shut down when the adapter is detached.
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
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.model.pojo.webinars.Webinar;
import ru.edu.velmetia.mtimobile.other.WebinarDialog;
import ru.edu.velmetia.mtimobile.rest.ApiFactory;

public class SWebinarsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and used by onCreateViewHolder to choose a layout
     * and a holder class.
     */
    private final int TYPE_CARD = 0;
    private final int TYPE_FOOTER = 1;

    /**
     * Kept by reference, not copied, so the caller's later changes to the list show up after the
     * adapter is notified.
     */
    private List<Webinar> webinarsList;
    private Context context;
    /**
     * Read only when the footer is bound; the setters below do not notify, so a change is visible
     * only after the footer row is rebound.
     */
    private boolean loadingMore;
    private boolean footerVisible;
    /**
     * Indexed by Calendar.MONTH in getMonthName, which runs 0 to 11, so the resource array needs
     * at least twelve entries.
     */
    private String[] monthNames;
    private ILoadMoreListener iLoadMoreListener;
    private IToggleFavorites iToggleFavorites;
    private Picasso picasso;
    private String tutorLabel;

    public interface ILoadMoreListener {
        void onLoadMoreClick();
    }

    public interface IToggleFavorites {
        void onToggle(int id, boolean addToFavorites);
    }

    /**
     * A null list becomes an empty one, so getItemCount returns 1 and only the footer row is
     * shown.
     */
    public SWebinarsRecyclerViewAdapter(Context context, List<Webinar> webinarsList, ILoadMoreListener iLoadMoreListener, IToggleFavorites iToggleFavorites) {
        if (webinarsList != null) {
            this.webinarsList = webinarsList;
        } else {
            this.webinarsList = new ArrayList<>();
            footerVisible = false;
        }
        this.context = context;
        monthNames = context.getResources().getStringArray(R.array.month_names);
        this.iLoadMoreListener = iLoadMoreListener;
        this.iToggleFavorites = iToggleFavorites;
        tutorLabel = context.getString(R.string.tutor);

        // The token is read once, here, so a token stored later is not seen by this adapter's
        // Picasso.
        final String token = context.getApplicationContext().getSharedPreferences("mtimobile_prefs", Context.MODE_PRIVATE).getString("account_token", "YOUR_ACCOUNT_TOKEN");

        // изображения с сервера приложения загружаются с токеном авторизации в cookie
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // Requests to any host other than the API base URL pass through unchanged,
                        // so the token cookie is sent only to the application server; the hosts
                        // are compared ignoring case.
                        if (!chain.request().url().host().equalsIgnoreCase(HttpUrl.parse(ApiFactory.getBaseUrl()).host()))
                            return chain.proceed(chain.request());
                        Request newRequest = chain.request().newBuilder()
                                .addHeader("Cookie", "wstoken=" + token)
                                .build();
                        return chain.proceed(newRequest);
                    }
                })
                .build();
        // A dedicated Picasso instance is built so that the cookie interceptor applies to it; it
        // is released in onDetachedFromRecyclerView.
        picasso = new Picasso.Builder(context)
                .downloader(new OkHttp3Downloader(client))
                .build();
    }

    @Override
    public int getItemViewType(int position) {
        // Position equal to the list size is the extra slot added by getItemCount, e.g. 3 webinars
        // give cards at 0 to 2 and the footer at 3.
        if (position == webinarsList.size()) {
            //последний элемент списка
            return TYPE_FOOTER;
        } else {
            //любой другой
            return TYPE_CARD;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_CARD) {
            View cardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_webinar_card, parent, false);
            holder = new ViewHolder(cardView);
        } else {
            View footer = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_load_more, parent, false);
            holder = new FooterViewHolder(footer);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int pos) {
        if (getItemViewType(pos) == TYPE_CARD) {
            final ViewHolder vh = (ViewHolder)holder;
            vh.title.setText(webinarsList.get(pos).getName());
            // getTimeopen is in seconds and is multiplied by 1000L to get milliseconds;
            // getTimelimit is passed as a length in minutes.
            vh.date.setText(getFormattedDate(webinarsList.get(pos).getTimeopen() * 1000L, webinarsList.get(pos).getTimelimit(), monthNames));
            vh.tutorName.setText(tutorLabel + "\n" + webinarsList.get(pos).getTeacher());
            String foto = webinarsList.get(pos).getFoto();
            // getFoto must not return null here, because isEmpty is called on it directly.
            if(!foto.isEmpty()) {
                picasso.load(foto).placeholder(R.drawable.ic_account_circle_black_24dp).into(vh.tutor_photo);
            } else {
                // Cancelling the pending load keeps a recycled view from later receiving the photo
                // of the webinar it showed before.
                picasso.cancelRequest(vh.tutor_photo);
                vh.tutor_photo.setImageResource(R.drawable.ic_account_circle_black_24dp);
            }

            // The watch button is active when the webinar is live or archived; otherwise it is
            // disabled and shown grey.
            if (webinarsList.get(pos).getLive() == 1 || webinarsList.get(pos).getIsarchive() == 1) {
                vh.btnWatch.setEnabled(true);
                vh.btnWatch.setImageResource(R.drawable.ic_play_circle_outline_blue_36dp);
            } else {
                vh.btnWatch.setEnabled(false);
                vh.btnWatch.setImageResource(R.drawable.ic_play_circle_outline_grey_36dp);
            }

            if (webinarsList.get(pos).isExpanded()) {
                vh.infoContainer.setVisibility(View.VISIBLE);
            } else {
                vh.infoContainer.setVisibility(View.GONE);
            }
            // Restores the pending state on rebind, so the button stays disabled until the caller
            // clears processingFavorites and rebinds.
            if (webinarsList.get(pos).isProcessingFavorites()) {
                vh.btnAddToFavorites.setEnabled(false);
                vh.progressBar.setVisibility(View.VISIBLE);
            } else {
                vh.btnAddToFavorites.setEnabled(true);
                vh.progressBar.setVisibility(View.GONE);
            }
            // 0 means not in favorites; any other value shows the remove label.
            if (webinarsList.get(pos).getInFavorites() == 0) {
                vh.btnAddToFavorites.setText(R.string.add_to_favorites);
            } else {
                vh.btnAddToFavorites.setText(R.string.remove_from_favorites);
            }

            // The listener captures pos at bind time and updates both the model and the view
            // directly, without notifying the adapter.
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
                    //прячу кнопку, показываю ProgressBar
                    vh.btnAddToFavorites.setEnabled(false);
                    vh.progressBar.setVisibility(View.VISIBLE);
                    // The flag is set before the callback so that a rebind during the request
                    // keeps the spinner. addToFavorites is true whenever getInFavorites is not 1.
                    webinarsList.get(pos).setProcessingFavorites(true);
                    iToggleFavorites.onToggle(webinarsList.get(pos).getId(), webinarsList.get(pos).getInFavorites() != 1);
                }
            });
            vh.btnAddToCalendar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // End time is timeopen plus timelimit minutes, converted to milliseconds,
                        // e.g. timeopen 1000 and timelimit 90 give (1000 + 5400) * 1000 =
                        // 6,400,000 ms.
                        Intent intent = new Intent(Intent.ACTION_INSERT)
                                .setData(CalendarContract.Events.CONTENT_URI)
                                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, webinarsList.get(pos).getTimeopen() * 1000L)
                                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, (webinarsList.get(pos).getTimeopen() + webinarsList.get(pos).getTimelimit() * 60) * 1000L)
                                .putExtra(CalendarContract.Events.TITLE, context.getString(R.string.webinar))
                                .putExtra(CalendarContract.Events.DESCRIPTION, webinarsList.get(pos).getName());
                        context.startActivity(intent);
                    } catch (Exception e1) {
                        // If the insert intent fails to start, an ACTION_EDIT with the calendar
                        // event MIME type is tried. If that fails too, the user sees a toast.
                        try {
                            Intent intent = new Intent(Intent.ACTION_EDIT);
                            intent.setType("vnd.android.cursor.item/event");
                            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, webinarsList.get(pos).getTimeopen() * 1000L);
                            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, (webinarsList.get(pos).getTimeopen() + webinarsList.get(pos).getTimelimit() * 60) * 1000L);
                            intent.putExtra(CalendarContract.Events.TITLE, context.getString(R.string.webinar));
                            intent.putExtra(CalendarContract.Events.DESCRIPTION, webinarsList.get(pos).getName());
                            context.startActivity(intent);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            Toast.makeText(context, R.string.cant_find_calendar, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            vh.btnWatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Live takes precedence: a webinar flagged both live and archived opens its
                    // URL in a browser.
                    if (webinarsList.get(pos).getLive() == 1) {
                        //открываю ссылку на вебинар
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(webinarsList.get(pos).getUrl()));
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            Toast.makeText(context, R.string.web_browser_needed_for_work, Toast.LENGTH_LONG).show();
                        }
                    } else if (webinarsList.get(pos).getIsarchive() == 1) {
                        //открываю диалог и отображаю список
                        if (webinarsList.get(pos).getDescriptionUrls().size() != 0) {
                            WebinarDialog dialog = new WebinarDialog();
                            // The cast requires the adapter to be built with an AppCompatActivity
                            // as its context.
                            dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), webinarsList.get(pos).getDescriptionUrls(), context.getString(R.string.part));
                        } else {
                            Toast.makeText(context, R.string.webinar_record_not_enabled_yet, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        } else {
            //footer
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            // The footer row always exists in the count and is only hidden by setting its
            // container to GONE.
            if (footerVisible) {
                footerHolder.container.setVisibility(View.VISIBLE);
            } else {
                footerHolder.container.setVisibility(View.GONE);
            }
            // While loading, the button is swapped for the progress bar, so repeat clicks are not
            // possible until loadingMore is cleared and the footer rebinds.
            if (loadingMore) {
                footerHolder.btn.setVisibility(View.GONE);
                footerHolder.progressBar.setVisibility(View.VISIBLE);
            } else {
                footerHolder.btn.setVisibility(View.VISIBLE);
                footerHolder.progressBar.setVisibility(View.GONE);
            }
            footerHolder.btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    iLoadMoreListener.onLoadMoreClick();
                }
            });
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Замененный или снятый адаптер освобождает потоки и кэш своего Picasso
        picasso.shutdown();
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer.
        return webinarsList.size() + 1;
    }

    /**
     * No notify call here; the caller must refresh the footer row for the new state to appear.
     */
    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    public void setFooterVisible(boolean footerVisible) {
        this.footerVisible = footerVisible;
    }

    /**
     * Caches the card's child views once per inflated card so that binding does not repeat
     * findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        RelativeLayout infoContainer;
        TextView title;
        TextView date;
        TextView tutorName;
        ImageView btnWatch;
        ImageView tutor_photo;
        Button btnAddToFavorites;
        Button btnAddToCalendar;
        ProgressBar progressBar;

        public ViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            infoContainer = (RelativeLayout) itemView.findViewById(R.id.info_container);
            title = (TextView) itemView.findViewById(R.id.title);
            date = (TextView) itemView.findViewById(R.id.date);
            tutorName = (TextView) itemView.findViewById(R.id.tutor_name);
            btnWatch = (ImageView) itemView.findViewById(R.id.btn_watch);
            tutor_photo = (ImageView) itemView.findViewById(R.id.tutor_photo);
            btnAddToFavorites = (Button) itemView.findViewById(R.id.btn_add_to_favorites);
            btnAddToCalendar = (Button) itemView.findViewById(R.id.btn_add_to_calendar);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            // The tint is applied once, when the holder is created, and is kept through recycling.
            progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#3d7abf"), android.graphics.PorterDuff.Mode.MULTIPLY);
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {

        Button btn;
        ProgressBar progressBar;
        LinearLayout container;

        public FooterViewHolder(View itemView) {
            super(itemView);
            btn = (Button) itemView.findViewById(R.id.btn);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
            container = (LinearLayout) itemView.findViewById(R.id.container);
            progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#3d7abf"), android.graphics.PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Formats the start time, then moves the same calendar forward by length minutes for the end
     * time. For example, a start at 10:00 with length 90 gives "10:00 - 11:30" followed by the
     * date line. The day and year come from the end time, and the month name is taken from the
     * start time.
     */
    public static String getFormattedDate(long startTimestampMillis, int length, String[] monthNames) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeZone(TimeZone.getDefault());
        calendar.setTimeInMillis(startTimestampMillis);
        String startTime = DateFormat.format("HH:mm", calendar).toString();

        calendar.setTimeInMillis(startTimestampMillis + length * 60L * 1000L);
        return startTime + DateFormat.format(" - HH:mm\ndd " + getMonthName(startTimestampMillis, monthNames) + " yyyy г.", calendar).toString();
    }

    /**
     * Seconds since the epoch, truncated to an int.
     */
    private int getCurrentTimestamp() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Calendar.getInstance uses the default time zone, so the month index matches the one
     * getFormattedDate uses.
     */
    private static String getMonthName(long millis, String[] monthNames) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(millis);
        return monthNames[calendar.get(Calendar.MONTH)];
    }
}
