package com.obmemex.circle.Utily;

/**
 * AudioFromVideo keeps one; the decoded PCM goes to the fan as MP3 through LameUtil, so no WAV is
 * written and it holds nothing yet.
 */
public class PcmToWavUtil {
}
