package com.pribelio.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.f2bmp4.videoeditor.R;
import com.pribelio.app.VideoProjectScope;
import com.pribelio.app.ui.dialog.DialogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.GalleryPickerPresenter;
import unnamed.MediaItem;
import unnamed.TimeFormatter;

/**
 * Picks device videos and photos and imports them into the project (extra "video_id") at clip
 * position "clip_pos" (-1 for the end); the work is done by GalleryPickerPresenter. The result
 * (RESULT_OK) holds the bundle "videoshop_gallery_bundle" with the ids of the imported clips
 * ("videoshop_gallery_videos", null when nothing was picked) and the flag ProjectEditor's import
 * reported with them, set when a picked file was not supported ("videoshop_gallery_photos").
 * Cancel or back returns RESULT_CANCELED.
 */
public class GalleryPickerActivity extends BaseActivity {

    private final GalleryPickerPresenter presenter = new GalleryPickerPresenter();
    private final MediaAdapter adapter = new MediaAdapter();
    private TextView videosTab;
    private TextView photosTab;
    private TextView allTab;
    private TextView emptyTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_picker);
        initCommonViews();

        videosTab = findViewById(R.id.gallery_picker_videos_tab);
        photosTab = findViewById(R.id.gallery_picker_photos_tab);
        allTab = findViewById(R.id.gallery_picker_all_tab);
        emptyTextView = findViewById(R.id.gallery_picker_empty_text_view);
        RecyclerView recyclerView = findViewById(R.id.gallery_picker_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(adapter);

        videosTab.setOnClickListener(v -> presenter.showItems(MediaItem.MediaType.VIDEOS));
        photosTab.setOnClickListener(v -> presenter.showItems(MediaItem.MediaType.PHOTOS));
        allTab.setOnClickListener(v -> presenter.showItems(MediaItem.MediaType.ALL));
        findViewById(R.id.top_bar_cancel_button).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.top_bar_done_button).setOnClickListener(v -> presenter.importSelected());

        // The editor passes its project; it is made the active one the presenter imports into.
        int projectId = getIntent().getIntExtra("video_id", -1);
        if (projectId >= 0) {
            VideoProjectScope.getInstance().getActiveProject(projectId);
        }
        presenter.attachView(this);
        presenter.start(getIntent().getIntExtra("clip_pos", -1));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Files deleted while another app was in front leave the lists.
        presenter.onMediaLoaded();
    }

    @Override
    protected void onDestroy() {
        presenter.detachView();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /** Every video and photo found; an empty device shows a note instead of the grid. */
    public void showAllItems(List<MediaItem> items) {
        emptyTextView.setVisibility(items == null || items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Shows the list of the tab of mediaType. */
    public void displayItems(MediaItem.MediaType mediaType, List<MediaItem> items) {
        markTab(videosTab, mediaType == MediaItem.MediaType.VIDEOS);
        markTab(photosTab, mediaType == MediaItem.MediaType.PHOTOS);
        markTab(allTab, mediaType == MediaItem.MediaType.ALL);
        adapter.setItems(items);
    }

    private static void markTab(TextView tab, boolean selected) {
        tab.setSelected(selected);
        tab.setAlpha(selected ? 1.0F : 0.5F);
    }

    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * The import is over: returns the imported clip ids (null when nothing was selected) to the
     * editor.
     */
    public void onClipsImported(ArrayList<Integer> clipIds, boolean unsupportedFile) {
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList("videoshop_gallery_videos", clipIds);
        bundle.putBoolean("videoshop_gallery_photos", unsupportedFile);
        Intent data = new Intent();
        data.putExtra("videoshop_gallery_bundle", bundle);
        setResult(RESULT_OK, data);
        finish();
    }

    /** There is no project to import into: the screen closes after the message. */
    public void onProjectMissing() {
        DialogHelper.showMessage(this, R.string.gallery_project_missing, (dialog, which) -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    public void onFileMissing() {
        DialogHelper.showMessage(this, R.string.gallery_file_missing, null);
    }

    public void onDurationExceeded() {
        DialogHelper.showMessage(this, R.string.gallery_duration_exceeded, null);
    }

    private void onItemClicked(int position) {
        MediaItem item = adapter.getItem(position);
        if (item != null) {
            presenter.selectItem(item);
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * The grid of one tab: a thumbnail per item, the length of videos, and a mark on the
     * selected ones.
     */
    private class MediaAdapter extends RecyclerView.Adapter<MediaViewHolder> {

        private List<MediaItem> items = new ArrayList<>();

        void setItems(List<MediaItem> items) {
            this.items = items != null ? items : new ArrayList<>();
            notifyDataSetChanged();
        }

        MediaItem getItem(int position) {
            return position >= 0 && position < items.size() ? items.get(position) : null;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @NonNull
        @Override
        public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_gallery_item, parent, false);
            MediaViewHolder holder = new MediaViewHolder(view);
            view.setOnClickListener(v -> onItemClicked(holder.getAdapterPosition()));
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull MediaViewHolder holder, int position) {
            MediaItem item = items.get(position);
            Glide.with(holder.thumbnail).load(new File(item.getPath())).centerCrop().into(holder.thumbnail);
            if (item.getDuration() > 0) {
                holder.duration.setText(TimeFormatter.formatTime(item.getDuration()));
                holder.duration.setVisibility(View.VISIBLE);
            } else {
                holder.duration.setVisibility(View.GONE);
            }
            holder.selectionMark.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
        }
    }

    private static class MediaViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView duration;
        final View selectionMark;

        MediaViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.gallery_item_thumbnail_image_view);
            duration = itemView.findViewById(R.id.gallery_item_duration_text_view);
            selectionMark = itemView.findViewById(R.id.gallery_item_selection_view);
        }
    }
}
