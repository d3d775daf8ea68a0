package com.pribelio.app.ui.projects;

import com.pribelio.app.entity.VideoProject;

import unnamed.Task;

/**
 * Calls update() on the project in doInBackground(). Then onPostExecute() restarts loader 0 with
 * the activity as callbacks, so the list reloads. The Boolean result is always true and is not
 * read.
 */
class UpdateProjectTask extends Task<Boolean> {
    final ProjectsActivity activity;
    final VideoProject project;

    UpdateProjectTask(ProjectsActivity activity, VideoProject project) {
        this.activity = activity;
        this.project = project;
    }

    @Override
    public Boolean doInBackground() throws Exception {
        this.project.update();
        return Boolean.valueOf(true);
    }

    @Override
    public void onPostExecute(Boolean result) {
        this.activity.getLoaderManager().restartLoader(0, null, this.activity);
    }
}
