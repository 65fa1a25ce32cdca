/*
 * A media route button that draws its own remote indicator and, on click, opens one of three
 * dialog fragments from CastDialogFactory depending on the selected route and the playback state.
 * While attached to a window it listens to MediaRouter; each route or provider event runs
 * updateState. updateState sets the active and connecting flags, refreshes the drawable state so
 * the indicator appears checked or checkable, and enables the button only when a non-default route
 * matching the selector is available. A click runs showDialog, which picks the controller,
 * connected or chooser dialog; the chooser is preceded by a VPN warning until the user opts out.
 */
package com.pribenia.cast.dialog.buttons;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.app.MediaRouteChooserDialogFragment;
import android.support.v7.app.MediaRouteDialogFactory;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pribenia.cast.R;
import com.pribenia.cast.callback.VpnWarningCallback;
import com.pribenia.cast.dialog.CastDialogFactory;
import com.pribenia.cast.dialog.choose.ChromecastMediaRouteChooserDialogFragment;
import com.pribenia.cast.dialog.connected.ChromecastMediaRouteConnectedDialogFragment;
import com.pribenia.cast.dialog.control.ChromecastMediaRouteControllerDialogFragment;
import com.pribenia.cast.resources.RouteButtonStyleable;
import timber.log.Timber;

public class ChromecastControlMediaButton extends MediaRouteButton {
    /**
     * The fragment tags are used both to show each dialog and to detect through findFragmentByTag
     * that it is already showing.
     */
    public static final String CHOOSER_FRAGMENT_TAG = ChromecastMediaRouteChooserDialogFragment.class.getSimpleName();
    public static final String CONTROLLER_FRAGMENT_TAG = ChromecastMediaRouteControllerDialogFragment.class.getSimpleName();
    public static final String CONNECTED_FRAGMENT_TAG = ChromecastMediaRouteConnectedDialogFragment.class.getSimpleName();

    /**
     * Merged into the drawable state while a route is active, so the indicator shows its checked
     * look.
     */
    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    /**
     * Merged while a route is connecting; onCreateDrawableState gives this state precedence over
     * checked.
     */
    private static final int[] CHECKABLE_STATE_SET = {
            android.R.attr.state_checkable
    };

    /**
     * While the selector is empty, no router callback is registered, both on attach and in
     * setRouteSelector.
     */
    private MediaRouteSelector routeSelector = MediaRouteSelector.EMPTY;

    /**
     * routeActive and routeConnecting are only changed in updateState and are read when the
     * drawable state is built.
     */
    private boolean routeActive;
    private boolean routeConnecting;
    private boolean attachedToWindow;
    private Drawable remoteIndicatorDrawable;
    private final ButtonRouteCallback routeCallback;

    private int minWidth;
    private int minHeight;

    /**
     * Defaults to the shared factory; setDialogFactory can replace it.
     */
    private CastDialogFactory dialogFactory = CastDialogFactory.getInstance();

    private final MediaRouter router;

