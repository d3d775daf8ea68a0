package com.pribelio.app.ui.projects;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.AppContext;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.models.data.db.VideoProjectInfo;

import unnamed.AppDatabase;
import unnamed.BasePresenter;
import unnamed.Logger;
import unnamed.ProjectRepository;
import unnamed.eh0;
import unnamed.hh0;
import unnamed.hk0;
import unnamed.jk0;
import unnamed.nh0;
import unnamed.yg0;

class DuplicateProjectPresenter extends BasePresenter<ProjectsActivity> {
    private AppDatabase database;
    private ProjectRepository projectRepository;

    DuplicateProjectPresenter(ProjectRepository projectRepository, AppDatabase database, AppContext appContext) {
        this.projectRepository = projectRepository;
        this.database = database;
    }

    void duplicateProject(VideoProject source) {
        // Both the success and the error callbacks call b().l(), so this call is paired with it on
        // either outcome.
        b().p(R.string.projects_creating_project_copy);
        yg0<VideoProject> observable = this.projectRepository.a(source).b(jk0.b()).b(new nh0<VideoProject>() {
            @Override
            public void a(VideoProject t) {
                VideoProject videoProject = t;
                // Carry the source project's log and error data over to the copy
                VideoProjectInfo info = DuplicateProjectPresenter.this.database.projectInfoDao().a(source);
                // The log and error data are copied only when the source has an info row. The
                // marker below is written either way.
                if (info != null) {
                    DuplicateProjectPresenter.this.database.projectInfoDao().b(videoProject, info.getLogData());
                    DuplicateProjectPresenter.this.database.projectInfoDao().a(videoProject, info.getErrorData());
                }
                // A copy with id 42 gets " DUPLICATE[42]". It uses the same b() call as the copied
                // log data and runs after it.
                DuplicateProjectPresenter.this.database.projectInfoDao().b(videoProject, " DUPLICATE[" + videoProject.getId() + "]");
            }
        }).a(eh0.a());
        hk0<VideoProject> observer = new hk0<VideoProject>() {
            @Override
            public void a(VideoProject videoProject) {
                DuplicateProjectPresenter.this.b().l();
                DuplicateProjectPresenter.this.b().Q();
            }

            @Override
            public void a(Throwable e) {
                DuplicateProjectPresenter.this.b().l();
                Logger.a(e);
            }
        };
        observable.c(observer);
        a((hh0) observer);
    }
}
