/*
 * Backs a RecyclerView with a database cursor and turns a row into a VideoProject through the
 * query's mapRow only when that row is bound or touched. swapCursor replaces the data and clears
 * the current project. A touch-down on a row makes that row's project current, and
 * getCurrentProject reads it later. Stable ids come from the cursor's _id column.
 */
package com.pribelio.app.ui.adapter;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.f2bmp4.videoeditor.R;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.pribelio.app.entity.VideoProject;

import java.sql.SQLException;

/**
 * Shows the loader's project rows. The project whose row was touched last is the current one.
 */
public class ProjectsListAdapter extends RecyclerView.Adapter<ProjectsListAdapter.ProjectViewHolder> {
    private Cursor cursor;
    private PreparedQuery<VideoProject> query;
    private VideoProject currentProject;

    public ProjectsListAdapter() {
        // With stable ids the list can track rows by project id across notifyDataSetChanged;
        // getItemId supplies them.
        setHasStableIds(true);
    }

    public void swapCursor(Cursor cursor, PreparedQuery<VideoProject> query) {
        this.cursor = cursor;
        this.query = query;
        // The old current project may not exist in the new cursor, so none is current until the
        // next touch.
        currentProject = null;
        notifyDataSetChanged();
    }

    public VideoProject getCurrentProject() {
        return currentProject;
    }

    /**
     * Moves the shared cursor to the row and maps it with the same prepared query that produced
     * the cursor. A mapping failure is rethrown as an unchecked IllegalStateException.
     */
    public VideoProject getProject(int position) {
        cursor.moveToPosition(position);
        try {
            return query.mapRow(new AndroidDatabaseResults(cursor, null, false));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        cursor.moveToPosition(position);
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no _id column.
        return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    }

    @Override
    public ProjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ProjectViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_project_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ProjectViewHolder holder, int position) {
        VideoProject project = getProject(position);
        holder.title.setText(project.getTitle());
        // A copy that failed halfway is saved without a date.
        holder.date.setText(project.getDate() == null ? "" : DateFormat.getDateFormat(holder.itemView.getContext()).format(project.getDate()));
        Glide.with(holder.thumbnail).load(project.getThumbnailPath()).centerCrop().into(holder.thumbnail);
    }

    class ProjectViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView title;
        final TextView date;

        @SuppressLint("ClickableViewAccessibility")
        ProjectViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.ivProjectThumbnail);
            title = itemView.findViewById(R.id.tvProjectTitle);
            date = itemView.findViewById(R.id.tvProjectDate);
            // Returning false lets the touch go on to the row's normal click handling; recording
            // on ACTION_DOWN sets currentProject before any click handler that fires on the same
            // gesture.
            itemView.setOnTouchListener((view, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    currentProject = getProject(getAdapterPosition());
                }
                return false;
            });
        }
    }
}
