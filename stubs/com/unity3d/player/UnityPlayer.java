// Stand-in for the Unity engine's player class: the game would receive UnitySendMessage calls.
// Here each message is logged under the tag "Unity", where the host example and the tests read it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
