/*
 * Loads video and photo entries from the device's media store on a background task, builds one
 * list per type plus a merged list, and handles selection and import for the picker screen. start
 * must run first: it fetches the active project and fixes the insertion index before loadMedia
 * fills the lists that showItems, selectItem and importSelected read. Each MediaItem object is
 * shared between its type list and allItems, so selection flags and removals match across tabs.
 * selectItem caps the total project duration, and importSelected hands the chosen items to
 * ProjectEditor and passes the new clip ids to the view.
 */
package unnamed;

import android.database.Cursor;

import com.pribelio.app.VideoProjectScope;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.activity.GalleryPickerActivity;
import com.pribelio.app.video.ProjectEditor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class GalleryPickerPresenter extends BasePresenter<GalleryPickerActivity> {

  /**
   * Merged list ordered by media id, highest first; it holds the same instances as videoItems and
   * photoItems.
   */
  private List<MediaItem> allItems;
  private List<MediaItem> videoItems;
  private List<MediaItem> photoItems;
  /**
   * Items in the order they were picked; queryMedia recreates it empty, so it stays null until
   * loading has begun.
   */
  private List<MediaItem> selectedItems;
  private VideoProject project;
  /**
   * Clip position where imported items go; start turns -1 into the current clip count.
   */
  private int insertIndex;

  private void loadMedia() {
    TaskRunner.execute(new BackgroundTask<Boolean>(getView()) {
      @Override
      public void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // Runs once queryMedia has finished in the background; the video tab is shown first.
        GalleryPickerPresenter.this.getView().showAllItems(allItems);
        showItems(MediaItem.MediaType.VIDEOS);
      }

      @Override
      public Boolean doInBackground() throws Exception {
        queryMedia();

        return true;
      }

      @Override
      public boolean keepAlive() {
        return true;
      }
    });
  }

  /**
   * <p>Create MediItems (list of photos and videos).</p>
   * <p>Use single MediItem instance for video and photo list and for:</p>
   * <p>allItems (union list of all photos and videos).</p>
   */
  private void queryMedia() {
    // Keyed by media id so that allItems comes out sorted by id; a photo whose id equals a video's
    // id replaces that video in this map only.
    TreeMap<Integer, MediaItem> medias = new TreeMap<>();

    selectedItems = new ArrayList<>();
    videoItems = new ArrayList<>();
    Cursor cursor = MediaQuery.queryVideos(getView());
    if (cursor != null) {
      int count = cursor.getCount();
      // Video columns are path, duration, id; rows with zero duration or with no file on disk are
      // skipped.
      for (int i = 0; i < count; i++) {
        cursor.moveToPosition(i);
        String path = cursor.getString(0);
        int duration = cursor.getInt(1);
        int id = cursor.getInt(2);
        if (duration > 0 && FileUtils.fileExists(path)) {
          MediaItem item = new MediaItem(id, MediaItem.MediaType.VIDEOS, path, duration);
          videoItems.add(item);
          medias.put(id, item);
        }
      }
      cursor.close();
    }

    photoItems = new ArrayList<>();
    cursor = MediaQuery.queryPhotos(getView());
    if (cursor != null) {
      int count = cursor.getCount();
      for (int i = 0; i < count; i++) {
        cursor.moveToPosition(i);
        // Photo columns are ordered id then path, unlike the video cursor.
        int id = cursor.getInt(0);
        String path = cursor.getString(1);
        if (FileUtils.fileExists(path)) {
          MediaItem.MediaType type = MediaItem.MediaType.PHOTOS;
          // GIF files get the VIDEOS type but are still added to photoItems.
          if (path.toLowerCase().endsWith(".gif")) {
            type = MediaItem.MediaType.VIDEOS;
          }
          MediaItem item = new MediaItem(id, type, path, 0);
          photoItems.add(item);
          medias.put(id, item);
        }
      }
      cursor.close();
    }

    // descendingMap yields the highest id first, and Collections.list copies those values into a
    // new ArrayList.
    allItems = Collections.list(Collections.enumeration(medias.descendingMap().values()));
  }

  private void loadActiveProject() {
    project = VideoProjectScope.getInstance().getActiveProject(getView());
    if (project == null) {
      Logger.log(new RuntimeException("VideoProjectScope.getActiveProject() is empty!"));
      getView().onProjectMissing();
    }
  }

  public void onMediaLoaded() {
    // allItems is null until a media query has run, so nothing is pruned before then.
    if (allItems != null) {
      removeMissing(videoItems);
      removeMissing(photoItems);

      getView().refreshList();
    }
  }

  public void importSelected() {
    // With an empty or null selection the view still gets onClipsImported, with null ids and
    // append false.
    if (selectedItems != null && selectedItems.size() > 0) {
      ProjectEditor projectEditor = new ProjectEditor(getView(), project);
      projectEditor.setListener(new ProjectEditor.ImportCallback() {
        @Override
        public void onClipsAdded(List<VideoClip> result, boolean append) {
          // Collects the ids of the created clips; a null result sends nothing to the view.
          ArrayList<Integer> ints = new ArrayList<>();
          if (result != null) {
            for (VideoClip clip : result) {
              ints.add(clip.getId());
            }
            getView().onClipsImported(ints, append);
          }
        }

        @Override
        public void onCancel() {
          Logger.debug("cancel importing video clips");
        }

        @Override
        public void onError(Exception e) {
          // do nothing
        }
      });
      projectEditor.importClipsWithCallback(selectedItems, insertIndex);
    } else {
      getView().onClipsImported(null, false);
    }
  }

  /**
   * Add or remove MediaItem in/from selectedItems list depending on selected state.
   * @param item MediaItem to check.
   */
  private void toggleSelection(MediaItem item) {
    if (item.isSelected()) {
      selectedItems.add(item);
    } else {
      selectedItems.remove(item);
    }
  }

  public void start(int insertIndex) {
    loadActiveProject();

    // -1 means append: with 5 clips in the project insertIndex becomes 5; if no project was found,
    // -1 is kept.
    if (insertIndex == -1) {
      if (project != null) {
        insertIndex = project.getClipList().size();
      }
    }
    this.insertIndex = insertIndex;
    loadMedia();
  }

  public void showItems(MediaItem.MediaType mediaType) {
    switch (mediaType) {
      case VIDEOS:
        getView().displayItems(mediaType, videoItems);
        break;
      case PHOTOS:
        getView().displayItems(mediaType, photoItems);
        break;
      case ALL:
        getView().displayItems(mediaType, allItems);
        break;
    }
  }

  public void selectItem(MediaItem item) {
    if (project == null) {
      getView().onProjectMissing();
      return;
    }

    // The file check applies only when selecting, so an item whose file has gone can still be
    // deselected.
    if (!item.isSelected() && (item.getPath() == null || !new File(item.getPath()).exists())) {
      getView().onFileMissing();
      return;
    }

    item.setSelected(!item.isSelected());

    // Total is the project duration plus the candidate plus every already selected item, photos
    // counting as project.getPhotoDuration. E.g. a 3,500,000 ms project plus a 200,000 ms clip
    // gives 3,700,000, which exceeds 3,600,000, so the selection is undone.
    int duration = project.getDuration() + (item.getType() == MediaItem.MediaType.PHOTOS ? project.getPhotoDuration() : item.getDuration());
    for (MediaItem i : selectedItems) {
      duration += i.getType() == MediaItem.MediaType.PHOTOS ? project.getPhotoDuration() : i.getDuration();
    }
    // limit the project to one hour
    if (item.isSelected() && duration > 3600000) {
      // The flag was flipped before the sum, so it is reverted here and selectedItems stays
      // unchanged.
      item.setSelected(false);
      getView().onDurationExceeded();
    } else {
      toggleSelection(item);
    }
  }

  private void removeMissing(List<MediaItem> list) {
    Iterator<MediaItem> it = list.iterator();
    while (it.hasNext()) {
      MediaItem item = it.next();
      // Removing through the iterator avoids ConcurrentModificationException; the same instance is
      // also dropped from allItems.
      if (!FileUtils.fileExists(item.getPath())) {
        allItems.remove(item);
        it.remove();
      }
    }
  }
}
