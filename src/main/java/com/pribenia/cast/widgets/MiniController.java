package com.pribenia.cast.widgets;

/**
 * Holder of the mini controller's listener type; displays receive it through
 * {@link MiniControllerDisplay#setOnMiniControllerChangedListener}.
 */
public final class MiniController {
    private MiniController() {
    }

    public interface MiniControllerListener {
    }
}
