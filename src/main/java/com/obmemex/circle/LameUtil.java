package com.obmemex.circle;

/*
 * 将pcm裸数据转换成mp3
 * */
public class LameUtil {

    /**
     * These are LAME quality levels, where a lower number means better quality and slower
     * encoding.
     */
    public static final int QUALITY_HIGH = 3;
    public static final int QUALITY_MIDDLE = 5;
    public static final int QUALITY_LOW = 7;

    /**
     * 声明加载库文件
     * */
    static {
        // This runs once, the first time the class is used. If the library is missing, class
        // initialization fails before any native method can be called.
        System.loadLibrary("lamemp3");
    }

    public static native String getVersion();

    /*
     * 将pcm转成mp3
     * @pcmPath pcm路径
     * @isWAVE PCM文件是否是WAVE(***.wav)文件
     * @mp3Path 生成mp3保存途径
     * */
    public static native void pcm2mp3(String pcmPath, boolean isWAVE, String mp3Path);

    /*
     * 将pcm转成mp3
     * @pcmPath pcm路径
     * @isWAVE PCM文件是否是WAVE(***.wav)文件
     * @mp3Path 生成mp3保存途径
     * @sampleRate pcm采样率
     * @channels pcm通道数
     * @bitrate mp3的比特率
     * */
    public static native void pcm2mp3withParm(String pcmPath, boolean isWAVE, String mp3Path, int sampleRate, int channels, int bitrate, int mode);

}
