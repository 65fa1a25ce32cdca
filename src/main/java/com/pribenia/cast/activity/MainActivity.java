package com.pribenia.cast.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.pribenia.cast.R;
import com.pribenia.cast.activity.base.CastActivityAbstract;
import com.pribenia.cast.events.EventBusMsg;
import com.pribenia.cast.explorer.audio.AudioFragment;
import com.pribenia.cast.explorer.image.ImageFragment;
import com.pribenia.cast.explorer.smb.ui.SmbListFragment;
import com.pribenia.cast.explorer.video.VideoFragment;
import com.pribenia.cast.ui.BackHandler;
import com.pribenia.cast.ui.FoldersFragment;
import com.pribenia.cast.ui.Settings;
import com.pribenia.cast.utils.ChromecastApplication;
import com.pribenia.cast.utils.ProUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/** The launcher: the local media screens under a toolbar with search and the cast button. */
public class MainActivity extends CastActivityAbstract {
    private MenuItem castItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            showVideoFragment();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(R.id.action_premium).setVisible(!ProUtils.isPro());
        if (!chromecastUnavailable) {
            castItem = CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item);
        }
        // A file opened from another app is cast once the menu, and with it the cast button, is ready.
        if (intentState == IntentProcessingState.READY) {
            processIntent();
        }
        return true;
    }

    /** Rebuilding the menu lets an intent waiting since onCreate go ahead. */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        invalidateOptionsMenu();
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // The overflow's opening is told twice, first without its menu, then with it.
        if (menu != null) {
            ChromecastApplication.getInstance().trackMenuOpened();
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_videos:
                showVideoFragment();
                return true;
            case R.id.action_audio:
                show(new AudioFragment());
                return true;
            case R.id.action_images:
                show(new ImageFragment());
                return true;
            case R.id.action_lan:
                show(new SmbListFragment());
                return true;
            case R.id.action_folders:
                show(new FoldersFragment());
                return true;
            case R.id.action_settings:
                show(new Settings());
                return true;
            case R.id.action_dropbox:
                chooseFromDropbox();
                return true;
            case R.id.action_premium:
                ChromecastApplication.getInstance().trackMenuClick();
                refreshPurchases();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void show(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
    }

    public void showVideoFragment() {
        show(new VideoFragment());
    }

    /** While the search box is open the title makes room for it. */
    public void setSearchCollapsed(boolean collapsed) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(collapsed);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment current = getFragmentManager().findFragmentById(R.id.main_container);
        if (!(current instanceof BackHandler) || !((BackHandler) current).onBackPressed()) {
            super.onBackPressed();
        }
    }

    /** The LAN screen moved between its server list and a share: the menu's search may now apply or not. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusMsg msg) {
        if (msg.what == EventBusMsg.What.SMB_SCREEN || msg.what == EventBusMsg.What.DLNA_SMB_SCREEN) {
            invalidateOptionsMenu();
        }
    }

    /** Opens the device chooser; a request waits for the device chosen there. */
    @Override
    public boolean selectTvPlayback() {
        return castItem != null && ((MediaRouteButton) castItem.getActionView()).showDialog();
    }

    @Override
    public boolean isCastAvailable() {
        return !chromecastUnavailable && MediaRouter.getInstance(this).isRouteAvailable(
                CastContext.getSharedInstance(this).getMergedSelector(), MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE);
    }

    @Override
    protected void onAdsStateChanged() {
        invalidateOptionsMenu();
    }

    @Override
    protected void onPurchasesRefreshed() {
        invalidateOptionsMenu();
    }
}
