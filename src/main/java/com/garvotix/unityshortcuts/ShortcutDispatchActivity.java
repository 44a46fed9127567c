/*
 * Handles each shortcut tap, whether the Activity is being created or receives a new intent. It
 * stores the target through ShortcutBridge before starting anything, so the game can read it once
 * it runs. The uninstall and continue-playing targets, or a true relaunch flag, restart the game
 * task from scratch. Otherwise an existing task of this app that the dispatcher does not own is
 * brought forward, and only if none exists is the launcher Activity started normally. Every path
 * ends by finishing without a transition animation.
 */
package com.garvotix.unityshortcuts;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

/**
 * Shortcut dispatch path.
 *
 * This Activity persists the selected target, brings an existing game task to the
 * front or starts the game's launcher Activity, and finishes itself, leaving the
 * game Activity responsible for claiming the pending target.
 */
public final class ShortcutDispatchActivity extends Activity {
    private static final String TAG = "OneGameShortcuts";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "ShortcutDispatchActivity.onCreate package=" + getPackageName());
        // The starting intent holds the target and relaunch extras set when the shortcut was
        // built.
        dispatchShortcut(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the newest intent so later getIntent calls do not return the one from the first
        // launch.
        setIntent(intent);
        Log.i(TAG, "ShortcutDispatchActivity.onNewIntent");
        dispatchShortcut(intent);
    }

    /**
     * A missing or blank target still launches the game but stores nothing, so a target left
     * pending from an earlier tap stays readable.
     */
    private void dispatchShortcut(Intent intent) {
        String targetId = intent == null
                ? null
                : intent.getStringExtra(ShortcutBridge.EXTRA_TARGET);

        boolean freshRelaunch =
                intent != null
                        && intent.getBooleanExtra(ShortcutBridge.EXTRA_FRESH_RELAUNCH, false);

        if (targetId == null || targetId.trim().isEmpty()) {
            targetId = null;
            Log.w(TAG, "ShortcutDispatchActivity opened without a target extra.");
        } else {
            targetId = targetId.trim();
            ShortcutBridge.persistPendingTarget(this, targetId);
            Log.i(TAG, "Shortcut target persisted: " + targetId);
        }

        // The two fixed targets force a fresh relaunch even when the extra is false or missing.
        boolean needsFreshRelaunch =
                freshRelaunch
                        || ShortcutBridge.FIXED_UNINSTALL_TARGET.equals(targetId)
                        || ShortcutBridge.FIXED_CONTINUE_PLAYING_TARGET.equals(targetId);

        if (needsFreshRelaunch) {
            Log.i(TAG, "Shortcut requested fresh relaunch. target=" + targetId);
            launchGame(true);
            finishWithoutAnimation();
            return;
        }

        // When a task is reused, the game's Activity is not restarted, so it must check the
        // pending target again when it comes back to the foreground.
        if (moveExistingGameTaskToFront()) {
            Log.i(TAG, "Existing game task moved to foreground.");
            finishWithoutAnimation();
            return;
        }

        launchGame(false);
        finishWithoutAnimation();
    }

    /**
     * Returns true only after moving to the front the first task, in getAppTasks order, whose base
     * or top Activity belongs to this package and neither of which is the dispatcher. Any failure
     * returns false, so the caller falls back to launching.
     */
    private boolean moveExistingGameTaskToFront() {
        try {
            ActivityManager activityManager =
                    (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

            if (activityManager == null) {
                return false;
            }

            List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
            if (tasks == null || tasks.isEmpty()) {
                Log.i(TAG, "No existing app tasks found.");
                return false;
            }

            String dispatchClassName = ShortcutDispatchActivity.class.getName();

            for (ActivityManager.AppTask task : tasks) {
                if (task == null) {
                    continue;
                }

                ActivityManager.RecentTaskInfo info;
                try {
                    info = task.getTaskInfo();
                } catch (Throwable ignored) {
                    continue;
                }

                if (info == null) {
                    continue;
                }

                ComponentName base = info.baseActivity;
                ComponentName top = info.topActivity;

                boolean baseIsDispatch = isDispatchComponent(base, dispatchClassName);
                boolean topIsDispatch = isDispatchComponent(top, dispatchClassName);

                // A task qualifies if either its base or its top Activity comes from this package.
                boolean samePackage =
                        (base != null && getPackageName().equals(base.getPackageName()))
                                || (top != null && getPackageName().equals(top.getPackageName()));

                // Do not reuse the dispatcher-only task.
                if (baseIsDispatch || topIsDispatch || !samePackage) {
                    continue;
                }

                Log.i(TAG, "Moving app task to front. base="
                        + flatten(base)
                        + " top=" + flatten(top)
                        + " taskId=" + info.taskId);

                task.moveToFront();
                return true;
            }

            Log.i(TAG, "No reusable game task found; falling back to launcher Activity.");
        } catch (Throwable t) {
            Log.w(TAG, "moveExistingGameTaskToFront failed", t);
        }

        return false;
    }

    private boolean isDispatchComponent(ComponentName component, String className) {
        return component != null
                && className.equals(component.getClassName());
    }

    private String flatten(ComponentName component) {
        return component == null ? "<null>" : component.flattenToShortString();
    }

    /**
     * If no launcher Activity resolves, this only logs and returns; the target stays stored, but
     * nothing is opened.
     */
    private void launchGame(boolean freshRelaunch) {
        Intent gameIntent = resolveGameLaunchIntent();

        if (gameIntent == null) {
            Log.e(TAG, "Unable to resolve game launcher Activity for package " + getPackageName());
            return;
        }

        // Package, action and category are set again so that intents from both resolution paths
        // have the same shape.
        gameIntent.setPackage(getPackageName());
        gameIntent.setAction(Intent.ACTION_MAIN);
        gameIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        if (freshRelaunch) {
            gameIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            );
        } else {
            // CLEAR_TOP with SINGLE_TOP reuses an existing launcher Activity at the top of its
            // task, which then gets the intent through onNewIntent, instead of stacking a new
            // instance on it.
            gameIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            );
        }

        try {
            ComponentName component = gameIntent.getComponent();
            Log.i(TAG, (freshRelaunch
                            ? "Starting fresh game launcher Activity: "
                            : "Starting game launcher Activity: ")
                    + (component == null
                    ? "<implicit>"
                    : component.flattenToShortString()));
            startActivity(gameIntent);
            Log.i(TAG, "startActivity returned successfully.");
        } catch (Throwable t) {
            Log.e(TAG, "Failed to start game launcher Activity", t);
        }
    }

    /**
     * Prefers the package's launch intent when it names a component. Otherwise it queries
     * MAIN/LAUNCHER Activities in this package and takes the first one that is not the dispatcher,
     * so it never resolves to itself. Returns null when both ways fail.
     */
    private Intent resolveGameLaunchIntent() {
        PackageManager packageManager = getPackageManager();

        try {
            Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());
            if (intent != null && intent.getComponent() != null) {
                Log.i(TAG, "getLaunchIntentForPackage resolved "
                        + intent.getComponent().flattenToShortString());
                return intent;
            }
        } catch (Throwable t) {
            Log.w(TAG, "getLaunchIntentForPackage failed", t);
        }

        try {
            Intent query = new Intent(Intent.ACTION_MAIN);
            query.addCategory(Intent.CATEGORY_LAUNCHER);
            query.setPackage(getPackageName());

            List<ResolveInfo> matches = packageManager.queryIntentActivities(query, 0);
            if (matches != null) {
                for (ResolveInfo match : matches) {
                    if (match == null) {
                        continue;
                    }

                    ActivityInfo activityInfo = match.activityInfo;
                    if (activityInfo == null) {
                        continue;
                    }

                    String className = activityInfo.name;
                    if (className == null || className.equals(ShortcutDispatchActivity.class.getName())) {
                        continue;
                    }

                    ComponentName component = new ComponentName(activityInfo.packageName, className);
                    Log.i(TAG, "Manual MAIN/LAUNCHER resolved " + component.flattenToShortString());

                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setComponent(component);
                    return intent;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Manual MAIN/LAUNCHER resolution failed", t);
        }

        return null;
    }

    /**
     * overridePendingTransition is called right after finish() so that the closing dispatcher
     * shows no animation.
     */
    private void finishWithoutAnimation() {
        finish();
        try {
            overridePendingTransition(0, 0);
        } catch (Throwable ignored) {
        }
    }
}
