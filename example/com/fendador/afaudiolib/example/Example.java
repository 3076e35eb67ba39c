/*
 * Drives the audio library end to end from a Robolectric activity and prints each event the bus
 * delivers. run initialises the controller and registers this object on the bus before startAudio,
 * so the first events are caught. It then tunes two channels, links a volume slider, pauses,
 * restarts and destroys, idling the main looper after each step so posted and delayed work runs.
 * onEvent keeps mLastState across calls to drop repeated state reports.
 */
package com.fendador.afaudiolib.example;

import android.app.Activity;
import android.widget.SeekBar;

import com.fendador.afaudiolib.bll.colleagues.AudioController;
import com.fendador.afaudiolib.bll.event.AudioStateEvent;
import com.fendador.afaudiolib.bll.event.EventBus;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's part, run under Robolectric: one activity drives the library and prints every
 * event it gets on the bus. The APBs answer from the file named by -Dafaudio.apbs.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Starts at -1, so the first state event prints unless its state is -1.
     */
    private int mLastState = -1;

    /**
     * Subscribing to Object receives every event type; for example, states 3, 3, 5 print as 3 then
     * 5.
     */
    @Subscribe
    public void onEvent(Object event) {
        // An AudioStateEvent is printed only when the state changes
        if (event instanceof AudioStateEvent) {
            if (((AudioStateEvent) event).state == mLastState) {
                return;
            }
            mLastState = ((AudioStateEvent) event).state;
        }
        System.out.println("event: " + describe(event));
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        AudioController.init(activity);
        AudioController audio = AudioController.get();
        EventBus.get().register(this);

        System.out.println("startAudio()");
        audio.startAudio();
        idle(100);
        System.out.println("channels: " + audio.getChannelList() + " by host: " + audio.getChannelListMap());

        // The 400 ms idle outlasts the channel-change delay, which the controller tests place
        // between 300 and 400 ms, so the printed details belong to the new channel.
        for (int channel : new int[]{2, 17}) {
            System.out.println("setChannel(" + channel + ")");
            audio.setChannel(channel);
            idle(400);
            System.out.println("serial: " + audio.getSerialNumber() + ", ip: " + audio.getDeviceIp()
                    + ", audio mode: " + audio.getAudioMode() + ", apb audio mode: " + audio.getApbAudioMode());
        }

        SeekBar volume = new SeekBar(activity);
        audio.setVolumeControl(volume);
        System.out.println("volume slider max: " + volume.getMax() + ", at: " + volume.getProgress());
        System.out.println("setVolume(7): " + audio.setVolume(7) + ", system volume: " + audio.getSystemVolume());
        System.out.println("user drags the slider to 4");
        // Calling the slider's listener with fromUser true imitates a drag to 4 without touch
        // events.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 4, true);
        idle(100);

        System.out.println("pauseAudio()");
        audio.pauseAudio();
        idle(100);
        System.out.println("restartAudio()");
        audio.restartAudio();
        idle(100);

        // onDestroy comes before unregistering so the events it triggers still print during the
        // last idle.
        System.out.println("onDestroy()");
        audio.onDestroy();
        idle(100);
        EventBus.get().unregister(this);
    }

    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    // The event's type and its public fields
    private static String describe(Object event) {
        StringBuilder text = new StringBuilder(event.getClass().getSimpleName()).append('{');
        // getFields includes inherited public fields; static ones such as constants are skipped.
        for (Field field : event.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                Object value = field.get(event);
                // Object and int arrays print their contents; other arrays fall back to the
                // default toString.
                text.append(' ').append(field.getName()).append('=')
                        .append(value instanceof Object[] ? Arrays.toString((Object[]) value)
                                : value instanceof int[] ? Arrays.toString((int[]) value) : value);
            } catch (IllegalAccessException e) {
                // An unreadable field shows as ? instead of failing the run.
                text.append(' ').append(field.getName()).append("=?");
            }
        }
        return text.append(" }").toString();
    }
}
