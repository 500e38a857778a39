/*
 * Shows a merchant's reviews in a list. onCreate reads the "token" extra and an optional
 * "firmname" title, then sets up a spinner that cannot be cancelled. When the network is up, it
 * shows the spinner and starts a MerchantRatingsFetcher with this activity as its listener.
 * ratingsLoaded later hides the spinner, replaces the reviews list and refreshes ReviewAdapter,
 * which reads that same list. Without a network only a toast appears, so the spinner never shows
 * and the list stays empty.
 */
package com.lorverex.momocart.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.BaseActivity;
import app.cart.MerchantRatingsFetcher;
import app.model.Review;
import app.util.AppUtils;

import com.lorverex.momocart.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ViewReviewsActivity extends BaseActivity implements MerchantRatingsFetcher.RatingsListener {
    /**
     * Merchant token from the launching intent; it is the only argument handed to the fetcher.
     */
    public String token=null;
    public ProgressDialog progressDialog;
    public LinearLayout emptyView;

    public RecyclerView recyclerView;
    public ArrayList<Review> reviews = new ArrayList<>();
    /**
     * The adapter holds no data of its own and reads reviews from the enclosing activity, so the
     * list must be changed before notifyDataSetChanged is called.
     */
    public ReviewAdapter adapter = new ReviewAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_ratings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if ( extras != null ) {
            token = extras.getString("token",null);
            String firmName = extras.getString("firmname",null);
            if ( firmName != null )
                setTitle(firmName);
        }

        // finish() only schedules the activity to close; the rest of this method still runs.
        if ( token == null )
            finish();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.txt_please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        emptyView = (LinearLayout) findViewById(R.id.empty_view);
        recyclerView = (RecyclerView) findViewById(R.id.list);
        // Attached before any fetch starts, so a result arriving later always has an adapter to
        // notify.
        recyclerView.setAdapter(adapter);

        if ( AppUtils.isNetworkAvailable(this) ) {
            if (!progressDialog.isShowing())
                progressDialog.show();

            MerchantRatingsFetcher feedbackFetcher = new MerchantRatingsFetcher(this,this);
            feedbackFetcher.execute(token);
        }
        else
            Toast.makeText(this,getString(R.string.txt_network_err_1),Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A fetch still running when the screen goes must not leave its spinner's window behind.
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up in the action bar behaves like the back button; returning true marks the event
        // handled.
        onBackPressed();
        return true;
    }

    @Override
    public void ratingsLoaded(Review[] ratingsArray) {
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        // A null array counts as empty. Size 0 shows the empty view; for example, 3 reviews hide
        // it and fill three rows.
        int size = ratingsArray != null ? ratingsArray.length : 0;
        emptyView.setVisibility(size == 0 ? View.VISIBLE : View.GONE);

        // Clearing first makes each callback replace the list rather than append to it, so a
        // repeated delivery does not duplicate rows.
        reviews.clear();
        if ( size > 0 ) {
            for (Review feedback : ratingsArray) {
                reviews.add(feedback);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Lists the reviews, one review_item row per entry.
     */
    public class ReviewAdapter extends RecyclerView.Adapter {

        public ReviewAdapter() {

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.review_item, parent, false);
            return new ReviewViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ReviewViewHolder viewHolder = (ReviewViewHolder) holder;

            // Guards against a position past the end of reviews; such a row keeps whatever its
            // views showed before.
            if ( position < reviews.size() ) {
                Review feedback = reviews.get(position);
                String name = feedback.name;
                int rating = feedback.rating;
                String reviewText = feedback.text;
                long timeStamp = feedback.timestamp;

                viewHolder.usernameView.setText(name);
                // The int rating is passed to the RatingBar as a star count.
                viewHolder.ratingBar.setRating(rating);
                viewHolder.reviewView.setText(reviewText);

                Calendar calendar = AppUtils.toCalendar(timeStamp);
                // The timestamp goes through AppUtils.toCalendar and is printed as day, English
                // month abbreviation and four-digit year, whatever the device locale.
                String date = new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(calendar.getTime());
                viewHolder.dateView.setText(date);
            }
        }

        @Override
        public int getItemCount() {
            return reviews.size();
        }

        public class ReviewViewHolder extends RecyclerView.ViewHolder {
            public final TextView usernameView;
            public final TextView reviewView;
            public final TextView dateView;
            public final RatingBar ratingBar;

            public ReviewViewHolder(View view) {
                super(view);
                // All four ids must exist in review_item, since onCreateViewHolder inflates that
                // layout for every row.
                usernameView = (TextView) view.findViewById(R.id.username);
                reviewView = (TextView) view.findViewById(R.id.review);
                dateView = (TextView) view.findViewById(R.id.date);
                ratingBar = (RatingBar) view.findViewById(R.id.rating);
            }
        }
    }

}
