/*
 * Base class for a layer that overlays project details on a frame: title, author, place and dates.
 * The project is fixed at construction, and the getters read it each time they are called.
 * Subclasses draw with a time in milliseconds and use the fade helpers to turn that time into an
 * opacity from 0 to 1. applyAlpha pushes that opacity to a view group and its direct children.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pribelio.app.entity.VideoProject;

public abstract class ProjectOverlay extends Layer {
  private float alpha;
  private VideoProject project;

  public ProjectOverlay(Context context, float scale, int width, int height, VideoProject project) {
    super(context, width, height);
    this.project = project;
  }

  public abstract void draw(Canvas canvas, long time);

  public abstract void update();

  /**
   * Does nothing when alpha equals the last value applied. The field starts at 0, so a first call
   * with 0 does not touch the views.
   */
  protected void applyAlpha(ViewGroup layout, float alpha) {
    if (this.alpha != alpha) {
      this.alpha = alpha;
      for (int i = 0; i < layout.getChildCount(); ++i) {
        layout.getChildAt(i).setAlpha(alpha);
      }
      layout.setAlpha(alpha);
    }
  }

  public String getAuthor() {
    return this.project.getAuthor();
  }

  public String getFormattedOutputDate() {
    return TimeFormatter.formatDate(this.project.getOutputVideoDate());
  }

  public String getPlace() {
    return this.project.getPlace();
  }

  public String getCurrentFormattedDate() {
    return TimeFormatter.formatDate(TimeFormatter.now());
  }


  public String getTitle() {
    return this.project.getTitle();
  }

  /**
   * The end time is used as the start of the fade-out, so the value falls to 0 by endMsec plus
   * fadeDuration.
   */
  protected float getFadeValue(long timeMsec, int startMsec, int endMsec, int fadeDuration) {
    return this.getFadeInOutProgress(timeMsec, startMsec, endMsec, fadeDuration, fadeDuration);
  }

  /**
   * Measures with unspecified size specs, so the width is the text's natural width. For example,
   * text size 40, scale 100 and measured width 200 give 20.
   */
  protected static float measureTextScale(TextView textView, float scale) {
    final float ts = textView.getTextSize();
    textView.measure(0, 0);
    return ts * scale / textView.getMeasuredWidth();
  }

  /**
   * For example, with a start of 1000 and a duration of 500, times 900, 1250 and 1600 give 0, 0.5
   * and 1.
   */
  protected float getFadeInProgress(long timeMS, int fadeStartMS, int fadeDuration) {

    if (timeMS < fadeStartMS) {
      return 0.0f;
    }

    if (timeMS >= fadeStartMS && timeMS < fadeStartMS + fadeDuration) {

      final float progress = (float)(timeMS - fadeStartMS) / (float)fadeDuration;

      return (progress > 1.0f)?1.f:progress;
    }

    return 1.0f;
  }

  /**
   * This mirrors the fade-in: with a start of 1000 and a duration of 500, time 1250 gives 0.5 and
   * time 1500 or later gives 0.
   */
  protected float getFadeOutProgress(final long timeMS, final int fadeStartMS, final int fadeOutDuration) {
    if(timeMS < fadeStartMS){
      return 1.0f;
    }

    if(timeMS >= fadeStartMS && timeMS < fadeStartMS + fadeOutDuration){
      final float progress = 1.0f - (float)(timeMS - fadeStartMS)/ (float)fadeOutDuration;
      return (progress > 1.0f)?1.0f:progress;
    }

    return 0.0f;
  }

  /**
   * Returns -1 outside the whole fade span. With fade-in 1000+500 and fade-out 3000+500, times
   * 500, 1250, 2000, 3250 and 4000 give -1, 0.5, 1, 0.5 and -1.
   */
  protected float getFadeInOutProgress(final long timeMS, final int fadeInStartMS, final int fadeOutStartMS, final int fadeInDuration, final int fadeOutDuration) {

    if(timeMS >= fadeInStartMS && timeMS < fadeInStartMS + fadeInDuration){

      final float result = (float)(timeMS - fadeInStartMS)/ (float)fadeInDuration;
      return (result > 1.0f)?1.f:result;
    }

    if (timeMS < fadeInStartMS + fadeInDuration || timeMS >= fadeOutStartMS) {
      if (timeMS >= fadeOutStartMS && timeMS <= fadeOutStartMS + fadeOutDuration) {

        final float result = 1.0f - (float)(timeMS - fadeOutStartMS)/ (float)fadeOutDuration;
        return result < 0.0f?0.0f:result;
      }

      return -1.0f;
    }
    return 1.f;
  }
}
