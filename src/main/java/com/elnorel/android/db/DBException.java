/*
 * Checked exception for database errors, such as updateMedia changing more than one row.
 */
package com.elnorel.android.db;

public class DBException extends Exception {
	public static final long serialVersionUID = 1L;
	public DBException() {
		super();
	}
	public DBException(String e) {
		super(e);
	}
}
