// Stand-in for the game engine's launcher Activity (the Unity player), which is not rebuilt here.
// It only gives ShortcutDispatchActivity a MAIN/LAUNCHER Activity to bring up; the game's scripts
// that call ShortcutBridge are played by the example and the tests.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
