/*
 * Represents a contact with a name, user id, thumbnail and a list of contact details, built from
 * server JSON by fromJson and passed between components as a Parcel. The raw JSON is kept in json
 * so that getDetails can rebuild the detail list lazily whenever details is null. getFbuid then
 * searches those details for the entry of type 3 and caches it. In both fromJson and getDetails,
 * the detail of type 3 comes from fbuid, type 1 from emails and type 2 from phones, added in that
 * order.
 */
package com.elnorel.android.db.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EversnapContact implements Parcelable {

    public long id;
    public String name;
    public long userId;
    public ArrayList<EversnapContactDetail> details;
    /**
     * Cache filled by getFbuid; it is not parcelled, so it is recomputed from the details after
     * unparcelling.
     */
    public String fbuid;
    public boolean selected;
    public String thumbUrl;
    public String json;
    public boolean extraFlag;

    public EversnapContact() {}

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public void setThumbUrl(final String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public long getUserId() {
        return userId;
    }

    public long getId() {
        return id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(final boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match EversnapContact(Parcel); details go through writeList, so each entry
     * is written as a Parcelable.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeLong(userId);
        dest.writeList(details);
        dest.writeString(thumbUrl);
        dest.writeString(json);

        dest.writeInt(selected? 1 : 0);
        dest.writeInt(extraFlag ? 1 : 0);
    }

    public static final Parcelable.Creator<EversnapContact> CREATOR = new Parcelable.Creator<EversnapContact>() {
        @Override
        public EversnapContact createFromParcel(final Parcel source) {
            return new EversnapContact(source);
        }

        @Override
        public EversnapContact[] newArray(final int size) {
            return new EversnapContact[size];
        }
    };

    public EversnapContact(final Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.userId = in.readLong();
        // readArrayList needs the detail class loader to find EversnapContactDetail's creator; a
        // null list written by writeList reads back as null.
        this.details = in.readArrayList(EversnapContactDetail.class.getClassLoader());
        this.thumbUrl = in.readString();
        this.json = in.readString();
        this.selected = in.readInt() ==1;
        this.extraFlag = in.readInt() ==1;
    }

    public void setJson(final String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }

    public void setDetails(final ArrayList<EversnapContactDetail> details) {
        this.details = details;
    }

    public ArrayList<EversnapContactDetail> getDetails() {
        // Parsing happens only while details is null. setDetails runs after every part succeeds,
        // so a JSON error leaves details null and the next call tries again.
        if (this.details == null) {
            try {
                if (json != null) {
                    JSONObject jsonObject = new JSONObject(json);
                    ArrayList<EversnapContactDetail> details = new ArrayList<>();
                    if (jsonObject.has("fbuid")) {
                        details.add(new EversnapContactDetail("fbuid", jsonObject.optString("fbuid"), 3));
                    }

                    JSONArray emails = jsonObject.optJSONArray("emails");
                    if (emails != null) {
                        details.addAll(parseDetails(emails, 1));
                    }

                    JSONArray phones = jsonObject.optJSONArray("phones");
                    if (phones != null) {
                        details.addAll(parseDetails(phones, 2));
                    }
                    setDetails(details);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return details;
    }

    /**
     * Returns null when the JSON has no name and yields no details, so callers must handle a
     * missing contact. With no name but some details, the first detail's value becomes the name:
     * the fbuid when present, otherwise the first email, then the first phone.
     */
    public static EversnapContact fromJson(final JSONObject jsonObject) throws JSONException {
        EversnapContact contact = new EversnapContact();

        ArrayList<EversnapContactDetail> details = new ArrayList<>();
        contact.setJson(jsonObject.toString());
        contact.setName(jsonObject.optString("name"));
        contact.setUserId(jsonObject.optLong("userId"));
        contact.setThumbUrl(jsonObject.optString("profileThumbURL"));

        if (jsonObject.has("fbuid")) {
            details.add(new EversnapContactDetail("fbuid", jsonObject.optString("fbuid"), 3));
        }

        JSONArray emails = jsonObject.optJSONArray("emails");
        if (emails != null) {
            details.addAll(parseDetails(emails, 1));
        }

        JSONArray phones = jsonObject.optJSONArray("phones");
        if (phones != null) {
            details.addAll(parseDetails(phones, 2));
        }
        contact.setDetails(details);

        if (TextUtils.isEmpty(contact.getName())) {
            if (details.size() > 0) {
                contact.setName(details.get(0).getValue());
            } else {
                return null;
            }
        }
        return contact;
    }

    /**
     * Each array entry must have name and value strings; otherwise getString throws JSONException,
     * which aborts the whole parse.
     */
    public static ArrayList<EversnapContactDetail> parseDetails(final JSONArray jsonArray, final int type) throws JSONException {
        ArrayList<EversnapContactDetail> details = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            EversnapContactDetail detail = new EversnapContactDetail();
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            detail.setName(jsonObject.getString("name"));
            detail.setValue(jsonObject.getString("value"));
            detail.setType(type);
            details.add(detail);
        }
        return details;
    }

    public String getFbuid() {
        // When there are no details this returns an empty string without caching it, so a later
        // call can still find an fbuid once details are set. When details exist but none has type
        // 3, the empty string is cached.
        if (fbuid == null) {
            ArrayList<EversnapContactDetail> contactDetails = getDetails();
            if (contactDetails == null) {
                return "";
            }
            for (EversnapContactDetail detail : contactDetails) {
                if (detail.getType() == 3) {
                    fbuid = detail.getValue();
                    break;
                }
            }
            if (fbuid == null) {
                fbuid = "";
            }
        }
        return fbuid;
    }

}
