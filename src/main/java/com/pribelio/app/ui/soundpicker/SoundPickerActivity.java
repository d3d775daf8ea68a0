package com.pribelio.app.ui.soundpicker;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.entity.AudioData;
import com.pribelio.app.ui.activity.BaseActivity;
import com.pribelio.app.ui.trimmusic.TrimMusicActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.BackgroundTask;
import unnamed.ErrorReporter;
import unnamed.Logger;
import unnamed.MediaFileUtils;
import unnamed.TaskRunner;
import unnamed.TimeFormatter;

/**
 * Lists the sounds of one kind and returns the picked one to the editor. Music
 * ({@link AudioData#TYPE_MUSIC}) is the device's songs, which go through TrimMusicActivity to cut
 * the part to use; soundtracks ({@link AudioData#TYPE_TRACK}) and sound effects
 * ({@link AudioData#TYPE_SOUND}) are the app's bundled files under the assets folders
 * {@link #TRACKS_ASSET_DIR} and {@link #EFFECTS_ASSET_DIR}, used whole.
 * The result (RESULT_OK) has the extras videoshop_audio_title, _file, _type, _time (where the sound
 * starts in the project, in ms), _duration, _offset_start, _offset_end, _fade_in and _fade_out.
 */
public class SoundPickerActivity extends BaseActivity {

    /** Bundled soundtracks; a file path under "Sounds/" marks an AudioData as an asset. */
    public static final String TRACKS_ASSET_DIR = "Sounds/Tracks";
    /** Bundled sound effects. */
    public static final String EFFECTS_ASSET_DIR = "Sounds/Effects";

    private static final String EXTRA_TYPE = "sound_picker_type";
    private static final String EXTRA_TIME = "sound_picker_time";
    private static final int REQUEST_TRIM = 1;

    private int type;
    private long absoluteTime;
    private SoundAdapter adapter;
    private TextView emptyTextView;
    private SoundItem trimmedItem;

