/*
 * Hosts the Capacitor web app, registers three native plugins, and routes back presses,
 * picture-in-picture changes and invite links between Android and the web page. One
 * OnBackPressedCallback starts disabled and is switched on by setFullscreen(true). While it is on,
 * back presses from both the dispatcher and dispatchKeyEvent go to backToWeb, which relays them
 * through CallPlugin. Invite links from a cold start or from onNewIntent are rewritten onto the
 * bridge's local URL and loaded in the WebView.
 */
package com.zenvera.streamkon;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private final OnBackPressedCallback fullscreenBack = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            backToWeb();
        }
    };

    @Override
    public void onCreate(Bundle b) {
        // The plugins are registered before super.onCreate, which creates the bridge that loads
        // them.
        registerPlugin(ScreenSharePlugin.class);
        registerPlugin(PlayerSyncPlugin.class);
        registerPlugin(CallPlugin.class);
        super.onCreate(b);

        // Перехват «назад» на уровне Activity. Коллбэк отдаёт «назад»
        // веб-странице, только если она подняла fullScreen.
        getOnBackPressedDispatcher().addCallback(this, fullscreenBack);

        // Холодный старт по приглашению.
        openInvite(getIntent());
    }

    private void backToWeb() {
        Log.i("StreamkonCall", "back: leave full screen");
        // With no CallPlugin instance, nothing can pass back to the page, so fullscreen handling
        // is turned off and later back presses get default handling.
        CallPlugin plg = CallPlugin.Companion.getInstance();
        if (plg != null) plg.notifyBack();
        else setFullscreen(false);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While fullscreen is on, both the down and the up event are consumed, so the system never
        // acts on back itself. backToWeb runs once per press, on the up event, and not when the
        // press was cancelled.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && fullscreenBack.isEnabled()) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) backToWeb();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** Веб сообщает, развёрнут ли просмотр. В fullscreen «назад» уходит
     *  веб-странице. */
    public void setFullscreen(boolean active) {
        Log.i("StreamkonCall", "full screen " + active);
        fullscreenBack.setEnabled(active);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openInvite(intent);
    }

    /**
     * Кнопка «домой» в полном экране звонка: в PIP сворачиваем активити.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (!CallPlugin.Companion.getPipWanted()) return;
        // Ручной вход в PIP только на API 26–30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return;
        if (isInPictureInPictureMode()) return;
        PictureInPictureParams params = CallPlugin.Companion.pipParams();
        if (params == null) return;
        // Any exception from entering picture-in-picture is discarded, and the activity simply
        // leaves the foreground as usual.
        try {
            enterPictureInPictureMode(params);
        } catch (Exception ignored) { }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPip, newConfig);
        CallPlugin plg = CallPlugin.Companion.getInstance();
        // The page hears about every entry into and exit from picture-in-picture, unless no plugin
        // instance exists.
        if (plg != null) plg.notifyPip(inPip);
    }

    /**
     * Ссылка-приглашение ?room=ROOM[&watch=URL] перенаправляется
     * в локальный origin WebView.
     */
    private void openInvite(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        Uri data = intent.getData();
        // Only https links on the invite host are handled, and any other VIEW intent is ignored.
        if (data == null || !"https".equals(data.getScheme())
                || !"invite.example".equals(data.getHost())) return;
        String room = data.getQueryParameter("room");
        String watch = data.getQueryParameter("watch");
        // Без bridge приглашение пропускается.
        if (getBridge() == null) return;
        Uri.Builder b = Uri.parse(getBridge().getLocalUrl() + "/").buildUpon();
        // The room is kept only if it has 3 to 32 letters, digits, underscores or hyphens: "ab_12"
        // is kept and "ab" is dropped. The page still loads without it.
        if (room != null && room.matches("[A-Za-z0-9_-]{3,32}"))
            b.appendQueryParameter("room", room);
        if (watch != null && watch.startsWith("https://") && watch.length() <= 600)
            b.appendQueryParameter("watch", watch);
        String url = b.build().toString();
        // The load is posted to the WebView's queue so that loadUrl runs on the UI thread after
        // the current work.
        getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(url));
    }
}
