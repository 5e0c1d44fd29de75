/*
 * Subclass it and override onMedia to receive media notifications; the default ignores them.
 */
package com.lanmelio.mizudroid.sipstack;

import androidx.annotation.Keep;

import p.v7.MediaNotification;

@Keep
public class SIPMediaListener {
    public void onMedia(MediaNotification notification)
    {

    }
}
