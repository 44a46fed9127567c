/*
 * Robolectric tests of what a tap on a published shortcut does when it reaches
 * ShortcutDispatchActivity. Before each test the "shop" shortcut and the fixed uninstall shortcut
 * are published on a game activity. The tests check that a tap stores the target as pending and
 * that the dispatcher then finishes. They also check that it starts the game with single-top, or
 * brings a running game task to the front, or, for the uninstall target, restarts the game with a
 * cleared task.
 */
package com.garvotix.unityshortcuts;

import static com.garvotix.unityshortcuts.ShortcutBridgeTest.shortcut;
import static com.garvotix.unityshortcuts.ShortcutBridgeTest.shortcuts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppTask;

@RunWith(RobolectricTestRunner.class)
public class ShortcutDispatchActivityTest {
    private Activity game;

    @Before
    public void publish() {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ShortcutBridge.publishShortcuts(game, shortcuts(shortcut("shop", "Shop", "shop", 0)), true, null);
    }

    private Intent shortcutIntent(String id) {
        return ShortcutBridgeTest.published(game, id).getIntent();
    }

    /**
     * setup() runs the dispatcher through its lifecycle, so whatever it does with the intent has
     * happened by the time this returns.
     */
    private Activity tap(Intent intent) {
        return Robolectric.buildActivity(ShortcutDispatchActivity.class, intent).setup().get();
    }

    /**
     * Fakes a recent task whose base and top activity are both base, to be handed to
     * ActivityManager through setAppTasks.
     */
    private ActivityManager.AppTask runningTask(Class<? extends Activity> base) {
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.baseActivity = new ComponentName(game, base);
        info.topActivity = info.baseActivity;
        shadowOf(task).setTaskInfo(info);
        return task;
    }

    @Test
    public void tapStoresTargetAndStartsTheGameLauncher() {
        Activity dispatcher = tap(shortcutIntent("shop"));

        Intent started = shadowOf(dispatcher).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        assertEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertTrue(dispatcher.isFinishing());
        assertEquals("shop", ShortcutBridge.consumePendingTarget(game));
    }

    @Test
    public void runningGameTaskIsBroughtToFrontButFreshRelaunchClearsIt() {
        // The dispatcher's own task is listed first; only the task whose base is the game is moved
        // to the front, and nothing is started.
        ActivityManager.AppTask dispatcherTask = runningTask(ShortcutDispatchActivity.class);
        ActivityManager.AppTask gameTask = runningTask(UnityPlayerActivity.class);
        shadowOf(game.getSystemService(ActivityManager.class)).setAppTasks(List.of(dispatcherTask, gameTask));

        Activity dispatcher = tap(shortcutIntent("shop"));
        assertNull(shadowOf(dispatcher).getNextStartedActivity());
        assertTrue(shadowOf(gameTask).hasMovedToFront());
        assertFalse(shadowOf(dispatcherTask).hasMovedToFront());
        assertTrue(dispatcher.isFinishing());

        // The second half keeps the game task running but taps the uninstall shortcut. The
        // dispatcher starts the game with CLEAR_TASK instead of moving that task to the front.
        gameTask = runningTask(UnityPlayerActivity.class);
        shadowOf(game.getSystemService(ActivityManager.class)).setAppTasks(List.of(gameTask));
        dispatcher = tap(shortcutIntent(ShortcutBridge.FIXED_UNINSTALL_ID));
        Intent started = shadowOf(dispatcher).getNextStartedActivity();
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(shadowOf(gameTask).hasMovedToFront());
        assertTrue(dispatcher.isFinishing());
        assertEquals(ShortcutBridge.FIXED_UNINSTALL_TARGET, ShortcutBridge.consumePendingTarget(game));
    }

    @Test
    public void blankTargetKeepsWhatIsPending() {
        // The first tap stores "shop". A whitespace-only target then leaves it pending, while the
        // game is still launched.
        tap(shortcutIntent("shop"));
        Activity dispatcher = tap(new Intent(game, ShortcutDispatchActivity.class)
                .putExtra(ShortcutBridge.EXTRA_TARGET, "  "));

        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(dispatcher).getNextStartedActivity().getComponent().getClassName());
        assertEquals("shop", ShortcutBridge.consumePendingTarget(game));
    }
}
