/*
 * Maps one audio item of a video project to the "audio_data" table through OrmLite, and offers
 * checks and derived values that the duration logic in AudioDataManager relies on. Times are int
 * or long values, and the file is trimmed by offsetStart and offsetEnd. A derived start time adds
 * the global intro duration to the stored one. Each item belongs to one project through a foreign
 * key that is loaded automatically.
 */
package com.pribelio.app.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Locale;

import unnamed.VideoSettings;

@DatabaseTable(tableName = "audio_data")
public class AudioData extends BaseDaoEnabled<AudioData, Integer> {

  /**
   * Integer codes stored in the "type" column; isSoundTrack and isUnboundedSound split these five
   * codes into two groups that do not overlap.
   */
  public static final int TYPE_MUSIC = 0;
  public static final int TYPE_TRACK = 1;
  public static final int TYPE_SOUND = 2;
  public static final int TYPE_VOICE = 3;
  public static final int TYPE_CLIP_TRACK = 4;

  /**
   * Fade columns hold an int flag, and only the value 1 counts as on in isFadeIn and isFadeOut.
   */
  private static final int FADE_ON = 1;

  public static final String VOLUME = "audio_data_volume";
  public static final String TYPE = "audio_data_type";
  public static final String TITLE = "audio_data_title";

  /**
   * Generated by the database on create; it stays 0 until the row is stored.
   */
  @DatabaseField(columnName = "id", generatedId = true)
  private int mId;
  @DatabaseField(dataType=DataType.STRING, columnName = "file")
  private String mFile;
  /**
   * Volume as a percentage, 100 by default; getVolumeScalar turns it into a factor.
   */
  @DatabaseField(dataType=DataType.INTEGER, columnName = "volume")
  private int mVolume = 100;
  @DatabaseField(dataType=DataType.INTEGER, columnName = "duration")
  private int mDuration;
  @DatabaseField(dataType=DataType.STRING, columnName = "title")
  private String mTitle;
  @DatabaseField(dataType=DataType.INTEGER, columnName = "type")
  private int mType;
  @DatabaseField(dataType=DataType.LONG, columnName = "start_time")
  private long mStartTime;
  @DatabaseField(dataType=DataType.INTEGER, columnName = "offset_start")
  private int mOffsetStart;
  @DatabaseField(dataType=DataType.INTEGER, columnName = "offset_end")
  private int mOffsetEnd;
  @DatabaseField(dataType=DataType.INTEGER, columnName = "fade_in")
  private int mFadeIn;
  @DatabaseField(dataType=DataType.INTEGER, columnName = "fade_out")
  private int mFadeOut;
  /**
   * foreignAutoRefresh loads the referenced project whenever this row is read, so getProject
   * returns a filled object rather than one with only its id.
   */
  @DatabaseField(columnName = "project_id", foreign = true, foreignAutoRefresh = true)
  private VideoProject mProject;

  public AudioData()
  {}

  @Override
  public boolean equals(Object obj) {
    // Equality compares only ids, so any two unsaved items, both with id 0, compare equal.
    return obj instanceof AudioData
        && ((AudioData)obj).mId == mId;
  }

  @Override
  public String toString() {
    return String.format(Locale.US, "AudioData: %s,duration=%d,vol=%d,type=%s,startTime=%d,offsetStart=%d,offsetEnd=%d,fadeIn=%d,fadeOut=%d",
        mFile, mDuration, mVolume, mType, mStartTime, mOffsetStart, mOffsetEnd, mFadeIn, mFadeOut);
  }

  /**
   * Copies every mapped field except the id, so the copy stays at id 0 and gets a new row when
   * created. It uses getPureStartTime so the intro offset is not added twice, and the project
   * reference is shared rather than copied.
   */
  public AudioData(AudioData audioData) {
    setDao(audioData.getDao());
    mDuration = audioData.getDuration();
    mFadeIn = audioData.getFadeIn();
    mFadeOut = audioData.getFadeOut();
    mFile = audioData.getFile();
    mOffsetEnd = audioData.getOffsetEnd();
    mOffsetStart = audioData.getOffsetStart();
    mProject = audioData.getProject();
    mStartTime = audioData.getPureStartTime();
    mTitle = audioData.getTitle();
    mType = audioData.getType();
    mVolume = audioData.getVolume();
  }

