/*
 * Encodes generated sine tones with LameUtil and checks the MP3 it writes by walking its frame
 * headers. tone builds the input file, frames reads the output back into its sample rate and total
 * sample count, and each test compares those with the tone's rate and length.
 */
package com.obmemex.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** In the sandbox of the upload tests, which load the same native library. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LameUtilTest {

    /**
     * MPEG-1 Layer III bitrates in kbps, indexed by the header's four-bit bitrate field; index 0
     * is the free-format slot.
     */
    private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    /**
     * MPEG-1 sample rates in Hz, indexed by the header's two-bit sample-rate field.
     */
    private static final int[] RATES = {44100, 48000, 32000};

    /** A 440 Hz tone of the given length as 16-bit little-endian PCM, interleaved when stereo. */
    private static File tone(int sampleRate, int channels, double seconds, boolean wave) throws Exception {
        int frames = (int) (sampleRate * seconds);
        // For a wave file the first 44 bytes stay zero as room for the header; 48000 Hz mono for 2
        // s is 96000 frames, or 192000 bytes of samples.
        ByteBuffer pcm = ByteBuffer.allocate((wave ? 44 : 0) + frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        if (wave) {
            pcm.position(44);
        }
        for (int i = 0; i < frames; i++) {
            // An amplitude of 12000 stays inside the signed 16-bit range, and every channel of a
            // frame gets the same sample.
            short sample = (short) (12000 * Math.sin(2 * Math.PI * 440 * i / sampleRate));
            for (int c = 0; c < channels; c++) {
                pcm.putShort(sample);
            }
        }
        File file = File.createTempFile("tone", wave ? ".wav" : ".pcm");
        Files.write(file.toPath(), pcm.array());
        return file;
    }

    /** The MPEG-1 Layer III frames of the file: each frame's sample rate, and their total samples. */
    private static long[] frames(File mp3) throws Exception {
        byte[] data = Files.readAllBytes(mp3.toPath());
        long samples = 0;
        long rate = -1;
        int offset = 0;
        while (offset + 4 <= data.length) {
            int header = ByteBuffer.wrap(data, offset, 4).getInt();
            // The top 15 bits must read as frame sync, MPEG-1 and Layer III; the mask drops the
            // CRC-protection bit, so either setting of it passes.
            assertEquals("frame sync at " + offset, 0xFFFA, (header >>> 16) & 0xFFFE);
            int bitrate = BITRATES[(header >>> 12) & 0xF] * 1000;
            int sampleRate = RATES[(header >>> 10) & 0x3];
            int padding = (header >>> 9) & 0x1;
            // Every frame must have the same sample rate as the first one.
            assertTrue(rate == -1 || rate == sampleRate);
            rate = sampleRate;
            // Each MPEG-1 Layer III frame holds 1152 samples.
            samples += 1152;
            // Frame length in bytes: 96 kbps at 48000 Hz gives 144 * 96000 / 48000 = 288, while
            // 128 kbps at 44100 Hz truncates 417.96 to 417; one more byte is added when the
            // padding bit is set.
            offset += 144 * bitrate / sampleRate + padding;
        }
        // The frames must end exactly at the end of the file, so any trailing bytes fail here.
        assertEquals(data.length, offset);
        return new long[]{rate, samples};
    }

    @Test
    public void pcmBecomesAnMp3OfItsRateAndLength() throws Exception {
        File mp3 = File.createTempFile("tone", ".mp3");
        // Two seconds of 48000 Hz mono is 96000 samples, the lower bound checked below.
        LameUtil.pcm2mp3withParm(tone(48000, 1, 2.0, false).getPath(), false, mp3.getPath(), 48000, 1, 96, LameUtil.QUALITY_MIDDLE);
        long[] found = frames(mp3);
        assertEquals(48000, found[0]);
        // LAME adds its encoder delay and fills the last frame: at most three frames more.
        assertTrue(found[1] + " samples", found[1] >= 96000 && found[1] <= 96000 + 3 * 1152);
    }

    @Test
    public void waveFileBecomesAnMp3AtTheDefaults() throws Exception {
        File mp3 = File.createTempFile("tone", ".mp3");
        // Stereo wave input at the encoder's defaults; 44100 Hz for 1 s gives the 44100-sample
        // lower bound.
        LameUtil.pcm2mp3(tone(44100, 2, 1.0, true).getPath(), true, mp3.getPath());
        long[] found = frames(mp3);
        assertEquals(44100, found[0]);
        assertTrue(found[1] + " samples", found[1] >= 44100 && found[1] <= 44100 + 3 * 1152);
        assertTrue(LameUtil.getVersion().matches("\\d+\\.\\d+.*"));
    }
}