    /**
     * @param type         an AudioData type: TYPE_MUSIC, TYPE_TRACK or TYPE_SOUND
     * @param absoluteTime where the sound is to start in the project, in ms
     * @param projectId    the project the sound is for
     */
    public static Intent createIntent(Context context, int type, long absoluteTime, int projectId) {
        Intent intent = new Intent(context, SoundPickerActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_TIME, absoluteTime);
        intent.putExtra("video_id", projectId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_picker);
        initCommonViews();
        type = getIntent().getIntExtra(EXTRA_TYPE, AudioData.TYPE_MUSIC);
        absoluteTime = getIntent().getLongExtra(EXTRA_TIME, 0);
        int titleRes = type == AudioData.TYPE_MUSIC ? R.string.sound_picker_music
                : type == AudioData.TYPE_TRACK ? R.string.sound_picker_tracks : R.string.sound_picker_effects;
        setTopBarTitle(titleRes);

        emptyTextView = findViewById(R.id.sound_picker_empty_text_view);
        RecyclerView recyclerView = findViewById(R.id.sound_picker_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SoundAdapter();
        recyclerView.setAdapter(adapter);
        loadSounds();
    }

    private void loadSounds() {
        showProgress(R.string.loading);
        TaskRunner.execute(new BackgroundTask<List<SoundItem>>(this) {
            @Override
            public List<SoundItem> doInBackground() throws Exception {
                if (type == AudioData.TYPE_MUSIC) {
                    return queryDeviceMusic();
                }
                return listAssetSounds(type == AudioData.TYPE_TRACK ? TRACKS_ASSET_DIR : EFFECTS_ASSET_DIR);
            }

            @Override
            public void onPostExecute(List<SoundItem> items) {
                super.onPostExecute(items);
                hideProgress();
                showSounds(items);
            }

            @Override
            public void onError(Exception error) {
                super.onError(error);
                hideProgress();
                Logger.error(error);
                ErrorReporter.getInstance().report(error, SoundPickerActivity.class.getSimpleName());
                showSounds(new ArrayList<>());
            }
        });
    }

    private void showSounds(List<SoundItem> items) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        adapter.setItems(items);
        emptyTextView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** The device's songs with a known length, by title. Empty without the permission to read them. */
    private List<SoundItem> queryDeviceMusic() {
        List<SoundItem> items = new ArrayList<>();
        String[] projection = {
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION
        };
        Cursor cursor;
        try {
            cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                    MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE + " ASC");
        } catch (SecurityException e) {
            Logger.error(e);
            ErrorReporter.getInstance().report(e, SoundPickerActivity.class.getSimpleName());
            return items;
        }
        if (cursor == null) {
            return items;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(1);
                int duration = cursor.getInt(2);
                if (path != null && duration > 0) {
                    items.add(new SoundItem(cursor.getString(0), path, duration));
                }
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /** The bundled sounds in an assets folder, by file name; the title is the name without extension. */
    private List<SoundItem> listAssetSounds(String dir) throws IOException {
        List<SoundItem> items = new ArrayList<>();
        String[] names = getAssets().list(dir);
        if (names == null) {
            return items;
        }
        for (String name : names) {
            String path = dir + "/" + name;
            int duration;
            try {
                duration = (int) MediaFileUtils.getAssetAudioLength(getAssets().openFd(path));
            } catch (IOException e) {
                // A folder or a compressed file has no descriptor and is no sound to offer.
                continue;
            }
            if (duration > 0) {
                int dot = name.lastIndexOf('.');
                items.add(new SoundItem(dot > 0 ? name.substring(0, dot) : name, path, duration));
            }
        }
        return items;
    }

    private void onSoundClicked(SoundItem item) {
        if (type == AudioData.TYPE_MUSIC) {
            trimmedItem = item;
            Intent intent = new Intent(this, TrimMusicActivity.class);
            intent.putExtra("videoshop_audio_title", item.title);
            intent.putExtra("videoshop_audio_file", item.path);
            intent.putExtra("videoshop_audio_duration", item.duration);
            startActivityForResult(intent, REQUEST_TRIM);
        } else {
            finishWithSound(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled trim stays on the list, so another song can be picked.
        if (requestCode == REQUEST_TRIM && resultCode == RESULT_OK && data != null && trimmedItem != null) {
            // The trim screen's result already holds the sound's extras; the pick adds where it goes.
            data.putExtra("videoshop_audio_type", type);
            data.putExtra("videoshop_audio_time", absoluteTime);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * A bundled sound is used whole, without fades.
     */
    private void finishWithSound(SoundItem item) {
        Intent result = new Intent();
        result.putExtra("videoshop_audio_title", item.title);
        result.putExtra("videoshop_audio_file", item.path);
        result.putExtra("videoshop_audio_type", type);
        result.putExtra("videoshop_audio_time", absoluteTime);
        result.putExtra("videoshop_audio_duration", item.duration);
        result.putExtra("videoshop_audio_offset_start", 0);
        result.putExtra("videoshop_audio_offset_end", item.duration);
        result.putExtra("videoshop_audio_fade_in", 0);
        result.putExtra("videoshop_audio_fade_out", 0);
        setResult(RESULT_OK, result);
        finish();
    }

    /** A sound on offer: its title, its file (a path, or an asset path under "Sounds/") and its length in ms. */
    private static final class SoundItem {
        final String title;
        final String path;
        final int duration;

        SoundItem(String title, String path, int duration) {
            this.title = title != null ? title : "";
            this.path = path;
            this.duration = duration;
        }
    }

    private class SoundAdapter extends RecyclerView.Adapter<SoundViewHolder> {

        private List<SoundItem> items = new ArrayList<>();

        void setItems(List<SoundItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @NonNull
        @Override
        public SoundViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            SoundViewHolder holder = new SoundViewHolder(view);
            view.setOnClickListener(v -> {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    onSoundClicked(items.get(position));
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull SoundViewHolder holder, int position) {
            SoundItem item = items.get(position);
            holder.title.setText(item.title);
            holder.duration.setText(TimeFormatter.formatTime(item.duration));
        }
    }

    private static class SoundViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView duration;

        SoundViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(android.R.id.text1);
            duration = itemView.findViewById(android.R.id.text2);
        }
    }
}
