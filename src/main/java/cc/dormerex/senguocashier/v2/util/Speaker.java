/*
 * Speaks text through TextToSpeech in Chinese; speak queues text in pending until onInit reports
 * success, then onInit speaks the queue in order.
 */
package cc.dormerex.senguocashier.v2.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Says words in Chinese through the platform's text-to-speech. Words asked for before the engine
 * is ready are said once it is.
 */
public class Speaker implements TextToSpeech.OnInitListener {

    private final TextToSpeech textToSpeech;
    private final List<String> pending = new ArrayList<>();
    private boolean ready = false;

    public Speaker(Context context) {
        textToSpeech = new TextToSpeech(context, this);
    }

    @Override
    public synchronized void onInit(int status) {
        // After a failed init ready stays false, so speak keeps adding to pending.
        if (status != TextToSpeech.SUCCESS) return;
        textToSpeech.setLanguage(Locale.CHINESE);
        ready = true;
        for (String words : pending) {
            say(words);
        }
        pending.clear();
    }

    public synchronized void speak(String words) {
        if (ready) {
            say(words);
        } else {
            pending.add(words);
        }
    }

    private void say(String words) {
        // QUEUE_ADD plays after whatever is already speaking; the text itself is the utterance ID.
        textToSpeech.speak(words, TextToSpeech.QUEUE_ADD, null, words);
    }
}
