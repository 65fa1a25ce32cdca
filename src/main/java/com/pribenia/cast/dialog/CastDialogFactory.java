/*
 * Hands out one shared factory whose three methods each build a new instance of the app's device
 * chooser, connected-device or controller dialog fragment; as a MediaRouteDialogFactory it can go
 * where the media router expects a factory.
 */
package com.pribenia.cast.dialog;

import android.support.v7.app.MediaRouteDialogFactory;

import com.pribenia.cast.dialog.choose.ChromecastMediaRouteChooserDialogFragment;
import com.pribenia.cast.dialog.connected.ChromecastMediaRouteConnectedDialogFragment;
import com.pribenia.cast.dialog.control.ChromecastMediaRouteControllerDialogFragment;

/** Makes the app's own chooser, connected and controller dialog fragments. */
public class CastDialogFactory extends MediaRouteDialogFactory {
    /**
     * Built once when the class loads and kept for the life of the process; the factory holds no
     * state of its own.
     */
    private static final CastDialogFactory INSTANCE = new CastDialogFactory();

    public static CastDialogFactory getInstance() {
        return INSTANCE;
    }

    public ChromecastMediaRouteChooserDialogFragment createChooserDialog() {
        return new ChromecastMediaRouteChooserDialogFragment();
    }

    public ChromecastMediaRouteConnectedDialogFragment createConnectedDialog() {
        return new ChromecastMediaRouteConnectedDialogFragment();
    }

    public ChromecastMediaRouteControllerDialogFragment createControllerDialog() {
        return new ChromecastMediaRouteControllerDialogFragment();
    }
}
