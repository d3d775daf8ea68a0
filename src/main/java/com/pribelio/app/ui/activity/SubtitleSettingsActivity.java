/*
 * onCreate first fills the fields color and font from the stored subtitle, then from any saved
 * instance state, and clamps the font index. It then wires the colour strip and the font spinner.
 * Both controls write into those two fields and call applyPreview. done reads the fields as they
 * stand when it is pressed, and onSaveInstanceState reads them to carry them across a recreation.
 * The text itself is never copied into a field; the EditText keeps it.
 */
package com.pribelio.app.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.entity.SubtitleData;
import com.pribelio.app.ui.adapter.ClipColorsAdapter;

import java.util.ArrayList;
import java.util.List;

import unnamed.ColorPalette;
import unnamed.ErrorReporter;
import unnamed.FontLibrary;
import unnamed.Logger;

/**
 * Edits the text, colour and font of a subtitle (extra "subtitle_id"). Done returns them as
 * "videoshop_subtitle_text", "videoshop_subtitle_color" and "videoshop_subtitle_font" (the font
 * index of FontLibrary) with RESULT_OK; the caller saves them. Cancel or back returns
 * RESULT_CANCELED. The text field previews the chosen colour and font.
 */
public class SubtitleSettingsActivity extends BaseActivity {

    private EditText textEditText;
    private Spinner fontSpinner;
    private ColorPalette.ColorAdapter palette;
    private FontLibrary fontLibrary;
    /**
     * The starting colour when no subtitle is found. A loaded subtitle or saved state replaces it.
     */
    private int color = Color.WHITE;
    private int font;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subtitle_settings);
        initCommonViews();
        setTopBarTitle(R.string.subtitle_page_title);

        textEditText = findViewById(R.id.subtitle_settings_text_edit_text);
        fontSpinner = findViewById(R.id.subtitle_settings_font_spinner);
        RecyclerView colorsRecyclerView = findViewById(R.id.subtitle_settings_colors_recycler_view);
        findViewById(R.id.top_bar_cancel_button).setOnClickListener(v -> cancel());
        findViewById(R.id.top_bar_done_button).setOnClickListener(v -> done());

        fontLibrary = FontLibrary.FontLibraryHolder.getInstance(this);
        palette = new ColorPalette.ColorAdapter(this);

        // A missing extra asks for id 0. Both a missing row and a failed query come back as null.
        SubtitleData subtitle = loadSubtitle(getIntent().getIntExtra("subtitle_id", 0));
        String text = "";
        if (subtitle != null) {
            text = subtitle.getText() != null ? subtitle.getText() : "";
            color = subtitle.getColor();
            font = subtitle.getFont();
        }
        // On recreation only colour and font come from the bundle. The text is set only on a first
        // start, so the EditText's own restored text is not overwritten.
        if (savedInstanceState != null) {
            color = savedInstanceState.getInt("color", color);
            font = savedInstanceState.getInt("font", font);
        } else {
            textEditText.setText(text);
            textEditText.setSelection(textEditText.length());
        }
        // A stored index outside the library falls back to the first font. For example, font 7
        // with 5 fonts becomes 0, which keeps setSelection and getTypeface within range.
        if (font < 0 || font >= fontLibrary.getCount()) {
            font = 0;
        }

        ClipColorsAdapter colorsAdapter = new ClipColorsAdapter(palette, (view, position) -> {
            color = palette.getColor(position);
            applyPreview();
        });
        // A colour that is not in the palette gives -1 here.
        colorsAdapter.setSelectedPosition(indexOfColor(color));
        colorsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        colorsRecyclerView.setAdapter(colorsAdapter);

        fontSpinner.setAdapter(new FontAdapter());
        // Selecting by font index relies on the clamp above. It also relies on FontAdapter having
        // one row per font, in library order.
        fontSpinner.setSelection(font);
        fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                font = position;
                applyPreview();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Shows the loaded or restored colour and font once, before the user touches either
        // control.
        applyPreview();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The text is not stored here because the EditText saves its own content.
        outState.putInt("color", color);
        outState.putInt("font", font);
    }

    /**
     * Null when there is no such subtitle; the screen then starts empty, white and in font 0.
     */
    private SubtitleData loadSubtitle(int id) {
        try {
            // queryForId gives null when no row has this id. Any exception is logged, reported and
            // also turned into null.
            return getDatabaseHelper().textDao().queryForId(id);
        } catch (Exception e) {
            Logger.error(e);
            ErrorReporter.getInstance().report(e, SubtitleSettingsActivity.class.getSimpleName());
            return null;
        }
    }

    /** The colour's position in the palette, or -1 when the palette does not hold it. */
    private int indexOfColor(int value) {
        // Returns the first palette entry whose colour value equals the given one exactly.
        for (int i = 0; i < palette.getColorCount(); i++) {
            if (palette.getColor(i) == value) {
                return i;
            }
        }
        return -1;
    }

    private void applyPreview() {
        textEditText.setTextColor(color);
        textEditText.setTypeface(fontLibrary.getTypeface(font));
    }

    private void done() {
        Intent data = new Intent();
        // The text may be empty; it is returned as typed, without trimming.
        data.putExtra("videoshop_subtitle_text", textEditText.getText().toString());
        data.putExtra("videoshop_subtitle_color", color);
        data.putExtra("videoshop_subtitle_font", font);
        setResult(RESULT_OK, data);
        finish();
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back ends the screen the same way as the cancel button, with RESULT_CANCELED and finish.
        cancel();
    }

    /**
     * One row per font of FontLibrary: a sample text drawn in that font.
     */
    private class FontAdapter extends ArrayAdapter<String> {

        FontAdapter() {
            // samples() reads fontLibrary, so this adapter must be built after onCreate has set
            // that field.
            super(SubtitleSettingsActivity.this, android.R.layout.simple_spinner_item, samples());
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return styled(super.getView(position, convertView, parent), position);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return styled(super.getDropDownView(position, convertView, parent), position);
        }

        private View styled(View view, int position) {
            // Row position doubles as the font index, so each row shows its own font.
            if (view instanceof TextView) {
                ((TextView) view).setTypeface(fontLibrary.getTypeface(position));
            }
            return view;
        }
    }

    private List<String> samples() {
        List<String> samples = new ArrayList<>();
        for (int i = 0; i < fontLibrary.getCount(); i++) {
            // Every row holds the same sample text; rows differ only in the typeface that styled
            // applies.
            samples.add(getString(R.string.subtitle_default_text));
        }
        return samples;
    }
}
