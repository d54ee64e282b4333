// Stand-in for the game engine's UnityPlayer (can't be had here): the activity the plug-in draws on, and a log of the messages it sends back to the game.
package com.unity3d.player;

import android.app.Activity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent, in order, as {gameObject, method, message}; lock on the list to iterate it. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (messages) {
            System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
            messages.add(new String[] {gameObject, method, message});
        }
    }
}
