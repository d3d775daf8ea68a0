package unnamed;

/**
 * Markers written to a project's change log (VideoProjectInfoDao.recordChange) when an edit fails.
 * Successful edits log their own text, such as " DELETE[12]".
 */
public final class ErrorType {
    /** Appended to the name of the step that failed, as in "IMPORT (error)". */
    public static final String ERROR = "(error)";
    /** A clip edit (speed, display) that failed. */
    public static final String FAILED = " (error)FAILED";
    /** A trim, cut or split that failed; replaces the range description of the trim log. */
    public static final String TRIM_ERROR = " (error)TRIM";

    private ErrorType() {
    }
}
