/*
 * Builds and manages the on-disk layout for projects. Media folders sit under the storage media
 * directory as mediaDir/<projectId>/<group>, for audio, video and other groups. Data folders sit
 * under dataDir/projects/<projectId>, and crash logs go in a reports folder. Path builders join
 * these roots to a timestamp from getTimestamp, which has one-second resolution, and add
 * milliseconds when a unique name is wanted. The other helpers copy, write, read and delete files,
 * and most failures are reported to ErrorReporter and returned as null or false instead of being
 * thrown.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pribelio.app.VideoshopApp;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;

public class FileUtils {

    /**
     * Both formats are built once when the class loads, so VideoshopApp.storage must be set before
     * FileUtils is first used. For example, project 7 and group audio give mediaDir/7/audio.
     */
    private static final String mediaPathFormat = VideoshopApp.storage.mediaDir + "/%d/%s";
    private static final String projectPathFormat = VideoshopApp.storage.dataDir + "/projects/%d/%s";

    public static void copyFile(File src, File dst) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        try {
            FileOutputStream outStream = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[1024];
                while (true) {
                    int length = inStream.read(buffer);
                    // Copies in 1 KB chunks. A read of zero or -1 ends the loop, and the return
                    // runs both finally blocks, closing the output before the input.
                    if (length > 0) {
                        outStream.write(buffer, 0, length);
                    } else {
                        return;
                    }
                }
            } finally {
                outStream.close();
            }
        } finally {
            inStream.close();
        }
    }

    public static boolean createAudioDir(int projectId) {
        File f = new File(getAudioPath(projectId));
        // mkdirs returns false when the directory already exists, so false does not by itself mean
        // failure.
        return f.mkdirs();
    }

    public static boolean createThumbnailDir(int projectId) {
        File f = new File(getThumbnailsPath(projectId));
        return f.mkdirs();
    }

    public static boolean createVideoDir(int projectId) {
        File f = new File(getVideoPath(projectId));
        return f.mkdirs();
    }

    public static String getFileName(String path) {
        // With no slash, lastIndexOf gives -1 and the whole path comes back; a/b/clip.mp4 gives
        // clip.mp4.
        return path.substring(path.lastIndexOf("/") + 1);
    }

    public static String getThumbnailsPath(int projectId) {
        // Thumbnails live under the data directory, while audio and video live under the media
        // directory.
        return String.format(projectPathFormat, projectId, "thumbnails");
    }

    public static String getVideoPath(int projectId) {
        return String.format(mediaPathFormat, projectId, "video");
    }

    public static String getProjectDir(int projectId) {
        return VideoshopApp.storage.dataDir + "/projects/" + projectId;
    }

    public static String getProjectRootPath(int projectId) {
        return VideoshopApp.storage.mediaDir + "/" + projectId;
    }

    public static String getAudioFilePath(int projectId, String fileName) {
        return buildUniqueFilePath("audio", projectId, fileName);
    }

    public static String getVideoFilePath(int projectId, String fileName) {
        return buildUniqueFilePath("video", projectId, fileName);
    }

    public static String getVoiceFileName(String extension) {
        // The extension is appended as given, so it needs its own dot, for example .m4a.
        return String.format("voice_%s%s", getTimestamp(), extension);
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static void deleteRecursively(String fileName) {
        // A null name or a missing path is a silent no-op.
        if (fileName != null) {
            File file = new File(fileName);
            if (file.exists()) {
                deleteTree(file);
            }
        }
    }

    public static boolean deleteFile(String fileName) {
        if (fileName != null) {
            File file = new File(fileName);
            if (file.exists()) {
                // Returns false for a null name or a missing file, and File.delete also fails on a
                // non-empty directory.
                return file.delete();
            }
        }
        return false;
    }

    public static String getAudioPath(int projectId) {
        return String.format(mediaPathFormat, projectId, "audio");
    }

    private static void writeTextFile(String fullFileName, String text) {
        FileWriter writer;
        try {
            File path = new File(fullFileName);
            // FileWriter without an append flag truncates any existing file. Errors are printed
            // and reported but never thrown, so the caller cannot tell that the write failed.
            writer = new FileWriter(path);
            try {
                writer.append(text);
                writer.flush();
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            ErrorReporter.getInstance().report(e, FileUtils.class.getSimpleName());
        }
    }

    public static String getTimestamp() {
        Calendar date = Calendar.getInstance();
        // Fields are not zero-padded, and the month gets 1 added because Calendar months start at
        // 0. Two calls in the same second return the same text.
        return String.format("%s-%s-%s-%s-%s-%s",
                date.get(Calendar.YEAR),
                date.get(Calendar.MONTH) + 1,
                date.get(Calendar.DATE),
                String.valueOf(date.get(Calendar.HOUR_OF_DAY)),
                String.valueOf(date.get(Calendar.MINUTE)),
                String.valueOf(date.get(Calendar.SECOND)));
    }

    public static File getProjectSubDir(String group, int pId) {
        File file = new File(String.format(mediaPathFormat, pId, group));
        // The mkdirs result is ignored, and the File is returned whether or not the directory
        // could be made.
        file.mkdirs();
        return file;
    }

    private static String buildUniqueFilePath(String group, int projectId, String suffix) {
        String dirPath = String.format(mediaPathFormat, projectId, group);
        File dir = new File(dirPath);
        dir.mkdirs();
        // For example, group audio, project 3 and suffix .aac give
        // mediaDir/3/audio/<timestamp>-<ms>.aac, with the suffix placed right after the
        // milliseconds and no separator.
        return buildTimestampedPath(dirPath, suffix, true);
    }

    public static void createProjectDir(int projectId) {
        File projectDir = new File(getProjectDir(projectId));
        projectDir.mkdirs();
    }

    public static boolean clearDirectory(String fileName) {
        File file = new File(fileName);
        // Returns false for a missing path or a plain file, and true for an empty directory.
        if (!file.exists() || !file.isDirectory()) {
            return false;
        }
        String[] list = file.list();
        boolean result = true;
        // once a delete fails, the remaining entries are left in place
        for (String string : list) {
            // Entries are deleted one level deep only. File.delete fails on a non-empty
            // subdirectory, which makes the result false.
            boolean failed = !result || !new File(file, string).delete();
            result = !failed;
        }
        return result;
    }

    public static File createUniqueFile(File dir, String filename) {
        if (filename == null) {
            return null;
        }
        File file = new File(dir, filename);
        if (file.exists()) {
            String name;
            String extension;
            int dotIndex = filename.lastIndexOf('.');
            // dotIndex > 0 keeps a leading dot as part of the name, so .nomedia becomes
            // .nomedia(1) rather than (1).nomedia.
            if (dotIndex > 0) {
                name = filename.substring(0, dotIndex);
                extension = filename.substring(dotIndex);
            } else {
                name = filename;
                extension = "";
            }
            // append "(n)" before the extension until the name is free
            int counter = 0;
            // For example, if clip.mp4 and clip(1).mp4 both exist, the loop stops at clip(2).mp4.
            while (file.exists()) {
                counter++;
                filename = name + "(" + counter + ")" + extension;
                file = new File(dir, filename);
            }
        }
        try {
            // createNewFile returns false if the file appeared after the check, and that yields
            // null just as an IOException does.
            if (!file.createNewFile()) {
                return null;
            }
        } catch (IOException e) {
            ErrorReporter.getInstance().report(e, FileUtils.class.getSimpleName());
            e.printStackTrace();
            return null;
        }
        return file;
    }

    private static String buildFilePath(int projectId, String suffix, boolean appendOrder) {
        Calendar calendar = Calendar.getInstance();
        StringBuilder filePath = new StringBuilder();
        // Works like buildTimestampedPath but is rooted at the project data directory. Without the
        // millisecond part, two calls within one second give the same path.
        filePath.append(String.format("%s/%s", getProjectDir(projectId), getTimestamp()));

        if (appendOrder) {
            filePath.append("-");
            filePath.append(String.valueOf(calendar.get(Calendar.MILLISECOND)));
        }
        filePath.append(suffix);

        return filePath.toString();
    }

    private static String buildTimestampedPath(String basePath, String suffix, boolean appendOrder) {
        Calendar calendar = Calendar.getInstance();
        StringBuilder filePath = new StringBuilder();
        filePath.append(String.format("%s/%s", basePath, getTimestamp()));

        if (appendOrder) {
            filePath.append("-");
            filePath.append(String.valueOf(calendar.get(Calendar.MILLISECOND)));
        }
        filePath.append(suffix);

        return filePath.toString();
    }

    public static String buildProjectFilePath(int projectId, String fileName) {
        // For example, project 4 and name notes.json give
        // dataDir/projects/4/<timestamp>notes.json, with the name placed right after the
        // timestamp.
        return buildFilePath(projectId, fileName, false);
    }

    public static void copyUriToFile(Context context, Uri src, String dst) {

        BufferedOutputStream output = null;
        InputStream input = null;

        try {

            input = context.getContentResolver().openInputStream(src);
            // Opens with append false, so an existing destination is overwritten. Failures are
            // reported, and the method returns normally either way.
            output = new BufferedOutputStream(new FileOutputStream(dst, false));

            byte[] buf = new byte[1024];
            int numBytesRead;

            numBytesRead = input.read(buf);

            while (numBytesRead != -1) {

                output.write(buf, 0, numBytesRead);

                numBytesRead = input.read(buf);
            }
        } catch (IOException ex) {
            ErrorReporter.getInstance().report(ex, FileUtils.class.getSimpleName());
            ex.printStackTrace();
        } finally {
            try {
                // The input stream is closed before the output, and a failure while closing is
                // reported rather than thrown.
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException ex) {
                ErrorReporter.getInstance().report(ex, FileUtils.class.getSimpleName());
                ex.printStackTrace();
            }
        }
    }

    private static void deleteTree(File file) {
        // Children are removed before their parent because File.delete only removes empty
        // directories. The delete results are ignored.
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteTree(child);
            }
        }

        file.delete();
    }

    /**
     * Save crash report file.
     *
     * @param crashLog log message
     * @param filename prefix of the report file name
     * @return full file name.
     */
    public static String saveCrashReport(String crashLog, String filename) {

        // Reports go to dataDir/reports, which is created on first use. A report with the same
        // name is replaced, and the path is returned even if writeTextFile failed.
        File dir = new File(VideoshopApp.storage.dataDir, "reports");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String fullFileName = dir.getAbsolutePath() + "/" + filename + "_crashreport.txt";

        writeTextFile(fullFileName, crashLog);

        return fullFileName;

    }

    /**
     * Copy uri to new file in the project root dir.
     *
     * @return absolute path of the copy, or null on failure
     */
    static String copyUriToProject(Context context, int projectId, Uri src) {

        String fileName = getFileNameFromUri(src);

        // A null or empty name, such as one from a path ending in a slash, skips the copy and
        // returns null.
        if (!TextUtils.isEmpty(fileName)) {

            try {
                // The file keeps the uri's last path segment, so a uri path of /x/IMG.jpg becomes
                // mediaDir/<projectId>/IMG.jpg and overwrites any file already there.
                File dstFile = new File(getProjectRootPath(projectId) + File.separator + fileName);

                if (!dstFile.getParentFile().exists()) {
                    dstFile.getParentFile().mkdirs();
                }

                FileUtils.copyStreamToFile(context, src, dstFile);

                return dstFile.getAbsolutePath();
            } catch (Exception ex) {
                Logger.log(ex);
                ErrorReporter.getInstance().report(ex, FileUtils.class.getSimpleName());
            }
        }

        return null;
    }

    private static String getFileNameFromUri(Uri src) {

        if (src == null) {
            return null;
        }

        String str = src.getPath();
        if (str == null) {
            return null;
        }
        // Unlike getFileName, a path without any slash yields null instead of the whole string.
        int idx = str.lastIndexOf('/');
        if (idx != -1) {
            str = str.substring(idx + 1);
        } else {
            str = null;
        }

        return str;
    }

    private static void copyStreamToFile(Context context, Uri src, File dst) throws IOException {
        // try-with-resources closes both streams even when the copy throws, and the exception
        // still propagates to copyUriToProject.
        try (InputStream in = context.getContentResolver().openInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            byte[] buf = new byte[16384];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    public static String readStream(InputStream is) throws IOException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line gets \n appended, so \r\n endings become \n and the result always ends
                // with one: a\r\nb reads as a\nb\n. Closing the reader also closes the given
                // stream.
                sb.append(line).append("\n");
            }
        } finally {
            reader.close();
        }

        return sb.toString();
    }

    /**
     * Writes the media source's stream to the file.
     *
     * @return true if write successful
     */
    public static boolean writeMediaToFile(MediaSource src, File dst) {

        // Missing parent directories are created before the copy starts.
        dst.getParentFile().mkdirs();

        InputStream is = null;
        OutputStream os = null;

        try {

            final int BUFFER_SIZE = 8192;

            byte[] bytes = new byte[BUFFER_SIZE];
            Logger.debug("file size: %d", src.getSize());

            is = src.openStream();
            os = new FileOutputStream(dst);

            int bytesRead;

            while ((bytesRead = is.read(bytes)) != -1) {
                os.write(bytes, 0, bytesRead);
            }

            os.flush();
        } catch (IOException e) {
            Logger.error(e);
            ErrorReporter.getInstance().report(e, FileUtils.class.getSimpleName());
            // Returning false still runs the finally block, so both streams are closed.
            return false;
        }
        finally {

            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException ex) {
                ErrorReporter.getInstance().report(ex, FileUtils.class.getSimpleName());
                // A close failure returns false from the finally block, even after a successful
                // copy.
                return false;
            }
        }

        return true;
    }
}
