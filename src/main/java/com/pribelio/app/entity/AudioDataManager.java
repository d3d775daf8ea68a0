/*
 * Recomputes and saves the durations of a project's audio items so that none plays past its
 * allowed end. Soundtrack items (music and track) end where the next item starts, while other
 * items run until the video ends, and every duration is also capped at the trimmed file length.
 * Changed items are written through their own DAO with update(). For a new item,
 * updateDurationsBeforeAdd sets its duration only in memory and saves any shortened neighbours.
 */
package com.pribelio.app.entity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.ErrorReporter;
import unnamed.Logger;

public class AudioDataManager {

  public static class AudioDataAscComparator implements Comparator<AudioData> {
    @Override
    public int compare(AudioData lhs, AudioData rhs) {
      // Orders items by start time including the intro offset, earliest first.
      return (int)(lhs.getStartTime() - rhs.getStartTime());
    }
  }

  public static List<AudioData> getTracksAndMusicList(Collection<AudioData> source) {
    List<AudioData> list = new ArrayList<AudioData>();
    if (source == null) {
      return list;
    }

    for(AudioData data : source) {
      if (data.isSoundTrack()) {
        list.add(data);
      }
    }
    return list;
  }

  private static int getValidAudioDuration(AudioData audioData, long startTime) {
    // Duration from this item's start up to a limit, capped at the file length; for example start
    // 1000, limit 5000 and max 3000 give 3000 rather than 4000.
    int validDuration = (int)(startTime - audioData.getStartTime());
    if (audioData.getMaxDuration() < validDuration) {
      validDuration = audioData.getMaxDuration();
    }
    return validDuration;
  }

  private static void updateAudioDuration(AudioData curData, long endTime) {
    int oldDuration = curData.getDuration();
    int newDuration = getValidAudioDuration(curData, endTime);
    // Writes to the database only when the duration changed; if update fails, the new value is
    // still kept in memory.
    if (oldDuration != newDuration) {
      curData.setDuration(newDuration);

      try {
        curData.update();
      }
      catch (SQLException e) {
        Logger.log(e);
        ErrorReporter.getInstance().report(e, AudioDataManager.class.getSimpleName());
      }
    }
  }

  /**
   * Expects the list sorted by start time: a soundtrack item ends at the next item's start,
   * whatever its type, other items end at the video end, and the last item always ends at the
   * video end.
   */
  public static void updateBoundedAudioDurations(List<AudioData> audioList, int videoDuration) {
    if (audioList == null || audioList.size() <= 0) {
      return;
    }

    for (int i = 0; i < audioList.size() - 1; ++i) {
      AudioData curData = audioList.get(i);
      if (curData.isSoundTrack()) {
        updateAudioDuration(curData, audioList.get(i + 1).getStartTime());
      }
      else {
        updateAudioDuration(curData, videoDuration);
      }
    }
    // last item
    updateAudioDuration(audioList.get(audioList.size() - 1), videoDuration);
  }

  public static void updateDurationsBeforeAdd(AudioData newData, Collection<AudioData> audioList, int videoDuration) {
    long startTime = newData.getStartTime();
    int newDuration = newData.getMaxDuration();
    // Caps the new item at the video end, for example start 8000, max 5000 and video 10000 give
    // 2000.
    if (videoDuration < startTime + newDuration) { // end of video
      newDuration = (int)(videoDuration - startTime);
    }

    if (audioList != null && audioList.size() > 0) {
      List<AudioData> sourceList = getTracksAndMusicList(audioList);
      if (sourceList.size() > 0) {
        Collections.sort(sourceList, new AudioDataAscComparator());
        AudioData lastData = sourceList.get(sourceList.size() - 1);
        // If some soundtrack starts at or after the new item, the new item is cut at the first one
        // that starts strictly later, and the soundtrack just before it is cut at the new start;
        // otherwise the latest soundtrack is cut at the new start.
        if (lastData.getStartTime() >= startTime) {
          for(int i = 0; i < sourceList.size(); ++i) {
            AudioData curData = sourceList.get(i);
            if (curData.getStartTime() > startTime) { // insert to middle of list
              // This replaces the video-end cap computed above with the limit from the next
              // soundtrack's start.
              newDuration = getValidAudioDuration(newData, curData.getStartTime());
              if (i > 0) {
                updateAudioDuration(sourceList.get(i - 1), startTime);
              }
              break;
            }
            // current is before new
          }
        }
        else {
          updateAudioDuration(lastData, startTime);
        }
      }
    }
    // Set only in memory; the caller stores the new item.
    newData.setDuration(newDuration);
  }

  public static void updateUnboundedAudioDurations(Collection<AudioData> audioList, int videoDuration) {
    // Items are not sorted here, since every unbounded item is capped only by the video end and
    // the file length.
    if (audioList == null || audioList.size() <= 0) {
      return;
    }
    for(AudioData curData : audioList) {
      if (curData.isUnboundedSound()) {
        updateAudioDuration(curData, videoDuration);
      }
    }
  }
}
