/*
 * Covers SettingActivity's preferences. The file-type picker opens a list dialog; choosing an
 * entry stores it, shows its label and keeps it for a new activity. Each switch row toggles its
 * checkbox and preference, and turning auto recording off stops EventHandleService. Every check
 * reads the stored value through Utils, so a new activity shows what was saved.
 */
package com.belvaren.recordercall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.belvaren.recordercall.services.EventHandleService;
import com.belvaren.recordercall.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * A new activity each call; it reads the preferences when it starts.
     */
    private SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    @Test
    public void pickerStoresAndShowsLabel() {
        SettingActivity activity = open();
        TextView spiFileType = activity.findViewById(R.id.spiFileType);
        // With nothing stored, the file type defaults to AMR.
        assertEquals("AMR", spiFileType.getText().toString());
        spiFileType.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("File Type", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        ListView lv = dialog.findViewById(R.id.lvEasyRecharge);
        // Position 2, the third entry, is WAV; picking it also dismisses the dialog.
        lv.performItemClick(null, 2, 2);
        assertFalse(dialog.isShowing());
        assertEquals("WAV", Utils.getFileType(activity));
        assertEquals("WAV", spiFileType.getText().toString());
        // A second activity shows the saved choice, so the label comes from the stored preference.
        assertEquals("WAV", ((TextView) open().findViewById(R.id.spiFileType)).getText().toString());
    }

    @Test
    public void switchesAndRowsToggle() {
        SettingActivity activity = open();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        CheckBox chkAutoRecording = activity.findViewById(R.id.chkAutoRecording);
        assertTrue(chkAutoRecording.isChecked());
        ((View) chkAutoRecording.getParent()).performClick();
        assertFalse(Utils.getPref(activity, "auto_rec", true));
        assertEquals(EventHandleService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        // Clicking the checkbox itself also toggles, turning it back on.
        chkAutoRecording.performClick();
        assertTrue(Utils.getPref(activity, "auto_rec", false));
        // The earlier stop was already taken from the queue, so null here means turning recording
        // back on stopped nothing.
        assertNull(app.getNextStoppedService());
        // Each row starts from its default: notifications on, Wi-Fi Only and auto sync off, so one
        // click flips each.
        for (int id : new int[] { R.id.chkShowNotidy, R.id.chkWifiOnly, R.id.chkAutoSync }) {
            ((View) activity.findViewById(id).getParent()).performClick();
        }
        assertFalse(Utils.getPref(activity, "show_notify", true));
        assertTrue(Utils.getWiFiState(activity));
        assertTrue(Utils.getAutoSyncState(activity));
    }
}
