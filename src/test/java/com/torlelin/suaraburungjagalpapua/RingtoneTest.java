/*
 * Tests the Audio296414 context-menu path that turns a track into the default ringtone,
 * notification sound or alarm sound. The menu group picks the sound type and the item id picks the
 * row. open() sets the write-settings app op, the storage grant and the storage state before
 * creating the screen. LegacyMediaStore stands in for the MediaStore provider and records the last
 * insert, so the tests can check the file written and the new default URI. Each success is counted
 * by its RINGTONE_SET broadcast.
 */
package com.torlelin.suaraburungjagalpapua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Set as ringtone (context group 1), notification sound (2) or alarm sound (3): write-settings
 * grant, storage permission, then SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The broadcast counted once for each sound that is set successfully.
     */
    private static final String RINGTONE_SET = "com.torlelin.suaraburungjagalpapua.SetRingtoneService.RINGTONE_SET";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * JUnit makes a new instance for each test, so every test gets its own Host and provider.
     */
    private final Host host = new Host();
    /**
     * Registered under MediaStore.AUTHORITY, so the app's inserts into MediaStore reach this
     * provider.
     */
    private final LegacyMediaStore mediaStore = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);

    /**
     * MediaStore as this app (target SDK 28, legacy storage) has it on a device: a new row keeps
     * the file path given in _data. Robolectric's own fake refuses _data, as the scoped-storage
     * provider does for newer targets.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Row ids count up from 1, one per insert.
         */
        private int rows;
        ContentValues lastValues;
        Uri lastRow;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Keeps a copy of the values, so the test can read the _data path the app inserted.
            lastValues = new ContentValues(values);
            // The pre-increment makes the first insert return the content URI ending in /1 and the
            // second ending in /2.
            lastRow = ContentUris.withAppendedId(uri, ++rows);
            return lastRow;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The provider only records inserts; queries return no cursor, and update and delete
            // change nothing.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void assetBecomesTheDefaultSoundOfEachType() throws Exception {
        Audio296414 activity = open(true, true);
        byte[] asset;
        // The bytes the written file must match.
        try (InputStream in = host.app.getAssets().open("Audio296414/call_1.wav")) {
            asset = in.readAllBytes();
        }
        // Pairs each context-menu group with the RingtoneManager type it should set, in the order
        // notification, ringtone, alarm.
        int[][] groupsAndTypes = {
                {2, RingtoneManager.TYPE_NOTIFICATION}, {1, RingtoneManager.TYPE_RINGTONE}, {3, RingtoneManager.TYPE_ALARM}};
        for (int[] groupAndType : groupsAndTypes) {
            select(activity, groupAndType[0], 0);

            // The _data column of the last insert names the file the app wrote.
            String path = mediaStore.lastValues.getAsString(MediaStore.MediaColumns.DATA);
            assertArrayEquals(asset, Files.readAllBytes(Paths.get(path)));
            // The new MediaStore row must become the default for that type.
            assertEquals(mediaStore.lastRow, RingtoneManager.getActualDefaultRingtoneUri(host.app, groupAndType[1]));
        }
        // Three groups, three successes.
        assertEquals(3, ringtoneSetCount());
    }

    @Test
    public void writeSettingsGrantIsAskedForAndContinues() {
        // Write-settings is denied, so the first selection should ask for it through a dialog.
        Audio296414 activity = open(false, true);

        select(activity, 2, 0);
        // The positive button opens the system's write-settings screen for this package with
        // request code 50.
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals(Uri.parse("package:com.torlelin.suaraburungjagalpapua"), request.intent.getData());
        assertEquals(50, request.requestCode);
        // The grant is given before the result comes back, so the request that was waiting can
        // continue.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        host.run();
        assertEquals(1, ringtoneSetCount());

        // The negative button drops the request: a later grant continues nothing.
        allowWriteSettings(false);
        select(activity, 2, 0);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        allowWriteSettings(true);
        // Result code 50 arrives again, but the negative button dropped the earlier request, so
        // the count stays at 1.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        host.run();
        assertEquals(1, ringtoneSetCount());
    }

    @Test
    public void storagePermissionIsRequestedWithTheMenuCode() {
        // Write-settings is allowed but storage is not, so only the permission request is tested.
        Audio296414 activity = open(true, false);

        select(activity, 2, 0);
        // The permission request code equals the context-menu group: 2 for notification.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A denial sets nothing.
        answerStorageRequest(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(0, ringtoneSetCount());

        // With a rationale the request follows the dialog's positive button.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(activity, 3, 0);
        click(DialogInterface.BUTTON_POSITIVE);
        // The alarm group gives request code 3.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerStorageRequest(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, ringtoneSetCount());
        assertEquals(mediaStore.lastRow, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusalsShowTheirMessages() throws Exception {
        Audio296414 activity = open(true, true);
        // Audio296414 starts with three rows, so the live item added here is row 3.
        Host.addTrack(activity, new AudioItem("http://127.0.0.1:9/live", "Forest radio", "", AudioItem.Source.LIVE));

        select(activity, 2, 3);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        // With no phone, the ringtone group is refused while the other groups are still tried.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(activity, 1, 0);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        // The storage state is read when the sound is set, so unmounting it now makes the alarm
        // request fail.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(activity, 3, 0);
        assertEquals("No external storage: unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
        // None of the three refusals set a sound.
        assertEquals(0, ringtoneSetCount());
    }

    private Audio296414 open(boolean canWriteSettings, boolean storage) {
        // The app op is set before the screen is created, in case the screen reads it at start.
        allowWriteSettings(canWriteSettings);
        if (storage) {
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        // Set on every opening so that a test always starts with storage mounted, whatever an
        // earlier test left.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio296414 activity = host.open(Audio296414.class, 0).get();
        // Drops activities started during creation, so later lookups see only what the test
        // triggers.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    /**
     * Answers the storage permission request as the system does, through the activity result.
     */
    private void answerStorageRequest(Audio296414 activity, int result) {
        // The extras the platform uses to return a permission request result.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        // Answers the permission request that the activity started. If that request was not
        // started, the lookup gives null and the test fails here.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
        host.run();
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED denies write-settings; MODE_ALLOWED grants it.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void select(Audio296414 activity, int group, int row) {
        // The item id is the row and the group id is the sound type, as the context menu would
        // send them.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.run();
    }

    private void click(int button) {
        // Fails unless the latest dialog is still showing, so a click never goes to a dialog that
        // was already closed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        host.run();
    }

    private long ringtoneSetCount() {
        // Counts the matching broadcasts across the whole test.
        return shadowOf(host.app).getBroadcastIntents().stream().filter(i -> RINGTONE_SET.equals(i.getAction())).count();
    }
}
