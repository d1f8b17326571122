/*
 * Stand-in for the Unity engine's native activity, the class that Manager falls back to when no
 * activity runs, as after a reboot.
 */
package com.unity3d.player;

public class UnityPlayerNativeActivity extends UnityPlayerActivity {
}
