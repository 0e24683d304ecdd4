/*
 * Checks InterstitialHelperBase's action timing and its audio receiver through anonymous helpers
 * that are always loaded and able to show. isReady() and the actions write into one event list, so
 * the order of the list shows whether an action ran before or after the readiness check and how
 * many times. The receiver test sets the shared static audioItem and awaitingAudio fields itself
 * before each step.
 */
package com.dorrazo.nissa.sabyan.cengdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
    /**
     * JUnit builds a new test instance per method, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    /** An ad network's helper, as the caller hands one in. */
    private InterstitialHelperBase helper(InterstitialTiming timing) {
        return new InterstitialHelperBase() {
            @Override protected InterstitialTiming getTiming() { return timing; }
            @Override protected boolean canShow(Activity activity) { return true; }
            @Override protected void load() { }
            @Override protected boolean isLoaded() { return true; }
            // Logs "ready" so the action's position relative to this check shows in events.
            @Override protected boolean isReady() { events.add("ready"); return true; }
        };
    }

    @Test
    public void showRunsTheActionOnceAtItsTiming() {
        assertTrue(helper(InterstitialTiming.RUN_BEFORE_SHOWING).show(() -> events.add("action")));
        // RUN_BEFORE_SHOWING runs the action before the helper asks isReady().
        assertEquals(List.of("action", "ready"), events);

        events.clear();
        InterstitialHelperBase after = helper(InterstitialTiming.RUN_AFTER_SHOWING);
        assertTrue(after.show(() -> events.add("action")));
        after.onClosed();
        // For RUN_AFTER_SHOWING, once onClosed has run, the action follows the readiness check,
        // and only once.
        assertEquals(List.of("ready", "action"), events);
    }

    @Test
    public void closeTimingsWaitForTheirCallbackAndRunOnce() {
        InterstitialHelperBase onClosed = helper(InterstitialTiming.RUN_ON_CLOSED);
        onClosed.show(() -> events.add("closed"));
        onClosed.onClosedOrFailed();
        // RUN_ON_CLOSED ignores onClosedOrFailed; the first onClosed runs the action and the
        // second finds nothing left to run.
        assertEquals(List.of("ready"), events);
        onClosed.onClosed();
        onClosed.onClosed();
        assertEquals(List.of("ready", "closed"), events);

        events.clear();
        InterstitialHelperBase onFailed = helper(InterstitialTiming.RUN_ON_CLOSED_OR_FAILED);
        onFailed.show(() -> events.add("failed"));
        onFailed.onClosedOrFailed();
        // RUN_ON_CLOSED_OR_FAILED runs on onClosedOrFailed, and the following onClosed adds
        // nothing.
        onFailed.onClosed();
        assertEquals(List.of("ready", "failed"), events);

        events.clear();
        // Showing again on the same helper installs the new action, which onClosed alone also
        // runs.
        onFailed.show(() -> events.add("closed"));
        onFailed.onClosed();
        assertEquals(List.of("ready", "closed"), events);
    }

    @Test
    public void receiverKeepsTheFirstPausedItemWhileOneIsAwaited() {
        InterstitialHelperBase.AudioServiceReceiver receiver = new InterstitialHelperBase.AudioServiceReceiver();
        AudioItem first = new AudioItem();
        // Both fields are static and shared across tests, so the test sets them before the first
        // broadcast.
        InterstitialHelperBase.audioItem = null;
        InterstitialHelperBase.awaitingAudio = true;

        receiver.onReceive(RuntimeEnvironment.getApplication(), broadcast("Playing", new AudioItem()));
        // A Playing state changes nothing.
        assertNull(InterstitialHelperBase.audioItem);
        assertTrue(InterstitialHelperBase.awaitingAudio);

        receiver.onReceive(RuntimeEnvironment.getApplication(), broadcast("Paused", first));
        receiver.onReceive(RuntimeEnvironment.getApplication(), broadcast("Paused", new AudioItem()));
        // The first Paused item is kept and the wait ends, so the second Paused is ignored.
        assertSame(first, InterstitialHelperBase.audioItem);
        assertFalse(InterstitialHelperBase.awaitingAudio);

        InterstitialHelperBase.audioItem = null;
        receiver.onReceive(RuntimeEnvironment.getApplication(), broadcast("Paused", first));
        // With awaitingAudio false, a Paused broadcast stores nothing even when audioItem is null.
        assertNull(InterstitialHelperBase.audioItem);
    }

    /**
     * The receiver reads the state and the item under one blank extra name, which one Bundle can't
     * hold twice, so this broadcast answers each read with its own value.
     */
    private static Intent broadcast(String state, AudioItem item) {
        return new Intent("") {
            @Override
            public String getStringExtra(String name) {
                return state;
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T extends Parcelable> T getParcelableExtra(String name) {
                return (T) item;
            }
        };
    }
}
