/*
 * Stand-in for LibVLC for Android (org.videolan.libvlc), whose native engine cannot load on this
 * JVM. Only the members that MainActivity.PlayerPane calls. It keeps the options it was given.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    public final List<String> options;
    public LibVLC(Context context, List<String> options) { this.options = new ArrayList<>(options); }

    public void release() {}
}
