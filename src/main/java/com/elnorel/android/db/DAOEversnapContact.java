/*
 * Stores and pages through contacts in the CONTACT table. toContentValues and readContact map an
 * EversnapContact to and from four columns, with readContact also reading _id. Listing and search
 * page by _id greater than an offset, can leave out given user ids, and cap each page.
 * getContactsJson joins every stored json_details value into one JSON array string.
 */
package com.elnorel.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elnorel.android.db.models.EversnapContact;

import java.util.ArrayList;

public class DAOEversnapContact implements DAO {
	public final SQLiteDatabase	db;

	public DAOEversnapContact(final SQLiteDatabase db) {
		this.db = db;
	}

	public ContentValues toContentValues(final EversnapContact contact) {
		// Writes the four columns name, thumb_url, user_id and json_details; _id is left to the
		// table.
		final ContentValues values = new ContentValues(4);
		values.put("name", contact.getName());
		values.put("thumb_url", contact.getThumbUrl());
		values.put("user_id", Long.valueOf(contact.getUserId()));
		values.put("json_details", contact.getJson());

		return values;
	}

	public long insertContact(EversnapContact contact) {
		return insert(toContentValues(contact));
	}

	public long insert(final ContentValues contactValues) {
		return db.insertOrThrow("CONTACT", null, contactValues);
	}

	public int deleteWhere(final String where, final String[] whereArgs) {
		if (where == null && whereArgs == null) {
			db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'CONTACT'");
		}

		return db.delete("CONTACT", where, whereArgs);
	}

	/**
	 * Returns up to 50 contacts without a Facebook id stored after the given
	 * offset.
	 */
	public ArrayList<EversnapContact> getContactsAfter(long contactsOffset, ArrayList<Long> excluded_ids) {
		ArrayList<EversnapContact> contacts = new ArrayList<EversnapContact>();

		// Keyset paging: pass the last _id seen to get the next rows in _id order.
		String whereClause = "_id > " + contactsOffset;
		if (excluded_ids != null && excluded_ids.size() > 0) {
			// The excluded ids go into the clause as an inline list; a null or empty list adds no
			// condition.
			whereClause += " AND user_id NOT IN (" + DBUtil.joinIds(excluded_ids) + ")";
		}

		Cursor c = this.db.query("CONTACT", null, whereClause, null, null, null, "_id ASC",
				Integer.toString(50));

		if (c == null) {
			return contacts;
		}

		while (c.moveToNext()) {
			EversnapContact contact = readContact(c);

			// Contacts with a Facebook id are dropped after the 50-row limit is applied. A page
			// can therefore hold fewer than 50 contacts even when more rows follow.
			if (TextUtils.isEmpty(contact.getFbuid())) {
				contacts.add(contact);
			}
			String s = "contact: " + contact.getName() + " fbid: " + contact.getFbuid();
		}
		c.close();

		return contacts;
	}

	/**
	 * Returns up to 25 contacts after the given offset whose name or details
	 * contain the search text.
	 */
	public ArrayList<EversnapContact> searchContacts(long contactsOffset, String search_field, ArrayList<Long> excluded_ids) {
		ArrayList<EversnapContact> contacts = new ArrayList<EversnapContact>();

		StringBuilder whereClause = new StringBuilder();
		whereClause.append("_id");
		whereClause.append(" > ");
		whereClause.append(contactsOffset);
		whereClause.append(" AND ");
		whereClause.append("(");
		whereClause.append("name");
		whereClause.append(" LIKE ?");
		whereClause.append(" OR ");
		whereClause.append("json_details");
		whereClause.append(" LIKE ?");
		whereClause.append(")");

		if (excluded_ids != null && excluded_ids.size() > 0) {
			whereClause.append(" AND ");
			whereClause.append("user_id");
			whereClause.append(" NOT IN (");
			whereClause.append(DBUtil.joinIds(excluded_ids));
			whereClause.append(")");
		}

		// The search text is bound as an argument so quotes in it stay literal.
		final String pattern = "%" + search_field + "%";
		// The same pattern fills both LIKE slots, and % or _ typed in the search still act as
		// wildcards. For example, the search text ann matches the name Joanne.
		final String[] whereArgs = new String[] { pattern, pattern };

		Cursor c = this.db.query("CONTACT", null, whereClause.toString(), whereArgs, null, null, "_id ASC",
				Integer.toString(25));

		if (c == null) {
			return contacts;
		}

		while (c.moveToNext()) {
			contacts.add(readContact(c));
		}
		c.close();

		return contacts;
	}

	public String getContactsJson() {
		StringBuilder json = new StringBuilder("[");

		final String columns[] = new String[] { "json_details" };

		final Cursor c = this.db.query("CONTACT", columns, null, null, null, null, null);

		if (c == null) {
			return "[]";
		}

		while (c.moveToNext()) {
			// Each value is added as it is, so every json_details must already be a JSON value; a
			// null column adds the text null.
			json.append(c.getString(0)).append(",");
		}
		c.close();

		// Drop the trailing comma, keeping the opening bracket.
		if (json.length() > 1) {
			// Example: rows {"a":1} and {"b":2} build [{"a":1},{"b":2}, and this cut removes the
			// last comma. With no rows the builder holds only [, so nothing is cut and the result
			// is [].
			json.deleteCharAt(json.length() - 1);
		}
		json.append("]");

		return json.toString();
	}

	/**
	 * Sets _id, name, thumb_url, user_id and json_details, so the cursor must carry all of these
	 * columns.
	 */
	public final EversnapContact readContact(Cursor c) {
		EversnapContact contact = new EversnapContact();
		contact.setId(c.getLong(c.getColumnIndex("_id")));
		contact.setName(c.getString(c.getColumnIndex("name")));
		contact.setThumbUrl(c.getString(c.getColumnIndex("thumb_url")));
		contact.setUserId(c.getLong(c.getColumnIndex("user_id")));
		contact.setJson(c.getString(c.getColumnIndex("json_details")));
		return contact;
	}
}
