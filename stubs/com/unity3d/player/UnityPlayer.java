// Stand-in for Unity's player, a host program that is not rebuilt here: Unity sets
// currentActivity to the activity it runs in, and the plug-in reads it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
