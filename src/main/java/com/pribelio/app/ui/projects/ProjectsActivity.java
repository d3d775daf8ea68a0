package com.pribelio.app.ui.projects;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.f2bmp4.videoeditor.R;
import com.j256.ormlite.android.apptools.OrmLiteCursorLoader;
import com.j256.ormlite.stmt.PreparedQuery;
import com.pribelio.app.VideoProjectScope;
import com.pribelio.app.VideoshopApp;
import com.pribelio.app.db.CursorBuilder;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.activity.BaseActivity;
import com.pribelio.app.ui.adapter.ProjectsListAdapter;

import unnamed.Navigator;
import unnamed.ProjectRepository;
import unnamed.TaskRunner;

/**
 * The launcher: the saved projects, newest first, on loader 0. A long press or a double tap on a
 * project offers its actions; the action bar starts a new project.
 */
public class ProjectsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        ProjectsRecyclerView.ProjectActionListener {
    private ProjectsListAdapter adapter;
    private DuplicateProjectPresenter duplicatePresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_projects);
        ProjectsRecyclerView projectsList = findViewById(R.id.rvProjects);
        projectsList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ProjectsListAdapter();
        projectsList.setAdapter(adapter);
        projectsList.setProjectItemTouchListener(this);
        duplicatePresenter = new DuplicateProjectPresenter(new ProjectRepository(), getDatabaseHelper(),
                VideoshopApp.from(this).getAppContext());
        duplicatePresenter.attachView(this);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onDestroy() {
        duplicatePresenter.detachView();
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        try {
            PreparedQuery<VideoProject> query = getDatabaseHelper().videoProjectDao().getDao().queryBuilder()
                    .orderBy("date", false).prepare();
            return CursorBuilder.projects(query);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(CursorBuilder.getNoIdCursor(cursor), ((OrmLiteCursorLoader<VideoProject>) loader).getQuery());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null, null);
    }

    @Override
    public void onProjectActivated(VideoProject project) {
        new AlertDialog.Builder(this)
                .setTitle(project.getTitle())
                .setItems(R.array.project_actions, (dialog, which) -> {
                    if (which == 0) {
                        Navigator.openEditVideo(this, project.getId(), false);
                    } else if (which == 1) {
                        VideoProjectScope.getInstance().setActiveProject(this, project);
                        Navigator.openPlayVideo(this);
                    } else if (which == 2) {
                        duplicatePresenter.duplicateProject(project);
                    } else {
                        rename(project);
                    }
                })
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.projects_new).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * The only item starts a new project: the editor creates one for id 0.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Navigator.openEditVideo(this, 0, false);
        return true;
    }

    void reloadProjects() {
        getLoaderManager().restartLoader(0, null, this);
    }

    private void rename(VideoProject project) {
        EditText titleInput = new EditText(this);
        titleInput.setText(project.getTitle());
        titleInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(VideoProject.TITLE_MAX_LENGTH)});
        new AlertDialog.Builder(this)
                .setView(titleInput)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    project.setTitle(titleInput.getText().toString());
                    TaskRunner.execute(new UpdateProjectTask(this, project));
                })
                .show();
    }
}
