/*
 * Holds the first name, last name and thumbnail of a referred user. The values are filled either
 * from a JSON object or from the current row of a database cursor.
 */
package com.elnorel.android.db.models;

import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferredUser implements Serializable {

	public String firstName;
	public String lastName;
	public String thumb;
	
	public ReferredUser() {}

	//CONSTRUCTOR
	public ReferredUser(JSONObject source) throws JSONException {
		super();
		// getString throws JSONException if any of the three keys is absent; the User constructor
		// catches it.
		firstName = source.getString("firstName");
		lastName = source.getString("lastName");
		thumb = source.getString("thumb");
	}
	
	public void loadFromCursor(Cursor cursor) {
		firstName = cursor.getString(cursor.getColumnIndex("first_name"));
		lastName = cursor.getString(cursor.getColumnIndex("last_name"));
		thumb = cursor.getString(cursor.getColumnIndex("thumb"));
	}
	
	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getThumb() {
		return thumb;
	}
}
