/*
 * The main screen's bottom bar. The host calls it on page events such as start, stop, progress,
 * title, media and tab toggles, and on UI changes such as keyboard, size, configuration and hidden
 * state. The nested Callback runs the other way: the bar asks the host to show panels and the
 * menu, run the search list, scan or build QR codes, add scripts and start activities for results.
 */
package browser.content.bottom;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.View;

import browser.webkit.MoeWeb;
import browser.webkit.MoeWebFramework;

/**
 * The bottom bar of the main screen: the address field, the tab and menu buttons and the page's
 * progress.
 */
public interface Bottom {
    void show();

    void closeSearch();

    boolean canScroll();

    void importTag();

    void onInputMethod(boolean visible);

    void onHiddenChanged(boolean hidden);

    void setBackgroundColor(int backgroundColor);

    void notifyScriptMenuChanged();

    void onConfigurationChanged(Configuration newConfig);

    void onSizeChanged();

    void onReceivedTitle(String title, String url);

    void onOpenApp(MoeWeb view);

    void onWebToggled(MoeWeb view);

    void onPageStarted(String url);

    void onPageStoped(String url, MoeWeb view);

    void onProgressChanged(int newProgress);

    void onReceivedMediaMeta(MoeWeb view, int newSize);

    void onToggled(MoeWebFramework view);

    /**
     * Returns whether the bar used the back press, so the host can stop there.
     */
    boolean onBackPressed();

    void setShowWindows(boolean visible);

    /**
     * Host hooks for the panels and dialogs the toolbar opens.
     */
    public interface Callback {
        public void showRecents(int layout);
        public void showMenu();
        public boolean isSearchListShown();
        public String getSearchKey();
        public void onFocusChange(boolean hasFocus);
        public void showSearchList();
        public void changeSearchEngine();
        public void qrcodeScan();
        public void refreshSearchList(String key);
        public void buildQrCode(Bitmap code,String title,String text);
        public void showMedia(View anchor);
        public void addonScript(String url);
        public void startActivityForResult(Intent intent, int requestCode);
    }
}
