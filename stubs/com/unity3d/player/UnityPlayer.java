// Stand-in for the Unity engine's player view, which is not rebuilt here: a plain view that makes
// the activity that creates it the one that the game's scripts call.
package com.unity3d.player;

import android.app.Activity;
import android.view.View;

public class UnityPlayer extends View {

    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }
}
