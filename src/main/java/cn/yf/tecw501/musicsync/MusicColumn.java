package cn.yf.tecw501.musicsync;

import cn.yf.tecw501.Column;

/**
 * KEYCODE_MEDIA_PLAY        = 播放             cmd=-1
 * KEYCODE_MEDIA_PAUSE       = 暂停             cmd=-2
 * KEYCODE_MEDIA_NEXT        = 下一首           cmd=-3
 * KEYCODE_MEDIA_PREVIOUS    = 上一首           cmd=-4
 * 增加音量                                      cmd=-13
 * 减小音量                                      cmd=-14
 * 
 */

public enum MusicColumn implements Column{
    
    /**
     * Each record key is the constant's name(), so renaming a constant changes the key.
     * MusicTransaction reads cmd by the string "cmd".
     */
    artist(String.class),
    trackTitle(String.class),
    albumTitle(String.class),
    /**
     * Holds one of the codes listed above; the receiving side casts it to Integer.
     */
    cmd(Integer.class);

    private final Class<?> mClass;

    private MusicColumn(Class<?> c) {
        mClass = c;
    }

    @Override
    public Class type() {
        return mClass;
    }

    @Override
    public String key() {
        return name();
    }
    
}
