package com.pribelio.app.models.data.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The running log of what was done to a project and of what failed, one row a project.
 */
@DatabaseTable(tableName = "video_project_info")
public class VideoProjectInfo {
    public static final String PROJECT_ID = "project_id";

    @DatabaseField(generatedId = true, columnName = "id")
    private int id;
    @DatabaseField(columnName = PROJECT_ID, dataType = DataType.INTEGER, index = true)
    private int projectId;
    @DatabaseField(columnName = "log_data", dataType = DataType.STRING)
    private String logData;
    @DatabaseField(columnName = "error_data", dataType = DataType.STRING)
    private String errorData;
    /** When the project was last changed, in ms since the epoch; 0 when never recorded. */
    @DatabaseField(columnName = "modified_at", dataType = DataType.LONG)
    private long modifiedAt;

    VideoProjectInfo() {
    }

    public VideoProjectInfo(int projectId) {
        this.projectId = projectId;
    }

    public String getLogData() {
        return logData;
    }

    public void appendLogData(String text) {
        logData = logData == null ? text : logData + text;
    }

    public String getErrorData() {
        return errorData;
    }

    public void appendErrorData(String text) {
        errorData = errorData == null ? text : errorData + text;
    }

    public long getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(long modifiedAt) {
        this.modifiedAt = modifiedAt;
    }
}
