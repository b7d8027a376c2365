/*
 * Shows a rating dialog that counts sessions and stays hidden until the count reaches the
 * configured threshold. It remembers a "never" choice in its own preferences file. Each show call
 * increments the stored SessionCount and then decides whether to display. The dialog holds two
 * layouts: a star rating screen, then a feedback screen used when the rating is below the
 * threshold. Rating at or above the threshold opens the store address instead. Builder collects
 * texts, colors, thresholds and listeners before build creates the dialog.
 */
package app.media.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.solnovan.android.R;

/**
 * Asks for a rating once the app has been opened sessionCount times; low ratings ask for feedback instead.
 */
public class RatingDialog {
    /**
     * Receives the raw star value and whether it reached the builder's threshold, before the store
     * is opened or feedback is requested.
     */
    public interface RatingListener {
        void onRating(float rating, boolean thresholdCleared);
    }

    /**
     * Receives non-empty trimmed feedback text only; cancelling the feedback screen never calls
     * it.
     */
    public interface FeedbackListener {
        void onFeedback(String feedback);
    }

    private final Builder builder;
    /**
     * A separate "RatingDialog" preferences file keeps SessionCount and Never apart from the app's
     * "DB" preferences.
     */
    private final SharedPreferences prefs;

    private RatingDialog(Builder builder) {
        this.builder = builder;
        prefs = builder.context.getSharedPreferences("RatingDialog", Context.MODE_PRIVATE);
    }

    public void show() {
        // The count is saved before the checks, so sessions are counted even after the user chose
        // never and while below the threshold.
        int count = prefs.getInt("SessionCount", 0) + 1;
        prefs.edit().putInt("SessionCount", count).apply();
        // With sessionCount 3, the first two calls only count and the third shows the dialog; any
        // stored Never stops it for good.
        if (prefs.getBoolean("Never", false) || count < builder.sessionCount) return;

        View view = LayoutInflater.from(builder.context).inflate(R.layout.dialog_rating, null);
        AlertDialog dialog = new AlertDialog.Builder(builder.context).setView(view).create();
        View ratingLayout = view.findViewById(R.id.ratingLayout);
        View feedbackLayout = view.findViewById(R.id.feedbackLayout);
        RatingBar ratingBar = view.findViewById(R.id.ratingBar);
        EditText feedbackText = view.findViewById(R.id.feedbackText);
        setText(view, R.id.ratingTitle, builder.title, builder.textColor);
        setText(view, R.id.feedbackTitle, builder.feedbackTitle, builder.textColor);
        setText(view, R.id.ratingMaybeLater, builder.maybeLaterText, builder.buttonTextColor);
        setText(view, R.id.ratingNever, builder.neverText, builder.buttonTextColor);
        setText(view, R.id.feedbackSubmit, builder.submitText, builder.buttonTextColor);
        setText(view, R.id.feedbackCancel, builder.cancelText, builder.buttonTextColor);
        feedbackText.setHint(builder.feedbackHint);
        // A color of 0 means unset, so the layout's own color stays.
        if (builder.hintColor != 0) feedbackText.setHintTextColor(ContextCompat.getColor(builder.context, builder.hintColor));
        if (builder.ratingBarColor != 0) ratingBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(builder.context, builder.ratingBarColor)));

        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            // Ignores changes made in code, so only a user's touch counts as a rating.
            if (!fromUser) return;
            // With the default threshold of 4, a rating of 3.5 leads to feedback and a rating of 4
            // opens the store.
            boolean cleared = rating >= builder.threshold;
            // Any user rating, high or low, stops the dialog from appearing again.
            prefs.edit().putBoolean("Never", true).apply();
            if (builder.ratingListener != null) builder.ratingListener.onRating(rating, cleared);
            if (cleared) {
                try {
                    builder.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(builder.storeUrl)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            } else {
                // A low rating switches the same dialog to the feedback screen instead of closing
                // it.
                ratingLayout.setVisibility(View.GONE);
                feedbackLayout.setVisibility(View.VISIBLE);
            }
        });
        view.findViewById(R.id.ratingMaybeLater).setOnClickListener(v -> {
            // Resetting the count makes the dialog wait another full sessionCount sessions before
            // showing again.
            prefs.edit().putInt("SessionCount", 0).apply();
            dialog.dismiss();
        });
        view.findViewById(R.id.ratingNever).setOnClickListener(v -> {
            prefs.edit().putBoolean("Never", true).apply();
            dialog.dismiss();
        });
        view.findViewById(R.id.feedbackSubmit).setOnClickListener(v -> {
            String feedback = feedbackText.getText().toString().trim();
            // Blank or whitespace-only feedback is ignored and the dialog stays open.
            if (feedback.isEmpty()) return;
            if (builder.feedbackListener != null) builder.feedbackListener.onFeedback(feedback);
            dialog.dismiss();
        });
        view.findViewById(R.id.feedbackCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void setText(View view, int id, String text, int colorRes) {
        TextView textView = view.findViewById(id);
        textView.setText(text);
        // The color values are resource ids resolved through ContextCompat, not raw color ints; 0
        // skips the change.
        if (colorRes != 0) textView.setTextColor(ContextCompat.getColor(builder.context, colorRes));
    }

    public static class Builder {
        private final Context context;
        /**
         * Defaults: show on the first session and count a rating of 4 or more as cleared; texts
         * and colors stay null or 0 unless set.
         */
        private int sessionCount = 1;
        private float threshold = 4;
        private String title, maybeLaterText, neverText, feedbackTitle, feedbackHint, submitText, cancelText, storeUrl;
        private int textColor, buttonTextColor, hintColor, ratingBarColor;
        private RatingListener ratingListener;
        private FeedbackListener feedbackListener;

        public Builder(Context context) { this.context = context; }
        public Builder setSessionCount(int sessionCount) { this.sessionCount = sessionCount; return this; }
        public Builder setThreshold(float threshold) { this.threshold = threshold; return this; }
        public Builder setTitle(String title) { this.title = title; return this; }
        public Builder setTextColor(int textColor) { this.textColor = textColor; return this; }
        public Builder setMaybeLaterText(String maybeLaterText) { this.maybeLaterText = maybeLaterText; return this; }
        public Builder setNeverText(String neverText) { this.neverText = neverText; return this; }
        public Builder setButtonTextColor(int buttonTextColor) { this.buttonTextColor = buttonTextColor; return this; }
        public Builder setHintColor(int hintColor) { this.hintColor = hintColor; return this; }
        public Builder setFeedbackTitle(String feedbackTitle) { this.feedbackTitle = feedbackTitle; return this; }
        public Builder setFeedbackHint(String feedbackHint) { this.feedbackHint = feedbackHint; return this; }
        public Builder setSubmitText(String submitText) { this.submitText = submitText; return this; }
        public Builder setCancelText(String cancelText) { this.cancelText = cancelText; return this; }
        public Builder setRatingBarColor(int ratingBarColor) { this.ratingBarColor = ratingBarColor; return this; }
        public Builder setStoreUrl(String storeUrl) { this.storeUrl = storeUrl; return this; }
        public Builder setRatingListener(RatingListener ratingListener) { this.ratingListener = ratingListener; return this; }
        public Builder setFeedbackListener(FeedbackListener feedbackListener) { this.feedbackListener = feedbackListener; return this; }
        public RatingDialog build() { return new RatingDialog(this); }
    }
}
