/*
 * Stand-in for LibVLC's Media: an address and the options given to it, read by the stand-in
 * MediaPlayer.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    public final Uri uri;
    public final List<String> options = new ArrayList<>();
    public Media(LibVLC vlc, Uri uri) { this.uri = uri; }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {}

    public void addOption(String option) { options.add(option); }

    public void release() {}
}
