/*
 * Shows the blacklisted numbers in a list and lets the user add one by picking a contact. On
 * creation it wires the back and add buttons, binds an empty adapter to the list, then loads the
 * stored entries on a background thread and hands them to the adapter on the UI thread before
 * dismissing the progress dialog. The add button opens the contacts picker with request code 100.
 * onActivityResult reads the picked contact's first phone number, stores it through
 * Utils.addToBlackList and appends it to the adapter, so the list updates without a reload.
 */
package com.belvaren.recordercall;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.recordercall.utils.BlackList;
import com.belvaren.recordercall.utils.BlackListAdapter;
import com.belvaren.recordercall.utils.Debug;
import com.belvaren.recordercall.utils.Utils;

import java.util.ArrayList;

public class BlackListActivity extends BaseActivity {
    BlackListAdapter adapter;
    ImageView ivBackListIgnore;
    ListView lvCallList;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.black_list);
        init();
        initAd(R.id.adLayout);
    }

    private void init() {
        this.ivBackListIgnore = (ImageView) findViewById(R.id.imgBackListIgnore);
        this.ivBackListIgnore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BlackListActivity.this.finish();
            }
        });
        ((TextView) findViewById(R.id.tvTitleText)).setText(R.string.black_list);
        // The adapter starts empty; the background load below fills it once the stored entries are
        // read.
        this.adapter = new BlackListAdapter(getActivity());
        this.lvCallList = (ListView) findViewById(R.id.lvCallList);
        this.lvCallList.setOnItemClickListener(this.itemClickListener);
        this.lvCallList.setAdapter(this.adapter);
        ((ImageView) findViewById(R.id.imgAddContact)).setOnClickListener(this.mContactPickListener);
        // Shown before the thread starts; the UI-thread callback dismisses it after the entries
        // reach the adapter.
        showProgress("Please wait....");
        new Thread() {
            public void run() {
                // Runs off the main thread, so the adapter is changed only inside runOnUiThread,
                // where list views must be updated.
                final ArrayList<BlackList> entries = Utils.getBlackList(BlackListActivity.this.getActivity());
                BlackListActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        BlackListActivity.this.adapter.addAll(entries);
                        BlackListActivity.this.dismissDialog();
                    }
                });
            }
        }.start();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only code 100, set by mContactPickListener, is handled; other codes and cancelled picks
        // return doing nothing.
        switch (requestCode) {
            case 100:
                if (resultCode == RESULT_OK) {
                    try {
                        // data.getData() is the picked contact's URI; a null projection returns
                        // every column, and the first row is that contact.
                        Cursor cur = getContentResolver().query(data.getData(), null, null, null, null);
                        cur.moveToFirst();
                        Debug.e("", "cur.getCount() : " + cur.getCount());
                        // HAS_PHONE_NUMBER is read as text and parsed; a value above zero means
                        // the contact has phone rows to query.
                        if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                            // Phone rows are matched to the contact through its _ID in the
                            // contact_id column.
                            Cursor pCur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id = ?", new String[]{cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID))}, null);
                            Debug.e("", "pCur.getCount() : " + pCur.getCount());
                            if (pCur.getCount() > 0) {
                                pCur.moveToFirst();
                                // Only the first phone row is used, so a contact with several
                                // numbers gets just one of them blacklisted.
                                String number = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                Debug.e("", "number : " + number);
                                pCur.close();
                                cur.close();
                                BlackList blackList = new BlackList(getActivity(), number);
                                Utils.addToBlackList(getActivity(), blackList);
                                this.adapter.add(blackList);
                                return;
                            }
                            // A contact flagged with a number but with no phone rows returns
                            // without a message.
                            pCur.close();
                            cur.close();
                            return;
                        }
                        cur.close();
                        // Reached only when HAS_PHONE_NUMBER is zero.
                        Toast.makeText(getActivity(), "No number found", Toast.LENGTH_LONG).show();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    View.OnClickListener mContactPickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Request code 100 must match the case handled in onActivityResult.
            BlackListActivity.this.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 100);
        }
    };
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        }
    };
}
