/*
 * Robolectric tests of the black-list screen against fake contacts. setUp stores Ann's number,
 * opens the screen and waits until its one row appears. Each test then picks a contact through the
 * add button's ACTION_PICK result and checks both the adapter and the stored list.
 */
package com.belvaren.recordercall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.belvaren.recordercall.utils.BlackList;
import com.belvaren.recordercall.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BlackListTest {
    BlackListActivity activity;
    ListView lv;

    @Before
    public void setUp() throws InterruptedException {
        // Bob has no number, which contactWithoutNumberShowsToast relies on; the tests pick ids 2
        // and 3 to mean Bob and Cid.
        FakeContacts.register().add("Ann", "5550001").add("Bob", null).add("Cid", "5550003");
        // Stored before the activity starts so its first load shows one row.
        Utils.addToBlackList(RuntimeEnvironment.getApplication(), new BlackList(RuntimeEnvironment.getApplication(), "5550001"));
        activity = Robolectric.buildActivity(BlackListActivity.class).setup().get();
        lv = activity.findViewById(R.id.lvCallList);
        // the stored list is read on a worker thread and handed to the main looper
        for (int i = 0; i < 500 && lv.getAdapter().getCount() == 0; i++) {
            // Polls up to 500 times at 10 ms, about five seconds, and the assertion below fails if
            // nothing arrived.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Ann", ((BlackList) lv.getAdapter().getItem(0)).name);
    }

    private void pick(long contactId) {
        activity.findViewById(R.id.imgAddContact).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the pick result as if the contacts app returned the chosen contact's URI.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)));
    }

    @Test
    public void addPickedContactThenDelete() {
        pick(3);
        assertEquals(2, lv.getAdapter().getCount());
        // The new number is appended after Ann's, so it sits at index 1.
        BlackList added = Utils.getBlackList(activity).get(1);
        assertEquals("5550003", added.number);
        assertEquals("Cid", added.name);
        // Deleting row 0 removes Ann through the row's delete icon, so both the adapter and the
        // stored list must lose her.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.imgDelete).performClick();
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals(1, Utils.getBlackList(activity).size());
        assertEquals("5550003", Utils.getBlackList(activity).get(0).number);
    }

    @Test
    public void contactWithoutNumberShowsToast() {
        pick(2);
        assertEquals("No number found", ShadowToast.getTextOfLatestToast());
        // A contact without a number must leave the list unchanged.
        assertEquals(1, lv.getAdapter().getCount());
    }
}
