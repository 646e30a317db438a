// Stand-in for Unity's com.unity3d.player.UnityPlayer, which no registry serves: only what the plug-in calls.
package com.unity3d.player;

import android.app.Activity;

/**
 * Unity's player sets currentActivity itself; this stub never does.
 */
public class UnityPlayer {
    /** The running Unity activity; the host sets it. */
    public static Activity currentActivity;
}
