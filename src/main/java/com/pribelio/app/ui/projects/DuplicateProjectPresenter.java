package com.pribelio.app.ui.projects;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.AppContext;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.models.data.db.VideoProjectInfo;

import unnamed.DaoProvider;
import unnamed.BasePresenter;
import unnamed.Logger;
import unnamed.ProjectRepository;
import unnamed.Consumer;
import unnamed.DisposableObserver;
import unnamed.IoScheduler;
import unnamed.MainScheduler;
import unnamed.Observable;

class DuplicateProjectPresenter extends BasePresenter<ProjectsActivity> {
    private DaoProvider database;
    private ProjectRepository projectRepository;

    DuplicateProjectPresenter(ProjectRepository projectRepository, DaoProvider database, AppContext appContext) {
        this.projectRepository = projectRepository;
        this.database = database;
    }

    void duplicateProject(VideoProject source) {
        // Both the success and the error callbacks call hideProgress(), so this call is paired with it on
        // either outcome.
        getView().showProgress(R.string.projects_creating_project_copy);
        Observable<VideoProject> observable = this.projectRepository.duplicate(source).subscribeOn(IoScheduler.io()).doOnNext(new Consumer<VideoProject>() {
            @Override
            public void accept(VideoProject t) {
                VideoProject videoProject = t;
                // Carry the source project's log and error data over to the copy
                VideoProjectInfo info = DuplicateProjectPresenter.this.database.projectInfoDao().findByProject(source);
                // The log and error data are copied only when the source has an info row. The
                // marker below is written either way.
                if (info != null) {
                    DuplicateProjectPresenter.this.database.projectInfoDao().recordChange(videoProject, info.getLogData());
                    DuplicateProjectPresenter.this.database.projectInfoDao().logError(videoProject, info.getErrorData());
                }
                // A copy with id 42 gets " DUPLICATE[42]". It uses the same recordChange call as the copied
                // log data and runs after it.
                DuplicateProjectPresenter.this.database.projectInfoDao().recordChange(videoProject, " DUPLICATE[" + videoProject.getId() + "]");
            }
        }).observeOn(MainScheduler.mainThread());
        DisposableObserver<VideoProject> observer = new DisposableObserver<VideoProject>() {
            @Override
            public void onSuccess(VideoProject videoProject) {
                DuplicateProjectPresenter.this.getView().hideProgress();
                DuplicateProjectPresenter.this.getView().reloadProjects();
            }

            @Override
            public void onError(Throwable e) {
                DuplicateProjectPresenter.this.getView().hideProgress();
                Logger.error(e);
            }
        };
        observable.subscribeWith(observer);
        addDisposable(observer);
    }
}
