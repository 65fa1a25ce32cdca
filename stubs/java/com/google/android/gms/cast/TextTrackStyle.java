/* Stand-in for Google Play services' Cast API (TextTrackStyle): how the receiver draws subtitles. */
package com.google.android.gms.cast;

public class TextTrackStyle {
    private float fontScale = 1.0f;
    private int backgroundColor;
    /**
     * Window type and color have no getters here, unlike the library.
     */
    private int windowType;
    private int windowColor;

    public void setFontScale(float fontScale) { this.fontScale = fontScale; }
    public void setBackgroundColor(int color) { this.backgroundColor = color; }
    public void setWindowType(int windowType) { this.windowType = windowType; }
    public void setWindowColor(int color) { this.windowColor = color; }
    public float getFontScale() { return fontScale; }
    public int getBackgroundColor() { return backgroundColor; }
}
