/*
 * Builds a list of people to invite to one album and sends them the album's invitation text.
 * onCreate gets the album from a parcelable extra or from an album id, fills the adapter through
 * showContacts, and asks for the contacts permission on first creation only. When the permission
 * is granted, a ContactServiceHelper is connected and the import service is started; each message
 * its handler receives reruns showContacts. A row tap, or the adapter's own callback, reaches
 * onInviteClick, which picks an email, text or chooser intent. Once that intent starts, the
 * contact is marked as sent and areContactsInvited is set; handleBackPress puts that flag into the
 * result.
 */
package com.elnorel.android.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.elnorel.android.R;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.db.models.EversnapContact;
import com.elnorel.android.db.models.EversnapContactDetail;
import com.elnorel.android.db.models.User;
import com.elnorel.android.frags.invitation.AdapterListInvite;
import com.elnorel.android.task.LoadContactListTask;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ContactServiceHelper;
import com.elnorel.android.util.CustomToastUtil;
import com.elnorel.android.util.EnumUtils;
import com.elnorel.android.util.EversnapContactUtil;
import com.elnorel.android.util.PermissionUtil;
import com.elnorel.android.util.Utils;

import java.util.ArrayList;

/**
 * Invites people to an album: lists the user's friends and the contacts matched to app users, and sends the
 * album's invitation link to the one tapped (by email or text message to the chosen address, else through an
 * app the user picks). The result's "areContactsInvited" tells the album screen that someone was invited.
 */
public class InviteActivity extends EversnapBaseActivity implements AdapterListInvite.OnInviteClickListener {

    /**
     * Set once in onCreate and read by every later method; if no album can be found, onCreate
     * finishes the screen before any UI is built.
     */
    public Album album;
    public AdapterListInvite adapter;
    /**
     * Becomes true after the first invite that some app accepted and then stays true;
     * handleBackPress returns it under "areContactsInvited".
     */
    public boolean areContactsInvited;
    /**
     * Null until the contacts permission is granted in this instance; onDestroy disconnects it
     * only when it exists.
     */
    public ContactServiceHelper contactService;

    /**
     * For a caller that already holds the album; onCreate reads it back under the "album" key.
     */
    public static Intent createIntent(Context context, Album album, String screenFrom) {
        Intent intent = new Intent(context, InviteActivity.class);
        intent.putExtra("album", album);
        intent.putExtra("screen_from", screenFrom);
        return intent;
    }

