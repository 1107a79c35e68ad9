/*
 * Composer for a new forum topic or for a reply, chosen by parentPostId: 0 means a new topic with
 * a subject field, and any other value means a reply with the subject hidden. It is started for a
 * result. The send menu item validates the form and passes the text to ForumSendMessagePresenter,
 * which reports back through showLoading, showError and finishActivity. On success it returns
 * RESULT_OK to the caller and closes, after parsing the JSON reply with Gson.
 */
package ru.edu.velmetia.mtimobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;

import ru.edu.velmetia.mtimobile.model.pojo.forumsendpost.NewPostResponse;
import ru.edu.velmetia.mtimobile.mvp.MvpActivity;
import ru.edu.velmetia.mtimobile.mvp.presenter.ForumSendMessagePresenter;
import ru.edu.velmetia.mtimobile.mvp.view.ForumSendMessageView;
import ru.edu.velmetia.mtimobile.other.Functions;
import ru.edu.velmetia.mtimobile.other.MtiVars;
import ru.edu.velmetia.mtimobile.rest.RequestExecutor;
import ru.edu.velmetia.mtimobile.utils.ErrorsVisualizer;
import ru.edu.velmetia.mtimobile.utils.FirebaseAnalyticsUtils;

public class ForumSendMessageActivity extends MvpActivity<ForumSendMessageView, ForumSendMessagePresenter> implements ForumSendMessageView {

    private static final String ARG_FORUM_ID = "forum_id";
    private static final String ARG_PARENT_POST_ID = "parent_post_id";

    private EditText subjectEditText;
    private EditText messageEditText;

    /**
     * Kept so showLoading can swap its action view. It is null until the menu is first created,
     * and while null showLoading does nothing.
     */
    private MenuItem menuSend;

    private int forumId;
    /**
     * 0 when no parent post was passed, which selects new-topic mode.
     */
    private int parentPostId;

    /**
     * The context must be an AppCompatActivity, because startActivityForResult is called on it
     * through a cast. The request code SAFR_FORUM_SEND_MESSAGE lets the caller pick out the
     * result.
     */
    public static void start(Context context, int forumId) {
        Intent intent = new Intent(context, ForumSendMessageActivity.class);
        intent.putExtra(ARG_FORUM_ID, forumId);
        ((AppCompatActivity) context).startActivityForResult(intent, MtiVars.SAFR_FORUM_SEND_MESSAGE);
    }

    /**
     * Reply variant: a non-zero parentPostId hides the subject field and titles the screen as a
     * new message.
     */
    public static void start(Context context, int forumId, int parentPostId) {
        Intent intent = new Intent(context, ForumSendMessageActivity.class);
        intent.putExtra(ARG_FORUM_ID, forumId);
        intent.putExtra(ARG_PARENT_POST_ID, parentPostId);
        ((AppCompatActivity) context).startActivityForResult(intent, MtiVars.SAFR_FORUM_SEND_MESSAGE);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_new_topic);

        Intent intent = getIntent();
        if (intent != null) {
            forumId = intent.getIntExtra(ARG_FORUM_ID, 0);
            parentPostId = intent.getIntExtra(ARG_PARENT_POST_ID, 0);

            Functions.sendAnalytics(this, "forum_id: " + forumId + " | parent_post_id: " + parentPostId, "");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(parentPostId == 0 ? getString(R.string.new_topic) : getString(R.string.new_message));

        subjectEditText = (EditText) findViewById(R.id.subject_edit_text);
        messageEditText = (EditText) findViewById(R.id.message_edit_text);

        // The subject applies only to new topics; validateForm requires it only in that case too.
        if (parentPostId == 0) {
            subjectEditText.setVisibility(View.VISIBLE);
        } else {
            subjectEditText.setVisibility(View.GONE);
        }

        FirebaseAnalyticsUtils.logEventContentDetails(this, "post_send_id: " + Integer.toString(parentPostId), parentPostId == 0 ? getString(R.string.new_topic) : getString(R.string.new_message));
    }

    @Override
    protected ForumSendMessagePresenter createPresenter() {
        return new ForumSendMessagePresenter();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_forum_new_topic, menu);

        menuSend = menu.findItem(R.id.action_forum_new_topic);
        // The menu is rebuilt by invalidateOptionsMenu while sending, so the spinner is re-applied
        // from the presenter's state. Only the spinner: showLoading(false) rebuilds the menu again.
        if (getPresenter().isSending()) showLoading(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_forum_new_topic) {
            String subject = subjectEditText.getText().toString();
            String message = messageEditText.getText().toString();
            if (validateForm()) {
                // Nothing is sent when validation fails, because validateForm has already shown a
                // toast and moved focus.
                getPresenter().sendApiRequest(forumId, parentPostId, subject, message);
            }
        }
        return false;
    }

    @Override
    public void showError(RequestExecutor.Status status) {
        ErrorsVisualizer.showErrorToast(this, status);
    }

    @Override
    public void showLoading(boolean isLoading) {
        if (menuSend != null) {
            if (isLoading) {
                menuSend.setActionView(R.layout.toolbar_action_view_new_topic);
            } else {
                menuSend.collapseActionView();
                menuSend.setActionView(null);
                invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void finishActivity(String jsonRequestResult) {
        NewPostResponse newPostResult;
        try {
            newPostResult = new Gson().fromJson(jsonRequestResult, NewPostResponse.class);
            setResult(RESULT_OK, new Intent());
            finish();

            //Перейти на запись, если все как надо.
            if (newPostResult.getResult().getPosts() != null) {
                if (newPostResult.getResult().getPosts().getPostsList().isEmpty()) {
                    DiscussionInfoActivity.start(this, newPostResult.getResult().getDiscussion().getId());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Blank means empty after trim, so whitespace-only text is rejected. The subject is checked
     * first for new topics, so when both fields are blank only the subject toast appears.
     */
    private boolean validateForm() {
        String subject = subjectEditText.getText().toString();
        String message = messageEditText.getText().toString();

        if (parentPostId == 0) {
            if (subject == null || subject.trim().isEmpty()) {
                Toast.makeText(this, R.string.forum_subject_required, Toast.LENGTH_LONG).show();
                subjectEditText.requestFocus();
                return false;
            }
        }

        if (message == null || message.trim().isEmpty()) {
            Toast.makeText(this, R.string.forum_message_required, Toast.LENGTH_LONG).show();
            messageEditText.requestFocus();
            return false;
        }

        return true;
    }

}
