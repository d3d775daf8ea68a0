/*
 * A RecyclerView adapter with 36000 items whose position is the number of seconds shown. A label
 * reads "Ns" below one minute and "Mm Ss" otherwise; minutes never roll over into hours.
 */
package com.pribelio.app.ui.common.widget.timeduration;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.f2bmp4.videoeditor.R;

import java.util.Locale;

public class TimeDurationAdapter extends RecyclerView.Adapter<TimeDurationAdapter.TimeDurationViewHolder> {

    /**
     * Covers 0 to 35999 seconds; the last item reads "599m 59s".
     */
    private static final int ITEM_COUNT = 36000;

    /**
     * Package-private, so only code in this package, such as the picker, creates it.
     */
    TimeDurationAdapter() {

    }

    public static class TimeDurationViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.time_duration_item_layout)
        View itemLayout;

        @BindView(R.id.time_duration_item_text_view)
        TextView itemTextView;

        TimeDurationViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * For example, 59 gives "59s", and 125 gives minute 2 with 125 - 120 = 5 seconds, "2m 5s".
         * Locale.US keeps the digits ASCII.
         */
        public void bindDuration(int timeDuration) {
            if (timeDuration < 60) {
                itemTextView.setText(String.format(Locale.US, "%ds", timeDuration));
            } else {
                int minute = timeDuration / 60;
                itemTextView.setText(String.format(Locale.US, "%dm %ds", minute, timeDuration - minute * 60));
            }
        }
    }

    @Override
    public void onBindViewHolder(TimeDurationViewHolder holder, int position) {
        holder.bindDuration(position);
    }

    private TimeDurationViewHolder createViewHolder(View itemView) {
        return new TimeDurationViewHolder(itemView);
    }

    @Override
    public TimeDurationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches item views itself; the parent is
        // passed only for its layout params.
        return createViewHolder(LayoutInflater.from(parent.getContext())
            .inflate(R.layout.adapter_time_duration_item, parent, false));
    }

    @Override
    public int getItemCount() {
        return ITEM_COUNT;
    }
}
