/*
 * Hosts the delete-clips screen: a horizontal RecyclerView of clips plus cancel and delete
 * buttons, driven by a DeleteClipsPresenter. onCreateView binds the views. onActivityCreated reads
 * the preselected clip id, creates and attaches the presenter, builds the adapter, and only then
 * starts the presenter, which calls back into showClips. Delete hands the work to the presenter,
 * which calls finishEditing on success. onDestroyView unbinds the views and detaches the
 * presenter.
 */
package com.pribelio.app.ui.delete_clips;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.ui.player.VideoPlayerView;

import java.util.List;

import unnamed.BaseEditFragment;
import unnamed.DeleteClipsModel;
import unnamed.Logger;
import unnamed.SelectableClip;

public class DeleteClipsFragment extends BaseEditFragment {

    @BindView(R.id.delete_clips_recycler_view)
    RecyclerView clipsRecyclerView;

    @BindView(R.id.edit_subscreen_done_button)
    View deleteButton;

    private VideoPlayerView videoPlayerView;

    private Unbinder unbinder;
    private DeleteClipsPresenter presenter;
    private DeleteClipsAdapter adapter;

    private void setupRecyclerView() {
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

        clipsRecyclerView.setLayoutManager(layoutManager);

        clipsRecyclerView.setHasFixedSize(true);

        SimpleItemAnimator animator = (SimpleItemAnimator) clipsRecyclerView.getItemAnimator();
        // The cast assumes the default item animator. Turning change animations off keeps a
        // toggled row from cross-fading when notifyItemChanged runs.
        animator.setSupportsChangeAnimations(false);

        adapter = new DeleteClipsAdapter(getActivity());

        clipsRecyclerView.setAdapter(adapter);
    }

    /**
     * The id goes into the arguments bundle, so it is still there when the fragment is recreated.
     */
    public static DeleteClipsFragment newInstance(int selectedClipId) {
        DeleteClipsFragment fragment = new DeleteClipsFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_SELECTED_CLIP_ID", selectedClipId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onClose() {
        setPlaybackEnabled(false);
        super.onClose();
    }

    protected void finishEditing() {
        setPlaybackEnabled(false);

        // Without an editor the screen stays open; otherwise it navigates back and then calls
        // onPlayerChanged.
        if (getEditor() != null) {
            getEditor().onBackPressed();
            getEditor().onPlayerChanged();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        unbinder.unbind();
        presenter.detachView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_delete_clips, container, false);

        unbinder = ButterKnife.bind(this, rootView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.event("Open Delete Clips page");

        // -1 is used when the arguments or the key are absent.
        int selectedClipId = getArguments() != null ?
                getArguments().getInt("ARG_SELECTED_CLIP_ID", -1) : -1;

        DeleteClipsModel model = new DeleteClipsModel();
        presenter = new DeleteClipsPresenter(model, selectedClipId);
        presenter.attachView(this);

        // The adapter must exist before start, because start calls showClips, which calls
        // adapter.setClips.
        setupRecyclerView();

        presenter.start();
    }

    /**
     * There is no id here; the binding class attaches this handler to the cancel button.
     */
    @OnClick
    public void onClickCancel() {
        close();
    }

    @OnClick
    public void onClickDelete() {
        presenter.deleteSelected();
    }

    @Override
    protected String getTitle() {
        return getString(R.string.delete_clips_title);
    }

    @Override
    protected void onPlayerReady(VideoPlayerView playerView) {
        videoPlayerView = playerView;
    }

    void showClips(List<SelectableClip> viewClips, int selectedClipIndex) {
        adapter.setClips(viewClips);
        adapter.notifyDataSetChanged();

        // A negative index means no clip was preselected, so the list keeps its scroll position.
        if (selectedClipIndex >= 0) {
            clipsRecyclerView.scrollToPosition(selectedClipIndex);
        }
    }
}
