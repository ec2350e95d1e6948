package com.vallaria.wx;

import android.net.TetheringManager;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's tethering service (Robolectric has none): a start succeeds at once. Each start and
 * stop is reported by the host.
 */
@Implements(TetheringManager.class)
public class RecordingTethering {

    @Implementation
    protected void startTethering(int type, Executor executor, TetheringManager.StartTetheringCallback callback) {
        Host.changes.add(name(type) + " tethering started");
        executor.execute(callback::onTetheringStarted);
    }

    @Implementation
    protected void stopTethering(int type) {
        Host.changes.add(name(type) + " tethering stopped");
    }

    private static String name(int type) {
        return type == TetheringManager.TETHERING_WIFI ? "wifi" : "type " + type;
    }
}