    /**
     * For a caller that has only the id; onCreate looks the album up in the database when no
     * "album" extra is present.
     */
    public static Intent createIntentForAlbumId(Context context, long albumId, String screenFrom) {
        Intent intent = new Intent(context, InviteActivity.class);
        intent.putExtra("album_id", albumId);
        intent.putExtra("screen_from", screenFrom);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parcelable album wins. The id is used only when that extra is absent, and 0 is the
        // fallback when no id was given either.
        album = getIntent().getParcelableExtra("album");
        if (album == null) {
            album = DBCommand.getAlbum(this, getIntent().getLongExtra("album_id", 0));
        }
        // Neither extra gave an album, so nothing below can run, since it reads the album's title,
        // invite code and cover.
        if (album == null) {
            finish();
            return;
        }
        setTitle(R.string.title_activity_invite_friends);
        ListView listView = new ListView(this);
        setContentView(listView);

        // The adapter gets the invite text and the cover before any contact is added, so
        // showContacts only has to supply rows.
        adapter = new AdapterListInvite(this, listView);
        adapter.setListener(this);
        adapter.setShareData(getInviteText(), this, album.getCoverPhoto());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on the first row does not invite anybody here.
                if (position == 0) return;
                EversnapContact contact = adapter.getItem(position);
                ArrayList<EversnapContactDetail> details = contact.getDetails();
                // The row's holder supplies the button, so onInviteClick can show the sent state
                // on the tapped row itself.
                Button button = ((AdapterListInvite.HolderInvite) view.getTag()).getActionButton();
                // A contact with no details gets a null detail and therefore the app chooser;
                // every friend built in showContacts is such a contact. Otherwise only the first
                // detail is used.
                onInviteClick(contact, details == null || details.isEmpty() ? null : details.get(0), button);
            }
        });

        // The list is filled at once from stored data. The permission is asked only on first
        // creation, so a re-created screen doesn't ask again.
        showContacts();
        if (savedInstanceState == null) {
            PermissionUtil.requestPermissions(this, EnumUtils.EnumPermissions.readContactsInviteView);
        }
    }

    /** Lists the friends, then the contacts matched to app users. */
    public void showContacts() {
        // Friends are handed to the adapter with setContacts before the task starts, and the
        // matched contacts are added with addContacts when the task's result arrives.
        ArrayList<EversnapContact> contacts = new ArrayList<>();
        ArrayList<User> friends = DBCommand.getFriends(this);
        if (friends != null) {
            for (User friend : friends) {
                EversnapContact contact = new EversnapContact();
                // The contact id is the negated user id, e.g. user 42 becomes contact -42, while
                // the user id itself is kept in userId.
                contact.setId(-friend.getUserId());
                contact.setUserId(friend.getUserId());
                contact.setName(Utils.formatFullName(friend.getFirstName(), friend.getLastName()));
                contact.setThumbUrl(friend.getThumb());
                // An empty detail list means no address is known, so a tap on this row sends
                // through the chooser.
                contact.setDetails(new ArrayList<EversnapContactDetail>());
                contacts.add(contact);
            }
        }
        adapter.setContacts(contacts);

        // The matched contacts come from a background task whose result bundle holds them under
        // "contactList"; a missing list adds nothing.
        new LoadContactListTask(true, null, new ArrayList<Long>(), -1, this, new AsyncUtil.AsyncTaskCallback<Bundle>() {
            @Override
            public void onResult(Bundle result) {
                ArrayList<EversnapContact> matched = result.getParcelableArrayList("contactList");
                if (matched != null) adapter.addContacts(matched);
            }
        }).execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.handlePermissionResult(this, EnumUtils.EnumPermissions.readContactsInviteView, requestCode, permissions,
                grantResults, new PermissionUtil.OnPermissionRequested() {
                    @Override
                    public void onGranted() {
                        // the import service tells its clients when the contacts are stored
                        contactService = new ContactServiceHelper(InviteActivity.this, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                // Any message from the service reloads the list, whatever its what
                                // value.
                                showContacts();
                            }
                        });
                        // The helper is connected first and the import started after, so the
                        // handler is in place when the service reports.
                        contactService.connect();
                        EversnapContactUtil.startImportService(InviteActivity.this, 2);
                    }

                    @Override
                    public void onDenied() {
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Only set when the permission was granted during this instance.
        if (contactService != null) contactService.disconnect();
        super.onDestroy();
    }

    public String getInviteText() {
        // The link is built from the album's invite code, and the last format argument is an empty
        // string.
        return getString(R.string.share_album_content, album.getTitle(), Utils.buildApiUrl(this, album.getInviteCode()), "");
    }

    @Override
    public void onInviteClick(EversnapContact contact, EversnapContactDetail contactDetail, Button actionButton) {
        Intent intent;
        // A detail of type 1 is sent as an email to its value; a detail of any other type is sent
        // as a text message to its value.
        if (contactDetail != null && contactDetail.getType() == 1) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + contactDetail.getValue()));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_album_subject, album.getTitle()));
            intent.putExtra(Intent.EXTRA_TEXT, getInviteText());
        } else if (contactDetail != null) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + contactDetail.getValue()));
            intent.putExtra("sms_body", getInviteText());
        } else {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, getInviteText());
            // Without an address, the chooser lets the user pick any app that sends plain text.
            intent = Intent.createChooser(send, getString(R.string.title_activity_invite_friends));
        }
        // If no app handles the intent, a toast is shown and the row stays unchanged, so the user
        // can try again.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CustomToastUtil.showToastResource(this, R.string.something_went_wrong, Toast.LENGTH_SHORT);
            return;
        }
        // Reached only when an app was started. The button is disabled so the same row can't be
        // sent twice from this screen.
        contact.setSelected(true);
        actionButton.setEnabled(false);
        actionButton.setText(R.string.sent);
        areContactsInvited = true;
    }

    @Override
    public boolean handleBackPress() {
        // The result is always RESULT_OK; the flag inside it tells whether anyone was invited.
        Intent data = new Intent();
        data.putExtra("areContactsInvited", areContactsInvited);
        setResult(RESULT_OK, data);
        return false;
    }
}
