/*
 * Static fields shared by every caller; both stay 0 until a hardware-accelerated draw records the
 * limits.
 */
package com.dorrazo.nissa.sabyan.cengdev;

/**
 * The canvas's maximum bitmap size, as MaxTextureSizeLinearLayout reads it on its first
 * hardware-accelerated draw.
 */
public final class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;

    private TextureLimits() {
    }
}
