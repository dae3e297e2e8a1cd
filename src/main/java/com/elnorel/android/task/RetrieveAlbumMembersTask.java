/*
 * Fetches an album's member list and turns each entry into a Member plus an AlbumMembership row.
 * Both are stored in the local database, and the members are returned sorted with the logged-in
 * user moved to the front. Cancellation is checked before the request, after it and before the
 * save, and each of these returns null, as does any exception.
 */
package com.elnorel.android.task;

import android.content.Context;

import com.elnorel.android.db.DBCommand;
import com.elnorel.android.gallery.models.AlbumMembership;
import com.elnorel.android.gallery.models.Member;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.ElnorelAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class RetrieveAlbumMembersTask extends AsyncTask<Void, Void, ArrayList<Member>> {
    public final long albumId;
    public final String logTag = RetrieveAlbumMembersTask.class.getName();
    public final Context context;

    public RetrieveAlbumMembersTask(long albumId, Context context) {
        this.albumId = albumId;
        this.context = context;
    }

    @Override
    public ArrayList<Member> doInBackground(Void... params) {
        try {
            RestRequest restRequest = new RestRequest(context);

            if (isCancelled()) return null;

            String jsonResponse = restRequest.get(ElnorelAPI.ALBUMS_URL +
                    albumId + "/members/", new int[]{HttpsURLConnection.HTTP_OK}).getBody();

            if (isCancelled()) return null;

            JSONObject jAlbumMembers = new JSONObject(jsonResponse);
            JSONArray jUsers = jAlbumMembers.getJSONArray("users");

            // The two lists are filled in step, so index i of each describes the same person when
            // both are passed to saveMembers.
            ArrayList<Member> activeMembers = new ArrayList<>(jUsers.length());
            ArrayList<AlbumMembership> activeMembershipRecords = new ArrayList<>(jUsers.length());
            for (int a = 0 ; a <jUsers.length() ; a++) {
                AlbumMembership record = new AlbumMembership();

                JSONObject jMember = (JSONObject)jUsers.get(a);

                Member member = new Member(jMember);

                // The pattern keeps minute precision and uses the device's default time zone.
                // parse reads from the start of joinDate, so trailing seconds or zone text are
                // ignored, but a string that does not start this way throws and aborts the whole
                // list.
                SimpleDateFormat datetimeFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
                Date dtJoinedTS = datetimeFmt.parse(jMember.getString("joinDate"));
                record.setJoinedDate(dtJoinedTS.getTime());

                record.setRole(AlbumMembership.RoleAlbum.fromCode(jMember.getInt("role")));
                record.setMemberId(member.getMemberId());
                record.setAlbumId(albumId);

                activeMembers.add(member);
                activeMembershipRecords.add(record);
            }

            if (isCancelled()) return null;

            // save the album members to local db
            DBCommand.saveMembers(context, activeMembers, activeMembershipRecords, albumId);


            // Sorting happens after the save, so the database receives the server's order and only
            // the returned list uses Member's natural order.
            Collections.sort(activeMembers);

            // move user-self to top of the list
            long loggedUserId = ElnorelPref.getPreferences(context).getInt("userid_temp", 0);
            for (int b = 0; b < activeMembers.size(); b++) {
                Member activeMember = activeMembers.get(b);
                if (activeMember.getMemberId() == loggedUserId) {
                    // This is a swap, not a shift: with sorted [A, B, C] and the user at C, the
                    // result is [C, B, A], so the rest is no longer fully sorted. If no member
                    // matches the stored id, which defaults to 0, the sorted order is kept.
                    activeMembers.set(b, activeMembers.get(0));
                    activeMembers.set(0, activeMember);
                    break;
                }
            }


            return activeMembers;
        } catch (Exception e) {
            return null;
        }
    }
}
