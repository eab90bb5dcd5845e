/*
 * Connects the game to the More games screen. setHost keeps the game's PlatformHost and points the
 * shared draw helper back here. open shows a new canvas, copies its size into the helper and
 * starts its worker. close gives the display back and destroys the canvas. setHost must run before
 * open, close, getLocale or decode.
 */
package com.portal.sdk.api;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import app.moregames.MoreGamesCanvas;

// the portal's entry point: shows the More games screen and gives the display back
public class AppUtils {
    public static AppUtils instance = new AppUtils();
    public PlatformHost host;
    public MoreGamesCanvas screen;
    Displayable previous;

    public void setHost(PlatformHost host) {
        this.host = host;
        app.core.AppUtils.DrawHelper.platform = this;
    }

    public void open(int id, Object[] params) {
        Display display = this.host.getDisplay();
        // Saved so that close can restore it; a second open replaces it.
        this.previous = display.getCurrent();
        this.screen = new MoreGamesCanvas();
        app.core.AppUtils.DrawHelper.screenWidth = this.screen.getWidth();
        app.core.AppUtils.DrawHelper.screenHeight = this.screen.getHeight();
        this.screen.startWorker(params);
        display.setCurrent(this.screen);
    }

    public void close() {
        this.host.getDisplay().setCurrent(this.previous);
        if (this.screen != null) {
            this.screen.destroy();
            this.screen = null;
        }
    }

    public String getLocale() {
        return this.host.getLocale();
    }

    // the host's app property of that name, else the string itself
    public String decode(String s) {
        if (s == null) {
            return null;
        }
        String value = this.host.getAppProperty(s);
        return value != null ? value : s;
    }
}
