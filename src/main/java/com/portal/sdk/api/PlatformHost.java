package com.portal.sdk.api;

import javax.microedition.lcdui.Display;

// what the game hands to the portal: its language, properties, display, quitting and links
public interface PlatformHost {
    String getLocale();

    String getAppProperty(String s);

    Display getDisplay();

    /**
     * The drawing helper calls this right after openUrl.
     */
    void quit();

    void openUrl(String url);
}
