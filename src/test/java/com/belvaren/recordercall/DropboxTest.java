/*
 * Covers Dropbox sign-in and sign-out in SettingActivity, manual sync, and DropboxUploadService's
 * handling of Wi-Fi Only and cancellation. Uploads land as files in the temporary folder
 * "account", which DropboxAPI reads from the "dropbox.stub.dir" property set before each test.
 * Robolectric does not run started services on its own, so each test builds the service from the
 * recorded start intent. awaitStop then waits for the service's stopSelf, because the uploads
 * finish off the test thread. The cancel test keeps the first upload blocked on a named pipe until
 * the cancel command has been delivered.
 */
package com.belvaren.recordercall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belvaren.recordercall.services.DropboxUploadService;
import com.belvaren.recordercall.utils.Utils;
import com.dropbox.client2.android.AuthActivity;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Shared application context; preferences written through it are seen by the activities and
     * services under test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private File account;

    @Before
    public void setUp() throws Exception {
        account = tmp.newFolder("account");
        // Each test gets a fresh, empty folder, so account.list() shows only that test's uploads.
        System.setProperty("dropbox.stub.dir", account.getPath());
    }

    /**
     * Builds a start intent whose "queue_item" extra is the JSON list of files to upload, in the
     * order given.
     */
    private Intent queue(File... files) {
        return new Intent(app, DropboxUploadService.class).putExtra("queue_item",
                new Gson().toJson(Arrays.asList(files)));
    }

    private static void awaitStop(Service service) throws InterruptedException {
        // Polls for up to 500 × 10 ms, about 5 s of real time, because the upload runs on another
        // thread.
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(10);
        // Runs main-thread work the service posted, such as toasts and cancelled notifications,
        // before the callers assert on it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private String label(SettingActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvSettDropLoginKey)).getText().toString();
    }

    @Test
    public void loginKeepsAccountLinkedAndLogoutUnlinks() {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity activity = controller.get();
        assertEquals("Login", label(activity));
        ((View) activity.findViewById(R.id.tvSettDropLoginKey).getParent()).performClick();
        Intent auth = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        // Creating AuthActivity completes the sign-in at once and finishes it, leaving a token for
        // the session to collect.
        assertTrue(Robolectric.buildActivity(AuthActivity.class, auth).setup().get().isFinishing());
        // The label changes only after pause and resume, so the activity collects the token on
        // resume.
        controller.pause().resume();
        assertEquals("Logout", label(activity));

        // A new activity still shows Logout, so the token outlives the activity; it is the
        // "dropbox_token" preference that logout clears below.
        SettingActivity relaunched = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("Logout", label(relaunched));
        ((View) relaunched.findViewById(R.id.tvSettDropLoginKey).getParent()).performClick();
        // Logout asks for confirmation; only the positive button unlinks.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertEquals("Login", label(relaunched));
        assertNull(Utils.getPref(app, "dropbox_token", null));
    }

    @Test
    public void syncUploadsEveryRecording() throws Exception {
        // Writing the token preference directly counts as logged in, without going through
        // AuthActivity.
        Utils.setPref(app, "dropbox_token", "token");
        MainActivityTest.record("1700000000000_30_5551234.wav");
        MainActivityTest.record("1700000100000_5_5556789.wav");
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The view argument is not needed by this handler, so null is passed.
        activity.onClickDropboxSync(null);
        Intent intent = shadowOf(app).getNextStartedService();
        awaitStop(Robolectric.buildService(DropboxUploadService.class, intent).create().startCommand(0, 1).get());
        String[] uploaded = account.list();
        Arrays.sort(uploaded);
        assertArrayEquals(new String[] { "1700000000000_30_5551234.wav", "1700000100000_5_5556789.wav" }, uploaded);
        // record() writes each file's own name as its content, so this shows the bytes were copied
        // and not just the name.
        assertEquals("1700000000000_30_5551234.wav", Files.readString(new File(account, uploaded[0]).toPath()));
        // No upload notification is left once the service has stopped.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void syncNeedsLogin() {
        Robolectric.buildActivity(SettingActivity.class).setup().get().onClickDropboxSync(null);
        assertEquals("You need to login first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void wifiOnlyUploadsNothingOnMobileNetwork() throws Exception {
        Utils.setPref(app, "dropbox_token", "token");
        Utils.setPref(app, "wifi_only", true);
        // Sets a connected mobile network as the active one, so the Wi-Fi Only setting blocks
        // every upload.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Intent intent = queue(MainActivityTest.record("1700000000000_30_5551234.wav"));
        awaitStop(Robolectric.buildService(DropboxUploadService.class, intent).create().startCommand(0, 1).get());
        assertEquals(0, account.list().length);
        assertEquals("Wi-Fi Only is on: nothing uploaded without Wi-Fi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void okOnTheNotificationCancelsTheRestOfTheQueue() throws Exception {
        Utils.setPref(app, "dropbox_token", "token");
        // A named pipe holds the first upload until the cancel has been delivered.
        File pipe = new File(Utils.getRecDir(app), "1700000000000_30_5551234.wav");
        // mkfifo needs a POSIX system. Reading the pipe blocks until something writes to it, which
        // holds the first upload.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        ServiceController<DropboxUploadService> service = Robolectric.buildService(DropboxUploadService.class,
                queue(pipe, MainActivityTest.record("1700000100000_5_5556789.wav"))).create().startCommand(0, 1);
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        // The notification is posted from the upload thread, so it is polled for in real time.
        for (int i = 0; i < 500 && nm.size() == 0; i++) Thread.sleep(10);
        Notification notification = nm.getAllNotifications().get(0);
        // "1/2" is the first of the two queued files.
        assertEquals("Uploading 1/2", shadowOf(notification).getContentText().toString());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UploadCancelActivity.class.getName(), tap.getComponent().getClassName());
        UploadCancelActivity dialog = Robolectric.buildActivity(UploadCancelActivity.class, tap).setup().get();
        dialog.findViewById(R.id.dialog_positive).performClick();
        assertTrue(dialog.isFinishing());
        // The dialog's positive button starts the service again with a cancel command, delivered
        // here as start id 2 while the first upload is still blocked.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Writing one byte and closing the pipe ends the first upload, so the account file holds
        // "x".
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write('x');
        }
        awaitStop(service.get());
        // Only the file that was in progress is uploaded; the second queued file is dropped by the
        // cancel.
        assertArrayEquals(new String[] { pipe.getName() }, account.list());
        assertEquals(0, nm.size());
    }

    @Test
    public void cancelJustClosesTheDialog() {
        // Launched with no intent, the dialog still shows and can be dismissed.
        UploadCancelActivity dialog = Robolectric.buildActivity(UploadCancelActivity.class).setup().get();
        dialog.findViewById(R.id.dialog_negative).performClick();
        assertTrue(dialog.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
