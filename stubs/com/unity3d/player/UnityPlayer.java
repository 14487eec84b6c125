// Stand-in for Unity's player, the host that loads this plugin: it only holds the activity and
// takes the messages that the plugin sends to Unity's scripts.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

	public static Activity currentActivity;
	//Every message sent to Unity's scripts, as "gameObject.method(message)"
	public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	public static void UnitySendMessage (String gameObject, String method, String message) {
		String line = gameObject + "." + method + "(" + message + ")";
		System.out.println(line);
		messages.add(line);
	}
}
