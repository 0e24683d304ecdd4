/*
 * Base for interstitial helpers that run a caller's action at a point chosen by getTiming: before
 * the ad, after it, on close, or on close or failure. show stores the action, and whichever of
 * show, onClosed or onClosedOrFailed matches the timing runs it once, clears it, and reloads
 * banner ads. Static fields hold an audio item and a waiting flag that the nested broadcast
 * receiver updates, shared by every instance.
 */
package com.dorrazo.nissa.sabyan.cengdev;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class InterstitialHelperBase {

    static AudioItem audioItem;

    static boolean awaitingAudio;

    static Context context;

    static AudioServiceReceiver audioReceiver;
    
    /**
     * Action supplied to show; runPendingAction runs it at most once and then drops it.
     */
    private Runnable pendingAction;

    boolean autoRun = true;

    /**
     * Always returns true. With RUN_BEFORE_SHOWING or RUN_AFTER_SHOWING the action runs during
     * this call; with either on-close timing it waits for onClosed or onClosedOrFailed.
     */
    public final boolean show(Runnable action) {
        pendingAction = action;

        // If required, run action before showing advert
        if (getTiming() == InterstitialTiming.RUN_BEFORE_SHOWING) {
            runPendingAction();

            AdBannerHelper.reloadAds();
        }

        isReady();

        // If required, run action after showing advert
        if (getTiming() == InterstitialTiming.RUN_AFTER_SHOWING) {
            runPendingAction();

            AdBannerHelper.reloadAds();
        }

        return true;
    }
    
    /**
     * Clearing after the run means a second trigger, such as onClosed after show has already run
     * it, does nothing.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract InterstitialTiming getTiming();

    protected abstract boolean canShow(Activity activity);
    
    protected void onAttached(Activity activity) {
    }

    protected void onDetached(Activity activity) {
    }

    protected abstract void load();
    
    protected abstract boolean isLoaded();

    protected abstract boolean isReady();
    
    protected void onFailed() {        
    }
    
    /**
     * Runs the action for either on-close timing; banner ads reload whatever the timing.
     */
    protected final void onClosed() {
        // If configured to do so, run action after closed (or failed)
        if (getTiming() == InterstitialTiming.RUN_ON_CLOSED || getTiming() == InterstitialTiming.RUN_ON_CLOSED_OR_FAILED) {
            runPendingAction();
        }

        AdBannerHelper.reloadAds();
    }

    /**
     * Only RUN_ON_CLOSED_OR_FAILED runs the action here; RUN_ON_CLOSED does not.
     */
    protected final void onClosedOrFailed() {
        // If configured to do so, run action after closed (or failed)
        if (getTiming() == InterstitialTiming.RUN_ON_CLOSED_OR_FAILED) {
            runPendingAction();
        }

        AdBannerHelper.reloadAds();
    }

    // Stores the paused audio item while one is awaited
    public static class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A Paused state while awaitingAudio is set stores the item and clears the flag, so
            // only the first such broadcast is kept.
            if (intent != null && "".equals(intent.getAction())) {
                String state = intent.getStringExtra("");

                switch (AudioServiceHelper.AudioState.valueOf(state)) {
                    case Paused:
                        if (awaitingAudio) {
                            awaitingAudio = false;
                            audioItem = intent.getParcelableExtra("");
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
