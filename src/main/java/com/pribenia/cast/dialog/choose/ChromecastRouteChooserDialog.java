package com.pribenia.cast.dialog.choose;

import android.content.Context;

import com.pribenia.cast.R;
import com.pribenia.cast.dialog.AbstractChromecastRouteDialog;

/** Lists the selectable Cast devices; a click selects one (see AbstractChromecastRouteDialog). */
public class ChromecastRouteChooserDialog extends AbstractChromecastRouteDialog {

    public ChromecastRouteChooserDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public int getLayoutId() {
        return R.layout.cast_media_route_chooser_dialog;
    }
}
