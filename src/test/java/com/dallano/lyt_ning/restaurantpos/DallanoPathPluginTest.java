/*
 * Checks the DallanoPath plugin through RunningApp's call helper. The first test checks that the
 * plugin reports the external storage root and creates a Dallano folder under it, with database
 * names derived from that root. The second checks that it reports all-files access from the app-op
 * mode and opens the matching settings screen. The third checks that it copies a legacy database
 * and its side file from the app's own database folder to the Dallano folder exactly once.
 */
package com.dallano.lyt_ning.restaurantpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class DallanoPathPluginTest extends RunningApp {
    @Test
    public void findsTheRootAndMakesTheDallanoFolder() throws Exception {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals(root, call("DallanoPath", "getPrimaryExternalRoot", "{}").getResult().getString("path"));

        // The names are fixed relative to the root: with root /x the folder is /x/Dallano, the
        // connection name is /x/Dallano/restaurant-pos-offline, and the file is that name followed
        // by SQLite.db.
        JSObject dir = call("DallanoPath", "ensureDallanoDir", "{}").getResult();
        assertEquals(root + "/Dallano", dir.getString("path"));
        assertTrue(new File(root, "Dallano").isDirectory());
        assertEquals(root + "/Dallano/restaurant-pos-offline", dir.getString("dbConnectionName"));
        assertEquals(root + "/Dallano/restaurant-pos-offlineSQLite.db", dir.getString("dbFilePath"));
    }

    @Test
    public void followsAllFilesAccessAndOpensItsScreen() throws Exception {
        Context context = controller.get();
        ShadowEnvironment.addExternalDir("storage");
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        int uid = context.getApplicationInfo().uid;
        // One granting mode and one refusing mode are tried. granted must follow the mode set for
        // this app's uid and package, true for MODE_ALLOWED and false for MODE_ERRORED, so a fixed
        // answer would fail.
        for (int mode : new int[] {AppOpsManager.MODE_ALLOWED, AppOpsManager.MODE_ERRORED}) {
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, context.getPackageName(), mode);
            assertEquals(mode == AppOpsManager.MODE_ALLOWED,
                    call("DallanoPath", "hasStorageAccess", "{}").getResult().getBoolean("granted"));
        }

        // The call's own answer is not checked, only the intent it starts.
        call("DallanoPath", "openManageAllFilesSettings", "{}");
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.getAction());
        // The settings intent targets this app through a package: URI.
        assertEquals("package:com.dallano.lyt_ning.restaurantpos", started.getDataString());
    }

    @Test
    public void migratesTheFirstSandboxDatabaseOnce() throws Exception {
        // Before any legacy file exists the call resolves with a reason instead of rejecting.
        assertEquals("no_sandbox", call("DallanoPath", "migrateSandboxDbIfNeeded", "{}").getResult().getString("reason"));

        // The legacy file sits under the app's own database path. A -wal side file is written too,
        // so the test can check that side files are copied.
        File legacy = controller.get().getDatabasePath("pos-offlineSQLite.db");
        legacy.getParentFile().mkdirs();
        Files.write(legacy.toPath(), new byte[] {1, 2, 3});
        Files.write(new File(legacy.getPath() + "-wal").toPath(), new byte[] {4});
        // A side file that cannot be written fails the migration and leaves no partial target.
        File blocked = new File(Environment.getExternalStorageDirectory(), "Dallano/restaurant-pos-offlineSQLite.db");
        // A directory where the -wal copy would be written makes that write fail.
        new File(blocked.getPath() + "-wal").mkdirs();
        // The failed call rejects, and the main file is not left at the target either, so the next
        // call is not stopped by target_exists.
        assertNotNull(call("DallanoPath", "migrateSandboxDbIfNeeded", "{}").getErrorMessage());
        assertFalse(blocked.exists());
        // The retry resolves with the source and target paths, and both copies hold the legacy
        // bytes.
        JSObject migrated = call("DallanoPath", "migrateSandboxDbIfNeeded", "{}").getResult();
        assertEquals(legacy.getAbsolutePath(), migrated.getString("from"));
        String target = migrated.getString("to");
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(target).toPath()));
        assertArrayEquals(new byte[] {4}, Files.readAllBytes(new File(target + "-wal").toPath()));

        // With the target now present, further calls skip with reason target_exists, so the copy
        // happens only once.
        assertEquals("target_exists", call("DallanoPath", "migrateSandboxDbIfNeeded", "{}").getResult().getString("reason"));
    }
}
