/*
 * Publishes the app's dynamic launcher shortcuts from a JSON description and passes the target of
 * a tapped shortcut on to the game. publishShortcuts parses and rank-sorts the entries, filters
 * them, keeps a slot for the fixed uninstall shortcut and builds one ShortcutInfo per entry. Each
 * ShortcutInfo launches ShortcutDispatchActivity with the target and relaunch flag as extras, and
 * the call reports its outcome as a JSON string. The dispatcher stores the target through
 * persistPendingTarget in a private preferences file, and the game takes it once with
 * consumePendingTarget or drops it with clearPendingTarget. Icon and label names are looked up in
 * the app package, then in the library package, then in the library's generated R class.
 */
package com.garvotix.unityshortcuts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShortcutBridge {
    /**
     * Target id that the dispatcher treats like the uninstall target and always relaunches fresh;
     * this class never publishes it itself, so it can only arrive through the custom JSON.
     */
    public static final String FIXED_CONTINUE_PLAYING_TARGET = "__continue_playing__";
    /**
     * Shortcut id kept for the uninstall shortcut; custom entries that use it are skipped during
     * publishing.
     */
    public static final String FIXED_UNINSTALL_ID = "id_uninstall";
    public static final String FIXED_UNINSTALL_TARGET = "__uninstall__";
    /**
     * Drawable name used when the caller passes no uninstall icon name, or only a blank one.
     */
    private static final String DEFAULT_UNINSTALL_ICON = "shortcut_uninstall";
    /**
     * Drawables whose names start with this prefix are decoded to a bitmap and wrapped as an
     * adaptive icon instead of being referenced as a resource.
     */
    private static final String GENERATED_USER_ICON_PREFIX = "onegame_shortcut_user_";

    /**
     * Second package searched by getIdentifier, and the base name of the reflected R$type classes.
     */
    private static final String LIBRARY_PACKAGE = "com.garvotix.unityshortcuts";
    private static final String TAG = "OneGameShortcuts";

    /**
     * String extra on the shortcut intent that carries the target id to the dispatcher.
     */
    public static final String EXTRA_TARGET = "com.garvotix.unityshortcuts.EXTRA_TARGET";

    /**
     * Boolean extra; when true, the dispatcher clears the game task and starts the launcher
     * Activity again.
     */
    public static final String EXTRA_FRESH_RELAUNCH = "com.garvotix.unityshortcuts.EXTRA_FRESH_RELAUNCH";

    /**
     * Private preferences file that both the dispatcher (writer) and the game (reader) open by
     * this name.
     */
    private static final String PREFS = "onegame_dynamic_shortcuts";
    private static final String PREF_PENDING_TARGET = "pending_target";
    /**
     * Time of the write, stored alongside the target and removed together with it.
     */
    private static final String PREF_PENDING_AT = "pending_at";

    private ShortcutBridge() {}

    /**
     * Hands out the pending target at most once: it reads the target, removes both keys and
     * returns it. The result is an empty string when nothing is stored or activity is null.
     * apply() updates the in-memory preferences at once, so a second call in the same process
     * finds nothing.
     */
    public static String consumePendingTarget(Activity activity) {
        if (activity == null) return "";

        SharedPreferences prefs =
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        String target = prefs.getString(PREF_PENDING_TARGET, "");
        if (target == null || target.isEmpty()) return "";

        prefs.edit()
            .remove(PREF_PENDING_TARGET)
            .remove(PREF_PENDING_AT)
            .apply();

        return target;
    }

    /**
     * Drops any pending target without reading it; a null activity does nothing.
     */
    public static void clearPendingTarget(Activity activity) {
        if (activity == null) return;

        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(PREF_PENDING_TARGET)
            .remove(PREF_PENDING_AT)
            .apply();
    }

    // Written synchronously so the target is stored before the dispatcher finishes.
    static void persistPendingTarget(Context context, String target) {
        // A null or empty target leaves any earlier pending target in place instead of clearing
        // it.
        if (context == null || target == null || target.isEmpty()) return;

        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_PENDING_TARGET, target)
            .putLong(PREF_PENDING_AT, System.currentTimeMillis())
            .commit();
    }

    /**
     * Same as the five-argument overload, with the default uninstall drawable name.
     */
    public static String publishShortcuts(
            Activity activity,
            String customShortcutsJson,
            boolean fixedUninstallEnabled,
            String uninstallLabel
    ) {
        return publishShortcuts(
                activity,
                customShortcutsJson,
                fixedUninstallEnabled,
                uninstallLabel,
                DEFAULT_UNINSTALL_ICON
        );
    }

    /**
     * Never throws: every failure, including a null activity or manager, comes back as
     * {"supported":true,"success":false,"error":...}. On success the JSON reports counts, the
     * limit and whether the uninstall shortcut was added.
     */
    public static String publishShortcuts(
            Activity activity,
            String customShortcutsJson,
            boolean fixedUninstallEnabled,
            String uninstallLabel,
            String uninstallIconName
    ) {
        JSONObject result = new JSONObject();

        try {
            if (activity == null) return errorJson("activity_null");

            ShortcutManager manager =
                    (ShortcutManager) activity.getSystemService(Context.SHORTCUT_SERVICE);

            if (manager == null) return errorJson("shortcut_manager_null");

            // A negative limit is clamped to 0. With 0, nothing is built, and setDynamicShortcuts
            // gets an empty list, which removes all existing dynamic shortcuts.
            int max = Math.max(0, manager.getMaxShortcutCountPerActivity());
            // Malformed JSON throws JSONException here, before anything is published, and the
            // catch below reports it as "JSONException:<message>".
            ArrayList<ShortcutSpec> custom = parseCustomShortcuts(customShortcutsJson);
            // Collections.sort is stable, so entries with equal ranks keep their order in the JSON
            // array.
            sortByRank(custom);

            ArrayList<ShortcutInfo> shortcuts = new ArrayList<>();
            // Tracks shortcut ids already accepted, so the first entry with a given id wins and
            // later duplicates are dropped.
            HashSet<String> usedIds = new HashSet<>();

            // One slot is kept free for the fixed uninstall shortcut.
            int customLimit = fixedUninstallEnabled && max > 0
                    ? max - 1
                    : max;

            // Only accepted shortcuts count toward the limit, so invalid or duplicate entries use
            // no slot. Example: with max 5 and uninstall enabled, customLimit is 4, and the first
            // four valid, distinct entries in rank order are kept.
            for (ShortcutSpec spec : custom) {
                if (shortcuts.size() >= customLimit) break;
                if (!isValidCustom(spec)) continue;
                // Custom entries cannot take the uninstall shortcut's id or target, so the
                // uninstall path can only come from the fixed shortcut below.
                if (FIXED_UNINSTALL_ID.equals(spec.shortcutId)) continue;
                if (FIXED_UNINSTALL_TARGET.equals(spec.targetId)) continue;
                if (!usedIds.add(spec.shortcutId)) continue;

                shortcuts.add(buildShortcut(activity, spec));
            }

            // The icon name is trimmed, and a blank name falls back to the default; the chosen
            // name is echoed in the result even when uninstall is not published.
            String iconToUse =
                    uninstallIconName == null || uninstallIconName.trim().isEmpty()
                    ? DEFAULT_UNINSTALL_ICON
                    : uninstallIconName.trim();

            boolean uninstallPublished = false;

            // Fails only when max is 0, because customLimit already left one slot free whenever
            // max is positive.
            if (fixedUninstallEnabled
                    && shortcuts.size() < max) {
                String uninstallShortLabel = resolveUninstallLabel(activity, uninstallLabel);

                ShortcutSpec uninstall = new ShortcutSpec();
                uninstall.shortcutId = FIXED_UNINSTALL_ID;
                uninstall.shortLabel = uninstallShortLabel;
                uninstall.longLabel = uninstallShortLabel;
                uninstall.iconName = iconToUse;
                uninstall.targetId = FIXED_UNINSTALL_TARGET;
                // Rank is one above the highest custom rank (the last one, as they are sorted),
                // which places uninstall after them, e.g. 21 after ranks 10 and 20.
                uninstall.rank = shortcuts.isEmpty()
                        ? 0
                        : shortcuts.get(shortcuts.size() - 1).getRank() + 1;
                // The dispatcher also forces a fresh relaunch for this target, so setting the flag
                // here and checking the target there agree.
                uninstall.freshRelaunch = true;

                shortcuts.add(buildShortcut(activity, uninstall));
                uninstallPublished = true;
            }

            // Replaces the whole set of dynamic shortcuts, so shortcuts from an earlier call that
            // are not in this list disappear; the boolean it returns is reported as "success".
            boolean success = manager.setDynamicShortcuts(shortcuts);

            result.put("supported", true);
            result.put("success", success);
            result.put("published", shortcuts.size());
            // Counts every parsed entry, including invalid, duplicate and over-limit ones, so it
            // can be larger than "published".
            result.put("requestedCustom", custom.size());
            result.put("max", max);
            result.put("fixedUninstall", uninstallPublished);
            result.put("fixedUninstallIcon", iconToUse);

            return result.toString();
        } catch (Throwable t) {
            // Throwable is caught so errors as well as exceptions become JSON, e.g.
            // "IllegalArgumentException:<message>".
            return errorJson(t.getClass().getSimpleName() + ":" + safeMessage(t));
        }
    }

    /**
     * Opens this app's details screen when some Activity can handle it, otherwise the general
     * application settings list. Returns true only if one of them was started; the resolveActivity
     * checks keep startActivity from failing for lack of a handler.
     */
    public static boolean openApplicationDetailsSettings(Activity activity) {
        if (activity == null) {
            return false;
        }

        try {
            Intent appSettingsIntent =
                    new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            appSettingsIntent.setData(
                    Uri.parse("package:" + activity.getPackageName())
            );

            if (appSettingsIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(appSettingsIntent);
                return true;
            }

            Intent applicationSettingsIntent =
                    new Intent(Settings.ACTION_APPLICATION_SETTINGS);
            if (applicationSettingsIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(applicationSettingsIntent);
                return true;
            }
        } catch (Throwable ignored) {
        }

        return false;
    }

    /**
     * Null activity or a missing ShortcutManager makes this a no-op.
     */
    public static void removeAllDynamicShortcuts(Activity activity) {
        if (activity == null) return;

        ShortcutManager manager =
                (ShortcutManager) activity.getSystemService(Context.SHORTCUT_SERVICE);

        if (manager != null) manager.removeAllDynamicShortcuts();
    }

    /**
     * Returns the manager's raw value, without the clamp to 0 that publishShortcuts applies.
     */
    public static int getMaxShortcutCount(Activity activity) {
        if (activity == null) return 0;

        ShortcutManager manager =
                (ShortcutManager) activity.getSystemService(Context.SHORTCUT_SERVICE);

        if (manager == null) return 0;
        return manager.getMaxShortcutCountPerActivity();
    }

    private static ShortcutInfo buildShortcut(Context context, ShortcutSpec spec) {
        Intent intent =
                new Intent(context, ShortcutDispatchActivity.class);

        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("onegameshortcut://dispatch/" + Uri.encode(spec.shortcutId)));
        intent.putExtra(EXTRA_TARGET, spec.targetId);
        intent.putExtra(EXTRA_FRESH_RELAUNCH, spec.freshRelaunch);

        ShortcutInfo.Builder builder =
                new ShortcutInfo.Builder(context, spec.shortcutId)
                        .setShortLabel(spec.shortLabel)
                        .setIntent(intent)
                        .setRank(Math.max(0, spec.rank));

        // The parser turns a missing longLabel into "", so this leaves the long label unset rather
        // than empty.
        if (spec.longLabel != null && !spec.longLabel.isEmpty()) {
            builder.setLongLabel(spec.longLabel);
        }

        // With a null icon the builder gets no icon at all.
        Icon icon = resolveIcon(context, spec.iconName);
        if (icon != null) {
            builder.setIcon(icon);
        }

        return builder.build();
    }

    /**
     * Resolution order: the named drawable, decoded as an adaptive bitmap if it carries the
     * generated-user prefix, otherwise as a resource icon. If the name is empty or cannot be
     * resolved, the app's own icon is used, and null is returned if even that is missing.
     */
    private static Icon resolveIcon(Context context, String iconName) {
        if (iconName != null && !iconName.isEmpty()) {
            int iconResId =
                    resolveResourceId(context, "drawable", iconName);

            if (iconResId != 0) {
                if (iconName.startsWith(GENERATED_USER_ICON_PREFIX)) {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // inScaled false keeps the file's pixel size instead of scaling it to the
                        // screen density, and ARGB_8888 keeps the alpha channel.
                        options.inScaled = false;
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                        Bitmap bitmap = BitmapFactory.decodeResource(
                                context.getResources(),
                                iconResId,
                                options
                        );

                        // decodeResource returns null for drawables that are not bitmap files,
                        // such as vector XML; in that case the code falls through to a plain
                        // resource icon.
                        if (bitmap != null) {
                            Log.d(TAG,
                                    "Using adaptive bitmap shortcut icon " + iconName
                                    + " size=" + bitmap.getWidth() + "x" + bitmap.getHeight());

                            return Icon.createWithAdaptiveBitmap(bitmap);
                        }
                    } catch (Throwable t) {
                        Log.w(TAG, "Bitmap shortcut decode failed for "
                                + iconName + "; falling back to resource icon.", t);
                    }
                }

                // Once the name resolves, this method always returns here, so the launcher-icon
                // fallback below only covers empty or unresolved names.
                return Icon.createWithResource(context, iconResId);
            }
        }

        try {
            ApplicationInfo info = context.getApplicationInfo();
            if (info != null && info.icon != 0) {
                Log.w(TAG, "Using application launcher icon as shortcut fallback for iconName=" + iconName);
                return Icon.createWithResource(context, info.icon);
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * Returns the first nonzero id from three lookups, or 0 when all fail or an argument is null
     * or empty; a lookup that throws just moves on to the next one.
     */
    private static int resolveResourceId(Context context, String type, String name) {
        if (context == null || type == null || name == null || name.isEmpty()) {
            return 0;
        }

        Resources resources = context.getResources();

        try {
            int id = resources.getIdentifier(
                    name,
                    type,
                    context.getPackageName()
            );
            if (id != 0) {
                Log.d(TAG, "Resolved " + type + "/" + name
                        + " from app package " + context.getPackageName() + " -> " + id);
                return id;
            }
        } catch (Throwable ignored) {
        }

        try {
            int id = resources.getIdentifier(
                    name,
                    type,
                    LIBRARY_PACKAGE
            );
            if (id != 0) {
                Log.d(TAG, "Resolved " + type + "/" + name
                        + " from library package " + LIBRARY_PACKAGE + " -> " + id);
                return id;
            }
        } catch (Throwable ignored) {
        }

        try {
            // For example, type "drawable" loads com.garvotix.unityshortcuts.R$drawable and reads
            // its static int field with the given name.
            Class<?> resourceClass = Class.forName(LIBRARY_PACKAGE + ".R$" + type);
            Field field = resourceClass.getField(name);
            int id = field.getInt(null);
            if (id != 0) {
                Log.d(TAG, "Resolved " + type + "/" + name
                        + " through generated R -> " + id);
                return id;
            }
        } catch (Throwable ignored) {
        }

        Log.w(TAG, "Unable to resolve " + type + "/" + name + ". Falling back where applicable.");
        return 0;
    }

    /**
     * Expects {"shortcuts":[{...}]}. A blank input or a missing "shortcuts" array gives an empty
     * list, array elements that are not objects are skipped, and string fields are trimmed.
     */
    private static ArrayList<ShortcutSpec> parseCustomShortcuts(String json)
            throws JSONException {
        ArrayList<ShortcutSpec> out = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) return out;

        JSONObject root = new JSONObject(json);
        JSONArray array = root.optJSONArray("shortcuts");
        if (array == null) return out;

        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;

            ShortcutSpec spec = new ShortcutSpec();
            spec.shortcutId = trim(item.optString("id", ""));
            spec.shortLabel = trim(item.optString("shortLabel", ""));
            spec.longLabel = trim(item.optString("longLabel", ""));
            spec.iconName = trim(item.optString("iconName", ""));
            spec.targetId = trim(item.optString("targetId", ""));
            spec.freshRelaunch = item.optBoolean("freshRelaunch", false);
            // Rank defaults to the array index. For example, three entries without rank get 0, 1
            // and 2, and giving the middle one rank 5 moves it last after sorting.
            spec.rank = item.optInt("rank", i);

            out.add(spec);
        }

        return out;
    }

    /**
     * Only id, short label and target are required; longLabel and iconName may be empty.
     */
    private static boolean isValidCustom(ShortcutSpec spec) {
        return spec != null
                && spec.shortcutId != null
                && !spec.shortcutId.isEmpty()
                && spec.shortLabel != null
                && !spec.shortLabel.isEmpty()
                && spec.targetId != null
                && !spec.targetId.isEmpty();
    }

    /**
     * Uses the caller's label trimmed, then the string resource shortcut_uninstall_label through
     * the same three-step lookup, then the literal "Uninstall".
     */
    private static String resolveUninstallLabel(Context context, String uninstallLabel) {
        if (uninstallLabel != null && !uninstallLabel.trim().isEmpty()) {
            return uninstallLabel.trim();
        }

        int resId = resolveResourceId(context, "string", "shortcut_uninstall_label");
        if (resId != 0) {
            return context.getString(resId);
        }

        return "Uninstall";
    }

    private static void sortByRank(ArrayList<ShortcutSpec> specs) {
        Collections.sort(specs, new Comparator<ShortcutSpec>() {
            @Override
            public int compare(ShortcutSpec a, ShortcutSpec b) {
                return Integer.compare(a.rank, b.rank);
            }
        });
    }

    /**
     * A null error type becomes "unknown"; if building the JSON itself throws, a minimal literal
     * is returned instead.
     */
    private static String errorJson(String errorType) {
        try {
            JSONObject json = new JSONObject();
            json.put("supported", true);
            json.put("success", false);
            json.put("error", errorType == null ? "unknown" : errorType);
            return json.toString();
        } catch (JSONException ignored) {
            return "{\"success\":false}";
        }
    }

    private static String safeMessage(Throwable t) {
        String message = t.getMessage();
        // A null message becomes empty, so the reported error reads like "NullPointerException:".
        return message == null ? "" : message;
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Mutable holder for one shortcut definition, filled by the parser or by the uninstall branch
     * and read by buildShortcut.
     */
    private static final class ShortcutSpec {
        String shortcutId;
        String shortLabel;
        String longLabel;
        String iconName;
        String targetId;
        boolean freshRelaunch;
        int rank;
    }
}
