/*
 * RUN_ON_CLOSED ignores failure callbacks; RUN_ON_CLOSED_OR_FAILED also runs on them, per
 * InterstitialHelperBaseTest.
 */
package com.dorrazo.nissa.sabyan.cengdev;

/**
 * When InterstitialHelperBase runs the caller's action.
 */
public enum InterstitialTiming {
    RUN_BEFORE_SHOWING,
    RUN_AFTER_SHOWING,
    RUN_ON_CLOSED,
    RUN_ON_CLOSED_OR_FAILED
}
