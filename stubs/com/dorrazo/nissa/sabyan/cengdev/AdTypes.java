/*
 * Stand-in for the ad service's types, which is not rebuilt here.
 */
package com.dorrazo.nissa.sabyan.cengdev;

public final class AdTypes {

    private AdTypes() {
    }

    public enum AdPlacement {
        NONE
    }
}
