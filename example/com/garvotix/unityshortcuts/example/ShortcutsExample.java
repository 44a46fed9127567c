/*
 * Publishes the JSON file's shortcuts on a Robolectric game activity and prints the bridge's
 * report and the published shortcuts in rank order. It then taps each shortcut by building
 * ShortcutDispatchActivity from that shortcut's own intent. It follows the activity the dispatcher
 * starts into the game, either as a new instance or as a new intent, and reads back the target the
 * game would claim.
 */
package com.garvotix.unityshortcuts.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.garvotix.unityshortcuts.ShortcutBridge;
import com.garvotix.unityshortcuts.ShortcutDispatchActivity;
import com.unity3d.player.UnityPlayerActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the game's part under Robolectric: publishes the shortcuts of a JSON file (-Dshortcuts,
 * by default example/shortcuts.json), taps each one and prints what the game then claims.
 * Started by the README's command; it asserts nothing and is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsExample {
    @Test
    public void run() throws Exception {
        // A relative path in the shortcuts property, like the default, is resolved against the
        // JVM's working directory.
        String json = Files.readString(Paths.get(System.getProperty("shortcuts", "example/shortcuts.json")));
        ActivityController<UnityPlayerActivity> game =
                Robolectric.buildActivity(UnityPlayerActivity.class).setup();

        System.out.println("report: " + ShortcutBridge.publishShortcuts(game.get(), json, true, null));

        // Copied into an ArrayList so it can be sorted by rank here, before both the listing loop
        // and the tapping loop use it.
        List<ShortcutInfo> shortcuts = new ArrayList<>(
                game.get().getSystemService(ShortcutManager.class).getDynamicShortcuts());
        shortcuts.sort(Comparator.comparingInt(ShortcutInfo::getRank));
        for (ShortcutInfo shortcut : shortcuts) {
            System.out.println("shortcut " + shortcut.getId() + " \"" + shortcut.getShortLabel()
                    + "\" rank " + shortcut.getRank());
        }

        // Each tap builds a new dispatcher from the shortcut's intent, so the dispatcher sees only
        // that shortcut's target extra.
        for (ShortcutInfo shortcut : shortcuts) {
            Activity dispatcher = Robolectric
                    .buildActivity(ShortcutDispatchActivity.class, shortcut.getIntent()).setup().get();
            // Null when the dispatcher started nothing itself, for instance when it only brought
            // an already running game task to the front.
            Intent started = shadowOf(dispatcher).getNextStartedActivity();
            if (started == null) {
                System.out.println("tap " + shortcut.getId() + ": started nothing");
                continue;
            }
            // FLAG_ACTIVITY_CLEAR_TASK marks the case where the dispatcher wants the game rebuilt
            // rather than reused; the tests expect it for the fixed uninstall shortcut.
            boolean fresh = (started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
            System.out.println("tap " + shortcut.getId() + ": started "
                    + started.getComponent().getClassName() + (fresh ? " (fresh relaunch)" : ""));

            // A fresh relaunch is modelled by destroying the current game and building a new one
            // from the started intent; otherwise the intent is delivered to the running instance,
            // as a single-top launch would.
            if (fresh) {
                game.destroy();
                game = Robolectric.buildActivity(UnityPlayerActivity.class, started).setup();
            } else {
                game.newIntent(started);
            }
            // consumePendingTarget hands back the stored target once, so each tap's line shows
            // just what that tap stored, or an empty string.
            System.out.println("  game claimed: \"" + ShortcutBridge.consumePendingTarget(game.get()) + "\"");
        }
    }
}
