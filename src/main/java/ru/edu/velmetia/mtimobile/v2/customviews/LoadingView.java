/*
 * Compound view that inflates view_loading into itself. It switches between a progress state,
 * optionally with a message, and an error state with a message and a retry button.
 */
package ru.edu.velmetia.mtimobile.v2.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.edu.velmetia.mtimobile.R;

public class LoadingView extends LinearLayout {
    private Button button;
    private TextView textView;
    private ProgressBar progressBar;

    public LoadingView(Context context) {
        super(context);
        initView();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Runs from both constructors, so the three child views are bound before any show method uses
     * them. The layout must contain these ids.
     */
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_loading, this);
        textView = findViewById(R.id.error_message);
        button = findViewById(R.id.btn_repeat);
        progressBar = findViewById(R.id.progress_bar);
    }

    public void showLoading() {
        button.setVisibility(GONE);
        textView.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
        textView.setText("");
    }

    public void showLoading(String text) {
        button.setVisibility(GONE);
        textView.setVisibility(VISIBLE);
        progressBar.setVisibility(VISIBLE);
        textView.setText(text);
    }

    /**
     * Only this state shows the button, and it hides the progress bar. Its action comes from
     * setOnButtonClickListener.
     */
    public void showError(String text) {
        button.setVisibility(VISIBLE);
        textView.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
        textView.setText(text);
    }

    public void setOnButtonClickListener(View.OnClickListener listener) {
        // A null listener is ignored, so a listener already set stays in place and cannot be
        // cleared here.
        if (listener != null) {
            button.setOnClickListener(listener);
        }
    }

    public void setButtonText(String text) {
        button.setText(text);
    }
}
