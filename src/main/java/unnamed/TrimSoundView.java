package unnamed;

import com.pribelio.app.entity.AudioData;

/**
 * The sound trim screen as its presenter sees it.
 */
public interface TrimSoundView {

    /**
     * Shows the audio's title, range and fades before the waveform is ready.
     */
    void bindAudioData(AudioData audio);

    /**
     * peakValues are the waveform peaks across the whole file of totalSampleCount samples.
     */
    void onWaveformLoaded(AudioData audio, long totalSampleCount, float[] peakValues);
}
