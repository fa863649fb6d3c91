/*
 * Keeps one instance per non-IntentService service class, built on first use, and records every
 * intent it delivers. The constructor resets the broadcast registry and registers the audio
 * binder, so it must run before the app binds. Afterwards, settle drains started intents until
 * none remain, idling the main looper after each one.
 */
package com.sollezo.laylay.joker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric: it runs the services that the app starts, connects
 * the player service that the screens bind, and gives every media source a playable duration, as a device would.
 */
final class SystemHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** Every intent run so far, in order. */
    final List<Intent> ran = new ArrayList<>();

    SystemHost() {
        // A new process: the broadcast registry holds no receivers of earlier runs.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Each source reports a 2000 ms duration and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Service audio = service(AudioService.class);
        // The binder comes from the same cached instance that service returns, so a test reading
        // service(AudioService.class) sees the bound player.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(app, AudioService.class)));
    }

    /** The one running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        // Instances are kept in the map and never destroyed here, so state persists across
        // intents.
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get());
    }

    /** Runs every intent that the app has started, and the main looper, until nothing is left. */
    void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // The queue is polled again after each run, so services started while handling an intent
        // are also delivered.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            run(intent);
        }
    }

    /** Delivers one started intent to its service, then runs the main looper. */
    @SuppressWarnings("unchecked")
    void run(Intent intent) {
        ran.add(intent);
        try {
            // The service class comes from the intent's component, so only explicit intents are
            // handled.
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                // Each IntentService intent gets a fresh instance that is created, handles it and
                // is destroyed, and none is cached.
                Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
            } else {
                // Every start uses flags 0 and start id 1.
                service(cls).onStartCommand(intent, 0, 1);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
