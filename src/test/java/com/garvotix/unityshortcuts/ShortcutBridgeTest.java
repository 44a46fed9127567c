/*
 * Robolectric tests for ShortcutBridge, each run against a newly set-up UnityPlayerActivity
 * standing as the game. The publish tests build shortcut JSON with the string helpers, call
 * publishShortcuts, then check both the returned JSON report and what the ShortcutManager holds,
 * read back in rank order. Other tests cover the pending target's store, consume and clear cycle,
 * opening a settings screen, removing all shortcuts and reading the shortcut limit.
 */
package com.garvotix.unityshortcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.provider.Settings;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShortcutBridgeTest {
    /**
     * Both fields are set again by startGame before every test, so no shortcuts or pending target
     * carry over between tests.
     */
    private Activity game;
    private ShortcutManager manager;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        manager = game.getSystemService(ShortcutManager.class);
    }

    /**
     * Values are inserted without escaping, so they must not contain quotes or backslashes;
     * shortcut("shop", "Shop", "shop", 1) yields
     * {"id":"shop","shortLabel":"Shop","targetId":"shop","rank":1}.
     */
    static String shortcut(String id, String label, String target, int rank) {
        return "{\"id\":\"" + id + "\",\"shortLabel\":\"" + label + "\",\"targetId\":\"" + target
                + "\",\"rank\":" + rank + "}";
    }

    /**
     * With no items this gives {"shortcuts":[]}, a valid document with an empty list.
     */
    static String shortcuts(String... items) {
        return "{\"shortcuts\":[" + String.join(",", items) + "]}";
    }

    /**
     * Sorts ascending by rank; List.sort is stable, so equal ranks keep the manager's order.
     */
    private List<String> publishedIdsByRank() {
        List<ShortcutInfo> infos = new ArrayList<>(manager.getDynamicShortcuts());
        infos.sort((a, b) -> Integer.compare(a.getRank(), b.getRank()));
        List<String> ids = new ArrayList<>();
        for (ShortcutInfo info : infos) ids.add(info.getId());
        return ids;
    }

    /**
     * Throws an AssertionError rather than returning null, so a missing id fails the test with the
     * id in the message.
     */
    static ShortcutInfo published(Context context, String id) {
        for (ShortcutInfo info : context.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            if (info.getId().equals(id)) return info;
        }
        throw new AssertionError("not published: " + id);
    }

    /**
     * getIcon is reached through ReflectionHelpers rather than called directly, and getResId only
     * makes sense for an Icon built from a resource.
     */
    private static int iconResId(ShortcutInfo info) {
        return ((Icon) ReflectionHelpers.callInstanceMethod(info, "getIcon")).getResId();
    }

    @Test
    public void publishesShortcutsByRankWithUninstallLast() throws Exception {
        JSONObject report = new JSONObject(ShortcutBridge.publishShortcuts(game,
                shortcuts(shortcut("shop", "Shop", "shop", 1), shortcut("daily", "Daily", "daily_reward", 0)),
                true, null));

        assertTrue(report.getBoolean("success"));
        assertEquals(3, report.getInt("published"));
        assertTrue(report.getBoolean("fixedUninstall"));
        assertEquals(List.of("daily", "shop", ShortcutBridge.FIXED_UNINSTALL_ID), publishedIdsByRank());
        ShortcutInfo uninstall = published(game, ShortcutBridge.FIXED_UNINSTALL_ID);
        assertEquals("Uninstall", uninstall.getShortLabel().toString());
        assertEquals(2, uninstall.getRank());
        assertEquals(com.garvotix.unityshortcuts.R.drawable.shortcut_uninstall, iconResId(uninstall));
        assertEquals(ShortcutDispatchActivity.class.getName(),
                published(game, "shop").getIntent().getComponent().getClassName());

        ShortcutBridge.publishShortcuts(game,
                shortcuts(shortcut("ten", "Ten", "t", 10), shortcut("twenty", "Twenty", "t", 20)), true, null);
        assertEquals(List.of("ten", "twenty", ShortcutBridge.FIXED_UNINSTALL_ID), publishedIdsByRank());
    }

    @Test
    public void skipsInvalidReservedAndDuplicateEntriesAndKeepsTheUninstallSlot() throws Exception {
        // With a limit of three and the uninstall shortcut kept, only two slots are left for
        // custom entries.
        shadowOf(manager).setMaxShortcutCountPerActivity(3);
        // Of these eight entries, the string, the blank label, the reserved id, the reserved
        // target and the second "a" are all dropped. That leaves c at 3, a at 1 and b at 2, which
        // are ordered a, b, c and cut to the first two.
        String json = shortcuts(
                "\"not an object\"",
                shortcut("nolabel", " ", "t", 0),
                shortcut(ShortcutBridge.FIXED_UNINSTALL_ID, "Mine", "t", 0),
                shortcut("fake", "Fake", ShortcutBridge.FIXED_UNINSTALL_TARGET, 0),
                shortcut("c", "C", "c", 3),
                shortcut("a", "A", "first", 1),
                shortcut("a", "A again", "second", 1),
                shortcut("b", "B", "b", 2));

        JSONObject report = new JSONObject(ShortcutBridge.publishShortcuts(game, json, true, null));
        // Seven for eight entries: the non-object string is not counted, while the four rejected
        // objects are.
        assertEquals(7, report.getInt("requestedCustom"));
        assertEquals(List.of("a", "b", ShortcutBridge.FIXED_UNINSTALL_ID), publishedIdsByRank());
        // For a duplicate id the first entry wins, so "a" keeps target "first", not "second".
        assertEquals("first", published(game, "a").getIntent().getStringExtra(ShortcutBridge.EXTRA_TARGET));

        // Without the fixed uninstall shortcut the third slot goes to c.
        report = new JSONObject(ShortcutBridge.publishShortcuts(game, json, false, null));
        assertFalse(report.getBoolean("fixedUninstall"));
        assertEquals(List.of("a", "b", "c"), publishedIdsByRank());
    }

    @Test
    public void failuresBecomeErrorReports() throws Exception {
        // A null activity is reported as activity_null instead of throwing; the empty shortcuts
        // list does not matter here.
        JSONObject report = new JSONObject(ShortcutBridge.publishShortcuts(null, shortcuts(), true, null));
        assertFalse(report.getBoolean("success"));
        assertEquals("activity_null", report.getString("error"));

        // Truncated JSON is reported with the exception's simple class name as the prefix of the
        // error.
        report = new JSONObject(ShortcutBridge.publishShortcuts(game, "{\"shortcuts\":[", true, null));
        assertFalse(report.getBoolean("success"));
        assertTrue(report.getString("error").startsWith("JSONException:"));
    }

    @Test
    public void iconsAndUninstallLabelFallBack() throws Exception {
        String json = shortcuts(
                "{\"id\":\"named\",\"shortLabel\":\"N\",\"targetId\":\"n\",\"iconName\":\"shortcut_uninstall\"}",
                "{\"id\":\"unknown\",\"shortLabel\":\"U\",\"targetId\":\"u\",\"iconName\":\"no_such_icon\"}");

        // The five-argument form takes the uninstall label, trimmed here from "  Quit " to "Quit".
        // With a blank last argument the report's fixedUninstallIcon is still shortcut_uninstall.
        JSONObject report = new JSONObject(ShortcutBridge.publishShortcuts(game, json, true, "  Quit ", " "));

        assertEquals("shortcut_uninstall", report.getString("fixedUninstallIcon"));
        assertEquals("Quit", published(game, ShortcutBridge.FIXED_UNINSTALL_ID).getShortLabel().toString());
        // iconName is looked up as a drawable by name, and a name with no drawable falls back to
        // the application's own icon.
        assertEquals(com.garvotix.unityshortcuts.R.drawable.shortcut_uninstall, iconResId(published(game, "named")));
        assertEquals(game.getApplicationInfo().icon, iconResId(published(game, "unknown")));
    }

    @Test
    public void consumePendingTargetReturnsItOnceAndClearRemovesIt() {
        ShortcutBridge.persistPendingTarget(game, "shop");
        assertEquals("shop", ShortcutBridge.consumePendingTarget(game));
        // The second consume finds nothing and returns an empty string, not null.
        assertEquals("", ShortcutBridge.consumePendingTarget(game));

        ShortcutBridge.persistPendingTarget(game, "shop");
        ShortcutBridge.clearPendingTarget(game);
        assertEquals("", ShortcutBridge.consumePendingTarget(game));
    }

    @Test
    public void opensDetailsScreenElseApplicationListElseNothing() throws Exception {
        // With no settings activity registered, the method returns false and starts nothing. The
        // app list is then registered as a fallback, and finally the details screen is added and
        // preferred, carrying a package: URI for this app.
        assertFalse(ShortcutBridge.openApplicationDetailsSettings(game));
        assertNull(shadowOf(game).getNextStartedActivity());

        addSettingsScreen(Settings.ACTION_APPLICATION_SETTINGS, "AppList");
        assertTrue(ShortcutBridge.openApplicationDetailsSettings(game));
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());

        addSettingsScreen(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "Details");
        assertTrue(ShortcutBridge.openApplicationDetailsSettings(game));
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:" + game.getPackageName(), started.getDataString());
    }

    /**
     * Registers a fake activity for action under the settings package so the started intent can be
     * resolved. The details filter needs the package scheme because its intent carries a package:
     * URI, and CATEGORY_DEFAULT is required for an implicit start to match.
     */
    private void addSettingsScreen(String action, String name) throws Exception {
        ComponentName screen = new ComponentName("com.android.settings", name);
        IntentFilter filter = new IntentFilter(action);
        if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(action)) filter.addDataScheme("package");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(screen);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(screen, filter);
    }

    @Test
    public void removeAllDynamicShortcutsClearsThem() {
        ShortcutBridge.publishShortcuts(game, shortcuts(shortcut("shop", "Shop", "shop", 0)), true, null);
        ShortcutBridge.removeAllDynamicShortcuts(game);
        assertTrue(manager.getDynamicShortcuts().isEmpty());
    }

    @Test
    public void getMaxShortcutCountReadsTheLimit() {
        // A null activity reads as a limit of 0 rather than throwing.
        shadowOf(manager).setMaxShortcutCountPerActivity(4);
        assertEquals(4, ShortcutBridge.getMaxShortcutCount(game));
        assertEquals(0, ShortcutBridge.getMaxShortcutCount(null));
    }
}
