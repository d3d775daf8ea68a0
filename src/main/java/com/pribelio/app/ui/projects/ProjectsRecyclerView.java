/*
 * Detects long presses and double taps on the project list and reports them to one listener. The
 * constructor calls initGestureDetector(), which builds a GestureDetector, gives it a double-tap
 * listener, and registers an item-touch listener that feeds every intercepted event into the
 * detector. Each gesture reads the project from the adapter's getCurrentProject() when it fires.
 * Nothing is reported until a listener is set with setProjectItemTouchListener() and the adapter
 * is a ProjectsListAdapter.
 */
package com.pribelio.app.ui.projects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.adapter.ProjectsListAdapter;

/**
 * Turns a long press or a double tap anywhere in the list into onProjectActivated, using the
 * project that the adapter's getCurrentProject() returns.
 */
public class ProjectsRecyclerView extends RecyclerView {
    private GestureDetector gestureDetector;
    /**
     * Null until setProjectItemTouchListener() is called; while it is null, both gestures are
     * ignored.
     */
    private ProjectActionListener projectItemTouchListener;

    public interface ProjectActionListener {
        void onProjectActivated(VideoProject project);
    }

    public ProjectsRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initGestureDetector();
    }

    public void setProjectItemTouchListener(ProjectActionListener projectItemTouchListener) {
        this.projectItemTouchListener = projectItemTouchListener;
    }

    private void initGestureDetector() {
        this.gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                if (ProjectsRecyclerView.this.projectItemTouchListener != null) {
                    if (ProjectsRecyclerView.this.getAdapter() instanceof ProjectsListAdapter) {
                        ProjectsListAdapter adapter = (ProjectsListAdapter) ProjectsRecyclerView.this.getAdapter();
                        if (adapter.getCurrentProject() != null) {
                            ProjectsRecyclerView.this.projectItemTouchListener.onProjectActivated(adapter.getCurrentProject());
                        }
                    }
                }
            }
        });
        // A double tap is consumed only when a listener is set, the adapter is a
        // ProjectsListAdapter and getCurrentProject() is non-null. Otherwise false leaves the tap to the list.
        this.gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Returning false leaves single taps unconsumed, so they keep reaching the list
                // items.
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (ProjectsRecyclerView.this.projectItemTouchListener != null) {
                    if (ProjectsRecyclerView.this.getAdapter() instanceof ProjectsListAdapter) {
                        ProjectsListAdapter adapter = (ProjectsListAdapter) ProjectsRecyclerView.this.getAdapter();
                        if (adapter.getCurrentProject() != null) {
                            ProjectsRecyclerView.this.projectItemTouchListener.onProjectActivated(adapter.getCurrentProject());
                            return true;
                        }
                    }
                }
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });
        addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // A true result makes the RecyclerView send the rest of the gesture to this
                // listener instead of its children. SimpleOnItemTouchListener's onTouchEvent is
                // empty, so those events are simply dropped. The detector returns true when a
                // handler such as onDoubleTap reports the event handled.
                return ProjectsRecyclerView.this.gestureDetector.onTouchEvent(e);
            }
        });
    }
}