    public ChromecastControlMediaButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.mediaRouteButtonStyle);
    }

    public ChromecastControlMediaButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Context styleContext = getContext();
        this.router = MediaRouter.getInstance(styleContext);
        this.routeCallback = new ButtonRouteCallback();
        // The indicator drawable and the minimum width and height come from the style attributes,
        // and each minimum is 0 when unset. The TypedArray is recycled only after all three values
        // are read.
        TypedArray a = styleContext.obtainStyledAttributes(attrs, RouteButtonStyleable.MediaRouteButton, defStyleAttr, 0);
        this.setRemoteIndicatorDrawable(a.getDrawable(R.styleable.RouteButton_remoteIndicatorDrawable));

        this.minWidth = a.getDimensionPixelSize(R.styleable.RouteButton_android_minWidth, 0);
        this.minHeight = a.getDimensionPixelSize(R.styleable.RouteButton_android_minHeight, 0);
        a.recycle();
        this.setClickable(true);
        this.setLongClickable(true);
    }

    public ChromecastControlMediaButton(Context context) {
        this(context, null);
    }

    @NonNull
    public MediaRouteSelector getRouteSelector() {
        return this.routeSelector;
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        if(selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }

        // The callback exists only for a non-empty selector, so the old one is removed only if the
        // old selector was non-empty, and a new one is added only for a non-empty new selector.
        // This matches onAttachedToWindow and onDetachedFromWindow. When detached, the selector is
        // only stored and updateState does nothing.
        if(!this.routeSelector.equals(selector)) {
            if(this.attachedToWindow) {
                if(!this.routeSelector.isEmpty()) {
                    this.router.removeCallback(this.routeCallback);
                }

                if(!selector.isEmpty()) {
                    this.router.addCallback(selector, this.routeCallback);
                }
            }

            this.routeSelector = selector;
            this.updateState();
        }
    }

    @NonNull
    public CastDialogFactory getDialogFactory() {
        return this.dialogFactory;
    }

    public void setDialogFactory(@NonNull MediaRouteDialogFactory factory) {
        if(factory == null) {
            throw new IllegalArgumentException("factory must not be null");
        } else {
            // The parameter takes the framework factory type, but the field stores a
            // CastDialogFactory, so any other factory type makes this cast throw
            // ClassCastException.
            this.dialogFactory = (CastDialogFactory) factory;
        }
    }


    @Override
    public boolean showDialog() {
        // The Play services check shows a resolution dialog only for a user-resolvable error and
        // never stops the flow below.
        checkPlayServices(getActivity());
        if(this.attachedToWindow) {
            final FragmentManager fm = this.getFragmentManager();
            if(fm == null) {
                // getFragmentManager returns null when the hosting activity is not a
                // FragmentActivity or when no activity is found.
                throw new IllegalStateException("The activity must be a subclass of FragmentActivity");
            }

            // Decide whether to show the chooser or controller route dialog to the user.
            MediaRouter.RouteInfo route = router.getSelectedRoute();
            MediaSessionCompat.Token token = router.getMediaSessionToken();

            MediaControllerCompat controller = null;

            // Without a session token, or if creating the controller fails (the failure is only
            // logged), controller stays null and playback counts as inactive.
            if (token != null) {
                try {
                    controller = new MediaControllerCompat(getContext(), token);
                } catch (RemoteException e) {
                    Timber.e(e, "Error creating media controller in setMediaSession.");
                }
            }

            PlaybackStateCompat state = controller != null ? controller.getPlaybackState(): null;

            // Example: with a paused session, the controller dialog opens; with a stopped session
            // or no token, the connected dialog opens instead.
            boolean isPlaybackActive = state != null && (state.getState() == PlaybackStateCompat.STATE_PLAYING ||
                    state.getState() == PlaybackStateCompat.STATE_BUFFERING ||
                    state.getState() == PlaybackStateCompat.STATE_PAUSED);

            // This is the same route test that updateState uses to mark the button active.
            if (!route.isDefault() && route.matchesSelector(this.routeSelector)) {
                if (isPlaybackActive) {
                    // Show the route controller dialog.
                    if (fm.findFragmentByTag(CONTROLLER_FRAGMENT_TAG) != null) {
                        Timber.d("showDialog(): Route controller dialog already showing!");
                        return false;
                    }
                    dialogFactory.createControllerDialog().show(fm, CONTROLLER_FRAGMENT_TAG);
                }
                else {
                    // Show the route connected dialog
                    if (fm.findFragmentByTag(CONNECTED_FRAGMENT_TAG) != null) {
                        Timber.d("showDialog(): Route connected dialog already showing!");
                        return false;
                    }
                    ChromecastMediaRouteConnectedDialogFragment connectedFragment = dialogFactory.createConnectedDialog();
                    connectedFragment.setRouteSelector(this.routeSelector);
                    connectedFragment.show(fm, CONNECTED_FRAGMENT_TAG);
                }

            } else {
                if (fm.findFragmentByTag(CHOOSER_FRAGMENT_TAG) != null) {
                    Timber.d("showDialog(): Route chooser dialog already showing!");
                    return false;
                }
                final SharedPreferences sp = getContext()
                        .getSharedPreferences("megacast_prefs", Context.MODE_PRIVATE);

                final MediaRouteChooserDialogFragment routeChooserFragment = dialogFactory.createChooserDialog();
                routeChooserFragment.setRouteSelector(this.routeSelector);
                // The flag defaults to true, so the warning appears until the user checks the skip
                // box and presses OK.
                if (sp.getBoolean("show_vpn_warn_flag", true)) {
                    // The chooser opens only from onContinue, which the warning calls only from
                    // its positive button. If the warning is dismissed another way, no chooser
                    // appears, yet showDialog still returns true.
                    showVpnWarning(sp, new VpnWarningCallback() {
                        @Override
                        public void onContinue() {
                            routeChooserFragment.show(fm, CHOOSER_FRAGMENT_TAG);
                        }
                    });
                }
                else {
                    // Show the route chooser dialog.
                    routeChooserFragment.show(fm, CHOOSER_FRAGMENT_TAG);
                }

            }

            // True means that a dialog or the VPN warning was started; false means the button is
            // detached or the dialog is already showing.
            return true;
        } else {
            return false;
        }
    }

    private void showVpnWarning(final SharedPreferences sp, final VpnWarningCallback callback) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with no parent, because the layout becomes the alert dialog's view.
        View layout = inflater.inflate(R.layout.checkbox_vpn, null);
        final CheckBox skipCheckBox = (CheckBox) layout.findViewById(R.id.skip_vpn_warn);
        AlertDialog.Builder vpnWarnDialog = new AlertDialog.Builder(getContext())
                .setView(layout)
                .setMessage(Html.fromHtml("Please, ensure that your Android device " +
                        "and Chromecast are in the same local network. If " +
                        "you have active VPN connection on this Android device, " +
                        "please turn VPN connection off."))
                .setPositiveButton(R.string.ccl_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The skip choice is saved only when OK is pressed with the box checked;
                        // apply writes it without blocking.
                        if (skipCheckBox.isChecked()) {
                            sp.edit().putBoolean("show_vpn_warn_flag", false)
                                    .apply();
                        }
                        callback.onContinue();
                    }
                });
        vpnWarnDialog.show();
    }


    private FragmentManager getFragmentManager() {
        Activity activity = this.getActivity();
        return activity instanceof FragmentActivity?((FragmentActivity)activity).getSupportFragmentManager():null;
    }

    private void checkPlayServices(Context cxt) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(cxt);
        if (result != ConnectionResult.SUCCESS && googleAPI.isUserResolvableError(result)) {
            // The cast to Activity requires that cxt is an activity.
            googleAPI.showErrorDialogFragment((Activity) cxt, result, 0);
        }
    }

    private Activity getActivity() {
        // Unwraps the chain of ContextWrapper base contexts until it reaches an Activity; for
        // example, a theme wrapper around an activity yields the activity after one step. It
        // returns null when the chain ends without one.
        for (Context context = this.getContext(); context instanceof ContextWrapper; context = ((ContextWrapper) context).getBaseContext()) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
        }

        return null;
    }

    @Override
    public boolean performClick() {
        // A click does nothing but run showDialog and returns its result.
        return this.showDialog();
    }

    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved because at most one state is merged: connecting takes
        // precedence over active.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if(this.routeConnecting) {
            mergeDrawableStates(drawableState, CHECKABLE_STATE_SET);
        } else if(this.routeActive) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }

        return drawableState;
    }

    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if(this.remoteIndicatorDrawable != null) {
            // The indicator takes the button's drawable state and the view is redrawn to show it.
            this.remoteIndicatorDrawable.setState(this.getDrawableState());
            this.invalidate();
        }

    }

    public void setRemoteIndicatorDrawable(Drawable d) {
        if(this.remoteIndicatorDrawable != null) {
            // The old drawable is detached and its pending scheduled actions are cancelled, so it
            // no longer drives this view.
            this.remoteIndicatorDrawable.setCallback(null);
            this.unscheduleDrawable(this.remoteIndicatorDrawable);
        }

        this.remoteIndicatorDrawable = d;
        if(d != null) {
            // With this view as its callback, the drawable's invalidations and animation frames
            // reach the view; verifyDrawable accepts them.
            d.setCallback(this);
            // A new drawable starts with the button's current state and visibility.
            d.setState(this.getDrawableState());
            d.setVisible(this.getVisibility() == View.VISIBLE, false);
        }

        this.refreshDrawableState();
    }

    protected boolean verifyDrawable(Drawable who) {
        // Without this check, the view would reject invalidate and schedule requests from the
        // indicator.
        return super.verifyDrawable(who) || who == this.remoteIndicatorDrawable;
    }

    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if(this.getBackground() != null) {
            DrawableCompat.jumpToCurrentState(this.getBackground());
        }

        if(this.remoteIndicatorDrawable != null) {
            DrawableCompat.jumpToCurrentState(this.remoteIndicatorDrawable);
        }

    }

    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if(this.remoteIndicatorDrawable != null) {
            // The indicator's visibility follows the button's; false means the indicator does not
            // restart its animation.
            this.remoteIndicatorDrawable.setVisible(this.getVisibility() == View.VISIBLE, false);
        }

    }

    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Marks the button attached, so updateState and showDialog do their work, and registers
        // the callback only for a non-empty selector.
        this.attachedToWindow = true;
        if(!this.routeSelector.isEmpty()) {
            this.router.addCallback(this.routeSelector, this.routeCallback);
        }

        this.updateState();
    }

    public void onDetachedFromWindow() {
        // Unregisters only for a non-empty selector, which is the same condition used on attach.
        this.attachedToWindow = false;
        if(!this.routeSelector.isEmpty()) {
            this.router.removeCallback(this.routeCallback);
        }

        super.onDetachedFromWindow();
    }

    /**
     * Desired size is padding plus the indicator's intrinsic size, at least the minimum from
     * attributes. UNSPECIFIED keeps the desired size.
     * Example: padding 8+8, indicator 24 -> 40. A minimum of 48 makes it 48, and AT_MOST 36 cuts
     * it to 36.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int measuredWidth;
        if(this.remoteIndicatorDrawable != null) {
            measuredWidth = this.getPaddingLeft() + this.getPaddingRight() + this.remoteIndicatorDrawable.getIntrinsicWidth();
        } else {
            measuredWidth = 0;
        }

        // Without an indicator, the desired size is just the minimum, and 0 when none is set.
        measuredWidth = Math.max(this.minWidth, measuredWidth);
        int measuredHeight;
        if(this.remoteIndicatorDrawable != null) {
            measuredHeight = this.getPaddingTop() + this.getPaddingBottom() + this.remoteIndicatorDrawable.getIntrinsicHeight();
        } else {
            measuredHeight = 0;
        }

        measuredHeight = Math.max(this.minHeight, measuredHeight);
        switch(widthMode) {
            case MeasureSpec.AT_MOST:
                measuredWidth = Math.min(widthSize, measuredWidth);
                break;
            case MeasureSpec.EXACTLY:
                // UNSPECIFIED matches neither case and keeps the desired size.
                measuredWidth = widthSize;
        }

        switch(heightMode) {
            case MeasureSpec.AT_MOST:
                measuredHeight = Math.min(heightSize, measuredHeight);
                break;
            case MeasureSpec.EXACTLY:
                measuredHeight = heightSize;
        }

        this.setMeasuredDimension(measuredWidth, measuredHeight);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(this.remoteIndicatorDrawable != null) {
            int left = this.getPaddingLeft();
            int right = this.getWidth() - this.getPaddingRight();
            int top = this.getPaddingTop();
            int bottom = this.getHeight() - this.getPaddingBottom();
            int drawWidth = this.remoteIndicatorDrawable.getIntrinsicWidth();
            int drawHeight = this.remoteIndicatorDrawable.getIntrinsicHeight();
            // Centres the indicator at its intrinsic size inside the padding. Example: width 48,
            // padding 8 on each side, drawable 24, so left 8, right 40 and drawLeft = 8 + (32 -
            // 24) / 2 = 12. If the padded area is narrower than the drawable, the offset becomes
            // negative and the indicator reaches past the padding.
            int drawLeft = left + (right - left - drawWidth) / 2;
            int drawTop = top + (bottom - top - drawHeight) / 2;
            this.remoteIndicatorDrawable.setBounds(drawLeft, drawTop, drawLeft + drawWidth, drawTop + drawHeight);
            this.remoteIndicatorDrawable.draw(canvas);
        }
    }

    private void updateState() {
        // Does nothing while detached; onAttachedToWindow calls it again after attaching.
        if(this.attachedToWindow) {
            boolean isRemote = false;
            boolean isConnecting = false;
            MediaRouter.RouteInfo route = this.router.getSelectedRoute();
            // Only a non-default route matching the selector makes the button active, and only
            // then can it be connecting.
            if(!route.isDefault() && route.matchesSelector(this.routeSelector)) {
                isRemote = true;
                isConnecting = route.isConnecting();
            }

            boolean needsRefresh = false;
            if(this.routeActive != isRemote) {
                this.routeActive = isRemote;
                needsRefresh = true;
            }

            if(this.routeConnecting != isConnecting) {
                this.routeConnecting = isConnecting;
                needsRefresh = true;
            }

            // The drawable state is refreshed only when one of the two flags actually changed. A
            // connecting state whose current frame is an AnimationDrawable starts its animation if
            // it is idle; without an indicator there is nothing to animate.
            if(needsRefresh) {
                this.refreshDrawableState();
                if(this.routeConnecting && this.remoteIndicatorDrawable != null && this.remoteIndicatorDrawable.getCurrent() instanceof AnimationDrawable) {
                    AnimationDrawable curDrawable = (AnimationDrawable)this.remoteIndicatorDrawable.getCurrent();
                    if(!curDrawable.isRunning()) {
                        curDrawable.start();
                    }
                }
            }

            // Runs on every call, even when neither flag changed, and enables the button only if a
            // non-default route matching the selector is available.
            this.setEnabled(this.router.isRouteAvailable(this.routeSelector, MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE));
        }
    }

    /**
     * Every route and provider event recomputes the state. updateState itself compares the flags,
     * so an event that changes nothing only re-evaluates whether the button is enabled.
     */
    private final class ButtonRouteCallback extends MediaRouter.Callback {
        private ButtonRouteCallback() {
        }

        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
            updateState();
        }

        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
            updateState();
        }

        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            updateState();
        }

        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            updateState();
        }

        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
            updateState();
        }

        public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo provider) {
            updateState();
        }

        public void onProviderRemoved(MediaRouter router, MediaRouter.ProviderInfo provider) {
            updateState();
        }

        public void onProviderChanged(MediaRouter router, MediaRouter.ProviderInfo provider) {
            updateState();
        }
    }
}