  /**
   * End point in the source file for the current duration, for example offsetStart 500 plus
   * duration 1500 gives 2000.
   */
  public int getAdjustedOffsetEnd() {
    return getOffsetStart() + getDuration();
  }

  public int getDuration() {
    return mDuration;
  }

  public int getFadeIn() {
    return mFadeIn;
  }

  public int getFadeOut() {
    return mFadeOut;
  }

  public String getFile() {
    return mFile;
  }

  public int getId() {
    return mId;
  }

  /**
   * Longest length the trimmed file can play, for example offsetEnd 4000 minus offsetStart 1000
   * gives 3000; AudioDataManager uses it to cap durations.
   */
  public int getMaxDuration() {
    return mOffsetEnd - mOffsetStart;
  }

  public int getOffsetEnd() {
    return mOffsetEnd;
  }

  public int getOffsetStart() {
    return mOffsetStart;
  }

  public VideoProject getProject() {
    return mProject;
  }

  public long getPureStartTime() {
    return mStartTime;
  }

  /**
   * Timeline position including the intro, for example a stored 2000 with a 3000 intro gives 5000;
   * the setter takes the value without the intro.
   */
  public long getStartTime() {
    return mStartTime + VideoSettings.getInstance().getIntroDuration();
  }

  public String getTitle() {
    return mTitle;
  }

  public int getType() {
    return mType;
  }

  public int getVolume() {
    return mVolume;
  }

  public float getVolumeScalar() {
    // Converts the percentage to a factor, for example 80 becomes 0.8.
    return mVolume / 100f;
  }

  @Override
  public int hashCode() {
    // Every call throws, so an AudioData cannot be a HashMap key or a HashSet element.
    throw new RuntimeException("hashCode not designed");
  }

  public boolean isFadeIn() {
    return mFadeIn == FADE_ON;
  }

  public boolean isFadeOut() {
    return mFadeOut == FADE_ON;
  }

  public boolean isFromAssets() {
    // Paths with the "Sounds/" prefix are treated as bundled assets rather than files on storage.
    return mFile.startsWith("Sounds/");
  }

  public boolean isSoundTrack() {
    // Music and track items are the bounded group: AudioDataManager ends each one where the next
    // item begins.
    return mType == TYPE_MUSIC || mType == TYPE_TRACK;
  }

  public boolean isUnboundedSound() {
    // Sound, voice and clip-track items may overlap others, so their durations are limited only by
    // the video end.
    return mType == AudioData.TYPE_SOUND
        || mType == AudioData.TYPE_VOICE
        || mType == AudioData.TYPE_CLIP_TRACK;
  }

  public boolean isVoice() {
    return mType == TYPE_VOICE;
  }

  public void setDuration(int duration) {
    mDuration = duration;
  }

  public void setFadeIn(int fadeIn) {
    mFadeIn = fadeIn;
  }

  public void setFadeOut(int fadeOut) {
    mFadeOut = fadeOut;
  }

  public void setFile(String file) {
    mFile = file;
  }

  public void setId(int id) {
    mId = id;
  }

  public void setOffsetEnd(int offsetEnd) {
    mOffsetEnd = offsetEnd;
  }

  public void setOffsetStart(int offsetStart) {
    mOffsetStart = offsetStart;
  }

  public void setProject(VideoProject project) {
    mProject = project;
  }

  public void setStartTime(long startTime) {
    mStartTime = startTime;
  }

  public void setTitle(String title) {
    mTitle = title;
  }

  public void setType(int type) {
    mType = type;
  }

  public void setVolume(int volume) {
    mVolume = volume;
  }
}
