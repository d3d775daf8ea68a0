/*
 * Base state for an item drawn on a timeline: screen position, width, scale, and highlight and
 * selection flags, where -1 means unset. Subclasses supply audio or subtitle data. Reading and
 * setting the start time dispatch on whether the instance is an AudioItem or a SubtitleItem, and a
 * new start time is saved through the data object's update call.
 */
package unnamed;

import com.pribelio.app.entity.AudioData;
import com.pribelio.app.entity.SubtitleData;

import java.sql.SQLException;

public abstract class TimelineItem {
  /**
   * -1 marks an unset value; hasPosition and clearPosition rely on this sentinel.
   */
  private float x = -1;
  private float y = -1;
  private float height = -1;
  private float width = -1;
  private float scale = -1;
  private boolean highlighted;
  private boolean startTimeSet;

  @Deprecated
  public float getHeight() {
    return height;
  }

  @Deprecated
  public void setHeight(float height) {
    this.height = height;
  }

  public float getScale() {
    return scale;
  }

  public void setScale(float scale) {
    this.scale = scale;
  }

  public float getWidth() {
    return width;
  }

  public float getX() {
    return x;
  }

  public float getY() {
    return y;
  }

  public boolean hasPosition() {
    return x != -1 && y != -1;
  }

  public AudioData getAudio() {
    return null;
  }

  public boolean isAudio() {
    return this instanceof AudioItem;
  }

  public boolean isSubtitle() {
    return this instanceof SubtitleItem;
  }

  public boolean isHighlighted() {
    return highlighted;
  }

  public SubtitleData getSubtitle() {
    return null;
  }

  /**
   * The box runs from the stored x and y by the passed width and height, inclusive on every edge;
   * e.g. an item at (10,20) tested with 50×30 accepts (60,50).
   */
  public boolean hitTest(float x, float y, int width, int height) {
    if (x >= this.x && x <= this.x + width && y >= this.y && y <= this.y + height) {
      return true;
    }
    return false;
  }

  public void clearPosition() {
    this.x = this.y = -1;
  }

  public void resetScale() {
    scale = -1;
  }

  public void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public void setHighlighted(boolean highlighted) {
    this.highlighted = highlighted;
  }

  /**
   * Returns -1 for items that are neither subtitles nor audio.
   */
  public long getStartTime2() {
    if (isSubtitle()) {
      return getSubtitle().getStartTime();
    } else if (isAudio()) {
      return getAudio().getStartTime();
    }
    return -1;
  }

  /**
   * Stores the new start time, then calls update, which can throw SQLException; other kinds of
   * item are left untouched.
   */
  public void setStartTime(long startTime) throws SQLException {
    if (isSubtitle()) {
      SubtitleData subtitle = getSubtitle();
      subtitle.setStartTime(startTime);
      subtitle.update();
    } else if (isAudio()) {
      AudioData audio = getAudio();
      audio.setStartTime(startTime);
      audio.update();
    }
  }

  /**
   * Selection is kept in the startTimeSet field.
   */
  public boolean isSelected() {
    return startTimeSet;
  }

  public void setSelected(boolean set) {
    startTimeSet = set;
  }

  public void setWidth(float width) {
    this.width = width;
  }

  public void setScale(float current, float max) {
    scale = current;
  }
}
