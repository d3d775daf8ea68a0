/*
 * Holds one fixed maximum frame rate of 60.
 */
package unnamed;

public class FrameRates {

  private static final int maxFrameRate = 60;

  public static int getMaxFrameRate() {
    return FrameRates.maxFrameRate;
  }


}
