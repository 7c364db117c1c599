package com.belvaren.recordercall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belvaren.recordercall.utils.CallDet;
import com.belvaren.recordercall.utils.CallRec;
import com.belvaren.recordercall.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void inboxTrimKeepsNewest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Utils.setPref(context, "inbox_size", "5");
        for (long date : new long[] { 4000, 7000, 1000, 6000, 2000, 5000, 3000 }) {
            assertTrue(Utils.getRecFile(context, new CallDet("555" + date, date, 10), "amr").createNewFile());
        }
        File part = new File(Utils.getRecDir(context), "recording.part");
        assertTrue(part.createNewFile());
        Utils.maintainInboxSize(context);
        ArrayList<CallRec> left = Utils.getRecCallList(context, false, false);
        assertEquals(5, left.size());
        assertEquals(7000, left.get(0).callDet.callDate);
        assertEquals(3000, left.get(4).callDet.callDate);
        assertEquals("5553000", left.get(4).title);
        assertTrue(part.exists());
        assertEquals(6, Utils.getRecDir(context).list().length);
    }
}
