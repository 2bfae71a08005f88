/*
 * Gives the app's web layer a folder named Dallano under primary external storage, a check and
 * settings shortcut for broad file access, and a one-time copy of an app-private SQLite database
 * into that folder. Each plugin method resolves a JSObject or rejects with the exception message,
 * or with a fixed code when there is no message. No state is kept between calls: every path is
 * rebuilt from the constants and the current external storage root. migrateSandboxDbIfNeeded
 * creates the folder itself, so it does not rely on ensureDallanoDir running first.
 */
package com.dallano.lyt_ning.restaurantpos;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Exposed to JavaScript as "DallanoPath". The "storage" alias groups both legacy external storage
 * permissions.
 */
@CapacitorPlugin(
    name = "DallanoPath",
    permissions = @Permission(
        alias = "storage",
        strings = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        }
    )
)
public class DallanoPathPlugin extends Plugin {
    private static final String FOLDER = "Dallano";
    private static final String DB_BASE = "restaurant-pos-offline";
    // Resolves to "restaurant-pos-offlineSQLite.db", which is DB_BASE plus the "SQLite.db" suffix
    // that ensureDallanoDir strips when it builds the connection name.
    private static final String DB_FILE = DB_BASE + "SQLite.db";
    private static final String LEGACY_DB_BASE = "pos-offline";
    // The legacy names are only read as migration sources and are never written.
    private static final String LEGACY_DB_FILE = LEGACY_DB_BASE + "SQLite.db";

    @PluginMethod
    public void getPrimaryExternalRoot(PluginCall call) {
        try {
            File root = Environment.getExternalStorageDirectory();
            // A null root and an empty path both lead to the EXTERNAL_ROOT_UNAVAILABLE rejection
            // below.
            String path = root != null ? root.getAbsolutePath() : "";
            if (path.isEmpty()) {
                call.reject("EXTERNAL_ROOT_UNAVAILABLE");
                return;
            }
            JSObject ret = new JSObject();
            ret.put("path", path);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "EXTERNAL_ROOT_FAILED");
        }
    }

    @PluginMethod
    public void ensureDallanoDir(PluginCall call) {
        try {
            File dir = dallanoDir();
            // The exists check must come first because mkdirs returns false for a folder that is
            // already there, which would otherwise be rejected as a failure.
            if (!dir.exists() && !dir.mkdirs()) {
                call.reject("Cannot create " + dir.getAbsolutePath());
                return;
            }
            JSObject ret = new JSObject();
            ret.put("path", dir.getAbsolutePath());
            // The connection name is the file path without the "SQLite.db" suffix, for example
            // "<root>/Dallano/restaurant-pos-offline".
            ret.put("dbConnectionName", dir.getAbsolutePath() + "/" + DB_BASE);
            // For example, "<root>/Dallano/restaurant-pos-offlineSQLite.db".
            ret.put("dbFilePath", new File(dir, DB_FILE).getAbsolutePath());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "ENSURE_DIR_FAILED");
        }
    }

    @PluginMethod
    public void hasStorageAccess(PluginCall call) {
        JSObject ret = new JSObject();
        // This always resolves and never rejects; granted is false when access is missing.
        ret.put("granted", hasAllFilesAccess());
        call.resolve(ret);
    }

    @PluginMethod
    public void openManageAllFilesSettings(PluginCall call) {
        try {
            Intent intent;
            // Android 11 and later open the all-files access screen for this package; older
            // versions open the app's details page, where the legacy storage permission is
            // managed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            }
            // NEW_TASK lets startActivity work when the plugin context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            // This resolves as soon as the settings screen is launched, not when the user grants
            // access, so the caller has to ask hasStorageAccess again afterwards.
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "OPEN_SETTINGS_FAILED");
        }
    }

    @PluginMethod
    public void migrateSandboxDbIfNeeded(PluginCall call) {
        try {
            File target = new File(dallanoDir(), DB_FILE);
            // A zero-length target counts as absent, so an empty file left at the target is
            // overwritten by the migration.
            if (target.exists() && target.length() > 0) {
                JSObject ret = new JSObject();
                ret.put("migrated", false);
                ret.put("reason", "target_exists");
                call.resolve(ret);
                return;
            }

            File source = resolveSandboxSource();
            if (source == null) {
                JSObject ret = new JSObject();
                ret.put("migrated", false);
                ret.put("reason", "no_sandbox");
                call.resolve(ret);
                return;
            }

            File dir = dallanoDir();
            if (!dir.exists() && !dir.mkdirs()) {
                call.reject("Cannot create Dallano dir");
                return;
            }

            // Copy the database together with its SQLite WAL/SHM side files, if present.
            try {
                copyFile(source, target);
                // The side files are copied after the main file and under matching names; the
                // source files are left in place.
                copyIfExists(new File(source.getAbsolutePath() + "-wal"), new File(target.getAbsolutePath() + "-wal"));
                copyIfExists(new File(source.getAbsolutePath() + "-shm"), new File(target.getAbsolutePath() + "-shm"));
            } catch (IOException e) {
                // A partial copy is removed so that the next run migrates again.
                target.delete();
                new File(target.getAbsolutePath() + "-wal").delete();
                new File(target.getAbsolutePath() + "-shm").delete();
                throw e;
            }

            JSObject ret = new JSObject();
            ret.put("migrated", true);
            ret.put("from", source.getAbsolutePath());
            ret.put("to", target.getAbsolutePath());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "MIGRATE_FAILED");
        }
    }

    // Looks up each name through getDatabasePath in the app's private database directory, for
    // example "restaurant-pos-offlineSQLite.db" first and "pos-offline.db" last, and returns null
    // when all are missing or empty.
    private File resolveSandboxSource() {
        // Checked in order; the first non-empty database file wins.
        File[] candidates = new File[] {
            getContext().getDatabasePath(DB_FILE),
            getContext().getDatabasePath(DB_BASE + ".db"),
            getContext().getDatabasePath(LEGACY_DB_FILE),
            getContext().getDatabasePath(LEGACY_DB_BASE + ".db")
        };
        for (File file : candidates) {
            if (file != null && file.exists() && file.length() > 0) {
                return file;
            }
        }
        return null;
    }

    // This only builds the path and creates nothing on disk.
    private File dallanoDir() {
        File root = Environment.getExternalStorageDirectory();
        return new File(root, FOLDER);
    }

    private boolean hasAllFilesAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        // Before Android 11 only the write permission is checked, not the read permission.
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED;
    }

    private static void copyIfExists(File source, File target) throws IOException {
        if (source.exists()) {
            copyFile(source, target);
        }
    }

    // FileOutputStream truncates an existing target, and try-with-resources closes both channels
    // even when the transfer throws.
    private static void copyFile(File source, File target) throws IOException {
        try (
            FileChannel in = new FileInputStream(source).getChannel();
            FileChannel out = new FileOutputStream(target).getChannel()
        ) {
            out.transferFrom(in, 0, in.size());
        }
    }
}
