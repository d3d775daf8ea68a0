/*
 * Connects SaveVideoActivity's fields to the views of a given root and undoes that on unbind. The
 * constructor looks up each required view by id, casts it to the field's type and stores it in the
 * target, and for the back, close, pro and gallery views also sets a click listener that calls the
 * matching activity handler. ButterKnife's debouncing listener drops rapid repeat clicks. unbind
 * nulls every field and removes the four listeners, and it may run only once per binding.
 */
package com.pribelio.app.ui.save;

import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SaveVideoActivity_ViewBinding implements Unbinder {
    /**
     * Set in the constructor and nulled by unbind; a null value marks a binding that is already
     * cleared.
     */
    private SaveVideoActivity target;

    /**
     * The four clickable views are kept here so unbind can remove their listeners after the
     * target's fields are nulled.
     */
    private View viewBack;
    private View viewCancel;
    private View viewPro;
    private View viewGallerySave;

    public SaveVideoActivity_ViewBinding(SaveVideoActivity target, View source) {
        this.target = target;

        View view;
        // A required lookup fails if the id is missing or has the wrong type, and its description
        // string names the field in that error.
        target.resolutionOptions = Utils.findRequiredViewAsType(source, R.id.savevideo_resolution, "field 'resolutionOptions'", CollapsableListView.class);
        target.frameRateOptions = Utils.findRequiredViewAsType(source, R.id.savevideo_framerate, "field 'frameRateOptions'", CollapsableListView.class);
        target.storyCutOptions = Utils.findRequiredViewAsType(source, R.id.savevideo_storycut, "field 'storyCutOptions'", CollapsableListView.class);
        target.removeWatermarkList = Utils.findRequiredViewAsType(source, R.id.savevideo_watermark, "field 'removeWatermarkList'", CollapsableListView.class);
        target.appsGrid = Utils.findRequiredViewAsType(source, R.id.savevideo_grid, "field 'appsGrid'", ExpandableHeightGridView.class);
        target.mainContainer = Utils.findRequiredViewAsType(source, R.id.savevideo_main_container, "field 'mainContainer'", ScrollView.class);
        target.settingsContainer = Utils.findRequiredViewAsType(source, R.id.savevideo_settings_container, "field 'settingsContainer'", ScrollView.class);
        target.settingsLinkList = Utils.findRequiredViewAsType(source, R.id.savevideo_export_settings, "field 'settingsLinkList'", CollapsableListView.class);
        target.pageTitle = Utils.findRequiredViewAsType(source, R.id.savevideo_page_title, "field 'pageTitle'", TextView.class);
        // For clickable views, one lookup serves both the field and the listener; the description
        // names both the field and the handler.
        view = Utils.findRequiredView(source, R.id.savevideo_back, "field 'titleBackButton' and method 'onSettingsBackCLick'");
        target.titleBackButton = Utils.castView(view, R.id.savevideo_back, "field 'titleBackButton'", ImageView.class);
        viewBack = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onSettingsBackCLick();
            }
        });
        view = Utils.findRequiredView(source, R.id.savevideo_cancel, "field 'titleCloseButton' and method 'onClickCancel'");
        target.titleCloseButton = Utils.castView(view, R.id.savevideo_cancel, "field 'titleCloseButton'", ImageView.class);
        viewCancel = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickCancel();
            }
        });
        view = Utils.findRequiredView(source, R.id.savevideo_pro, "field 'titlePro' and method 'onProCLick'");
        target.titlePro = Utils.castView(view, R.id.savevideo_pro, "field 'titlePro'", ImageView.class);
        viewPro = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onProCLick();
            }
        });
        view = Utils.findRequiredView(source, R.id.savevideo_gallery_save, "field 'gallerySaveButton' and method 'onSaveGalleryCLick'");
        // The gallery button is stored as a plain View, so no cast is needed.
        target.gallerySaveButton = view;
        viewGallerySave = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onSaveGalleryCLick();
            }
        });
    }

    @Override
    public void unbind() {
        SaveVideoActivity target = this.target;
        // A second unbind throws, since the target was nulled by the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.resolutionOptions = null;
        target.frameRateOptions = null;
        target.storyCutOptions = null;
        target.removeWatermarkList = null;
        target.appsGrid = null;
        target.mainContainer = null;
        target.settingsContainer = null;
        target.settingsLinkList = null;
        target.pageTitle = null;
        target.titleBackButton = null;
        target.titleCloseButton = null;
        target.titlePro = null;
        target.gallerySaveButton = null;

        // The listeners are cleared so the views stop calling into the activity after unbinding.
        viewBack.setOnClickListener(null);
        viewBack = null;
        viewCancel.setOnClickListener(null);
        viewCancel = null;
        viewPro.setOnClickListener(null);
        viewPro = null;
        viewGallerySave.setOnClickListener(null);
        viewGallerySave = null;
    }
}
