package cc.dormerex.senguocashier.v2.util;

import android.content.Context;

/**
 * The synthesized voice. Baidu's online voice SDK is served by no registry, so it speaks through
 * the platform's text-to-speech, as Speaker does.
 */
public class BaiduSpeaker extends Speaker {

    public BaiduSpeaker(Context context) {
        super(context);
    }
}
