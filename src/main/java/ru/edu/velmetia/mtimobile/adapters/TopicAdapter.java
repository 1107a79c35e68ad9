/*
 * Fills the forum topic list. Each row shows the title, the relative time of the last post, the
 * answer count, like and dislike counts, the starter's avatar and up to four commentator avatars.
 * The constructor sorts each discussion's commentators by descending weight, so the avatars shown
 * are the heaviest four. Rows are reused through a holder stored in the view tag, and avatars load
 * through the shared Picasso singleton with a rounded white transformation.
 */
package ru.edu.velmetia.mtimobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.model.pojo.forumdiscussions.Commentator;
import ru.edu.velmetia.mtimobile.model.pojo.forumdiscussions.Discussion;
import ru.edu.velmetia.mtimobile.other.PicassoRoundedWhiteTransformation;
import ru.edu.velmetia.mtimobile.utils.RelativeDateBuilder;

/**
 * Класс-адаптер для топиков форума
 */
public class TopicAdapter extends BaseAdapter {


    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * The initializer is replaced in the constructor, so the list is the caller's own object; a
     * null list would fail in sortCommentators.
     */
    private List<Discussion> itemsArray = new ArrayList<>();

    public TopicAdapter(Context context, List<Discussion> discussArray) {

        this.context = context;
        this.layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.itemsArray = discussArray;
        // Sorting happens once, here, and in place, so commentators added to a discussion later
        // are not reordered.
        sortCommentators();
    }

    @Override
    public int getCount() {

        return itemsArray.size();
    }

    @Override
    public Object getItem(int position) {
        return itemsArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The discussion id serves as the row id.
        return itemsArray.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DiscussionViewHolder holder;

        if (convertView == null) {
            // Inflating with a null parent means the root's layout parameters from the XML are not
            // applied.
            convertView = layoutInflater.inflate(R.layout.list_item_forum_topic, null);

            holder = new DiscussionViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.topic_title);
            holder.ratingUp = (TextView) convertView.findViewById(R.id.topic_rating_up);
            holder.ratingDown = (TextView) convertView.findViewById(R.id.topic_rating_down);
            holder.time = (TextView) convertView.findViewById(R.id.topic_time);
            holder.messagesCount = (TextView) convertView.findViewById(R.id.topic_messages_count);
            holder.imagesContainer = (RelativeLayout) convertView.findViewById(R.id.topic_photos_container);
            holder.photoStarter = (ImageView) convertView.findViewById(R.id.photo_starter);
            holder.photo2 = (ImageView) convertView.findViewById(R.id.photo_2);
            holder.photo3 = (ImageView) convertView.findViewById(R.id.photo_3);
            holder.photo4 = (ImageView) convertView.findViewById(R.id.photo_4);
            holder.photo5 = (ImageView) convertView.findViewById(R.id.photo_5);

            convertView.setTag(holder);
        } else{
            holder = (DiscussionViewHolder) convertView.getTag();
        }

        // photo2 to photo5 map to commentator indices 0 to 3 after sorting.
        List<ImageView> photosList = new ArrayList<>();
        photosList.add(holder.photo2);
        photosList.add(holder.photo3);
        photosList.add(holder.photo4);
        photosList.add(holder.photo5);

        Discussion discussion = itemsArray.get(position);

        holder.title.setText(discussion.getName());
        // getLastPostTime is turned into relative text by RelativeDateBuilder.
        holder.time.setText(RelativeDateBuilder.getTimeAgo(context, discussion.getLastPostTime(), false));

        if (discussion.getAnswersCount() > 0) {
            holder.messagesCount.setVisibility(View.VISIBLE);
            // Concatenating with an empty string converts the int to text; passing the int alone
            // would be treated as a resource id.
            holder.messagesCount.setText("" + discussion.getAnswersCount());
        } else {
            holder.messagesCount.setVisibility(View.GONE);
        }

        // Both null and zero hide the count, so a topic with no votes shows neither rating.
        if (discussion.getLikes() != null && discussion.getLikes() != 0){
            holder.ratingUp.setText("" + discussion.getLikes());
            holder.ratingUp.setVisibility(View.VISIBLE);
        }else{
            holder.ratingUp.setVisibility(View.GONE);
        }

        if (discussion.getDislikes() != null && discussion.getDislikes() != 0){
            holder.ratingDown.setText("" + discussion.getDislikes());
            holder.ratingDown.setVisibility(View.VISIBLE);
        }else{
            holder.ratingDown.setVisibility(View.GONE);
        }

        if (discussion.getCreatorPhoto() != null && !discussion.getCreatorPhoto().isEmpty()){

            Picasso.with(context)
                    .load(discussion.getCreatorPhoto())
                    .stableKey(discussion.getCreatorPhoto() + "whiteKey")
                    .transform(new PicassoRoundedWhiteTransformation())
                    .into(holder.photoStarter);
        } else {
            // Cancelling and clearing keeps a recycled row from showing the previous topic's
            // avatar.
            Picasso.with(context).cancelRequest(holder.photoStarter);
            holder.photoStarter.setImageDrawable(null);
        }

        if (discussion.getCommentators() != null){

            // Four slots are always visited; for example, 2 commentators show photo2 and photo3
            // and hide photo4 and photo5.
            for (int i = 0; i < 4; i++) {
                if (i < discussion.getCommentators().size()) {

                    photosList.get(i).setVisibility(View.VISIBLE);

                    if (discussion.getCommentators().get(i).getPhotoUrl() != null && !discussion.getCommentators().get(i).getPhotoUrl().isEmpty()) {
                        Picasso.with(context)
                                .load(discussion.getCommentators().get(i).getPhotoUrl())
                                .stableKey(discussion.getCommentators().get(i).getPhotoUrl() + "whiteKey")
                                .transform(new PicassoRoundedWhiteTransformation())
                                .into(photosList.get(i));
                    } else {
                        Picasso.with(context).cancelRequest(photosList.get(i));
                        photosList.get(i).setImageDrawable(null);
                    }
                } else {
                    photosList.get(i).setVisibility(View.GONE);
                }
            }
        } else {
            // Without commentators, all four slots are hidden, but the starter photo still follows
            // its own branch above.
            for (ImageView photo : photosList) {
                photo.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Holds one row's child views; it is stored as the row's tag so that recycled rows skip
     * findViewById.
     */
    static class DiscussionViewHolder {

        TextView title;
        TextView ratingUp;
        TextView ratingDown;
        TextView time;
        RelativeLayout imagesContainer;
        TextView messagesCount;
        ImageView photoStarter;
        ImageView photo2;
        ImageView photo3;
        ImageView photo4;
        ImageView photo5;
    }

    /**
     * Сортировка комментаторов по убыванию веса
     */
    private void sortCommentators() {

        for (Discussion discussion : itemsArray) {
            if (discussion.getCommentators() != null) {
                Collections.sort(discussion.getCommentators(), new DiscussionCommentatorsComparator());
            }
        }
    }

    /**
     *  Кастомный компоратор для списка комментаторов
     * @see Commentator
     */
    private class DiscussionCommentatorsComparator implements Comparator<Commentator> {
        @Override
        public int compare(Commentator o1, Commentator o2) {
            // A larger weight sorts first. For example, with o1 weighing 3 and o2 weighing 7, the
            // result is 4, so o2 comes before o1.
            return o2.getWeight() - o1.getWeight();
        }
    }
}
