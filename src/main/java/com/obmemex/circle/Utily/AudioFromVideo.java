/*
 * Decodes one chosen track of a media file and writes the raw decoded bytes to a file on a
 * background thread, then sends a broadcast when it is done. The constructor opens the source,
 * selects the track, and configures and starts a decoder for the track's MIME type. start hands
 * the extractor and the decoder to a worker thread. The worker alternates between feeding samples
 * and draining output until the decoder signals end of stream. On a normal finish, the worker
 * stops and releases both the decoder and the extractor.
 */
package com.obmemex.circle.Utily;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

//提取视频中的音频

public class AudioFromVideo {

    private String video;    //被提取的源视频文件
    /**
     * Index of the track to decode, as numbered by MediaExtractor; the caller chooses it.
     */
    private int soundTrackIndex;
    private MediaFormat format;
    private MediaExtractor extractor;
    private String mime;
    private MediaCodec codec;
    /**
     * Path of the output file that receives the decoded bytes unchanged.
     */
    private String audio;
    /**
     * Used by the worker to send the completion broadcast.
     */
    private Context mContext;
    private PcmToWavUtil pcmToWavUtil = new PcmToWavUtil();

    public AudioFromVideo(String video,String audio,Context context,int track){

        this.audio = audio;
        this.soundTrackIndex = track;
        this.video = video;
        this.mContext = context;
        extractor = new MediaExtractor();
        // init runs here, so the decoder has already started by the time start is called.
        init();
    }

    /**
     * Only IOException is caught and printed; any other exception thrown here propagates out of
     * the constructor.
     */
    public void init(){
        try {
            extractor.setDataSource(video);
            format = extractor.getTrackFormat(soundTrackIndex);
            extractor.selectTrack(soundTrackIndex);
            mime = format.getString(MediaFormat.KEY_MIME);
            codec = MediaCodec.createDecoderByType(mime);
            // With no surface and no crypto, decoded output comes back in byte buffers.
            codec.configure(format, null, null, 0);
            codec.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void start(){
        // init leaves no decoder when the file can't be read or has no decoder for its sound.
        if (codec != null)
            new AudioService(codec, extractor, audio,mContext).start();
    }

    /**
     * Runs the decode loop off the caller's thread, using the extractor and decoder passed in.
     */
    private class AudioService extends Thread{

        private MediaCodec codec;
        private MediaExtractor extractor;
        private String destFile;
        private ByteBuffer[] aInputBuffers;
        private ByteBuffer[] aOutputBuffers;

        private Context mContext;
        AudioService(MediaCodec codec, MediaExtractor extractor, String audioPath, Context context){
            this.codec = codec;
            this.extractor = extractor;
            this.destFile = audioPath;
            this.mContext = context;
            // The buffer arrays are fetched once here. The output array is fetched again in the
            // loop when the decoder reports that it changed.
            aInputBuffers = codec.getInputBuffers();
            aOutputBuffers = codec.getOutputBuffers();
        }

        @Override
        public void run() {
            OutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(new File(destFile));
                // Once this is set, no more input buffers are requested.
                boolean inputEnded = false;

                while (true){
                    // Timeout 0 is non-blocking. While no input buffer is free, or once the track
                    // has ended, the pass only drains the output.
                    int index = inputEnded ? -1 : codec.dequeueInputBuffer(0);
                    if(index >= 0) {
                        int ret = extractor.readSampleData(aInputBuffers[index], 0);
                        // -1 marks the end of the track, which is queued to the decoder so that
                        // it hands out the rest of its output.
                        inputEnded = ret == -1;
                        // The end-of-stream buffer carries no data, so its time is 0 and its size
                        // is 0.
                        long presentationTimeUs = inputEnded ? 0 : extractor.getSampleTime();
                        int flags = inputEnded ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : extractor.getSampleFlags();
                        extractor.advance();
                        // Math.max turns the -1 end marker into a size of 0.
                        codec.queueInputBuffer(index, 0, Math.max(ret, 0), presentationTimeUs, flags);
                    }

                    // dequeueOutputBuffer fills this with the size and flags of the buffer it
                    // returns.
                    MediaCodec.BufferInfo aBufferInfo = new MediaCodec.BufferInfo();

                    // At most one output buffer is taken per pass, without waiting.
                    int outIndex = codec.dequeueOutputBuffer(aBufferInfo, 0);
                    if(outIndex >= 0){
                        int outSize = aBufferInfo.size;
                        // The bytes are copied into a fresh array so the output buffer can go back
                        // to the decoder right after the write.
                        byte[] outData = new byte[outSize];
                        ByteBuffer outBuf = aOutputBuffers[outIndex];
                        outBuf.get(outData, 0, outSize); // copy it out of java to call the file write
                        // clear resets the buffer's position and limit before the decoder reuses
                        // it.
                        outBuf.clear();

                        outputStream.write(outData);
                        // false means nothing is rendered; the buffer simply returns to the
                        // decoder.
                        codec.releaseOutputBuffer(outIndex, false);
                        // The decoder marks its last output with the end of the stream.
                        if ((aBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                            break;
                    }
                    else if(outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED){
                        aOutputBuffers = codec.getOutputBuffers();
                    }
                }
                // Shutdown and the broadcast run only after end of stream. An exception skips them
                // and goes to the catch.
                outputStream.flush();
                outputStream.close();
                codec.stop();
                codec.release();
                extractor.release();
                // The action plus TYPE finishwriteaudiofile tell receivers that the file is
                // complete.
                Intent intent = new Intent("cn.com.SendToThreeDTextActivity");
                intent.putExtra("TYPE", "finishwriteaudiofile");
                mContext.sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // On the failure path, the stream is closed here. After a normal run it is closed
                // a second time, which FileOutputStream allows.
                try {
                    if (outputStream != null)
                        outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
