/*
 * Creates and migrates the app's SQLite database through SQLiteOpenHelper, which calls onCreate on
 * a fresh database and onUpgrade when the stored version is below DATABASE_VERSION. Both paths
 * load DDL scripts from raw resources with readRawResource, using the Context kept at
 * construction, and run them with execSQL. onCreate runs fifteen scripts inside one transaction.
 * onUpgrade applies a chain of version checks in ascending order, so a database several versions
 * behind passes through every later step in one call. A database older than version 6 is instead
 * rebuilt by dropping four tables and calling onCreate.
 */
package com.elnorel.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class DBOpenHelper extends SQLiteOpenHelper {

	/**
	 * Passed to the superclass as the schema version; raising it makes the helper call onUpgrade
	 * with the stored value, so each raise needs a matching oldVersion block below.
	 */
	private static final int DATABASE_VERSION = 36;
	
	public final String tag = DBOpenHelper.class.getName();
	/**
	 * Kept because onCreate and onUpgrade receive only the database, yet both need resources to
	 * load their scripts.
	 */
	public final Context context;

	public DBOpenHelper(Context param) {
		// A null cursor factory selects the default cursor.
		super(param, DB.getDatabaseName(), null, DATABASE_VERSION);
		context = param;
	}
	
	// Reads a raw resource (an SQL script) into a string; returns null if reading fails.
	public final String readRawResource(Context context, int resource) {
		InputStream inputStream = context.getResources().openRawResource(resource);
		String result = null;
		if (inputStream != null) {
			ByteArrayOutputStream inner = new ByteArrayOutputStream();
			// Copies in 128-byte chunks until read returns -1 at end of stream.
			byte[] buffer = new byte[128];
			try {
				int n;
				while ((n = inputStream.read(buffer)) >= 0) {
					inner.write(buffer, 0, n);
				}
				// Decodes the bytes with the platform default charset.
				result = new String(inner.toByteArray());
			} catch (IOException e) {
				// On a read error the partial bytes are discarded and the method returns null.
				e.printStackTrace();
			} finally {
				try {
					// The catch exists only because close declares IOException.
					inner.close();
				} catch (IOException e) {
					// ignored
				}
			}
			
		}
		return result;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// All fifteen tables are created in one transaction, so if any statement fails none of
			// them remain.
			db.beginTransaction();

			// Every script is read before any statement runs, so an exception from a resource
			// lookup leaves the database untouched.
			final String create_table_photoman = readRawResource(context, 2131755009);
			final String create_table_gallery = readRawResource(context, 2131755014);
			final String create_table_file = readRawResource(context, 2131755013);
			final String create_table_album = readRawResource(context, 2131755010);
			final String create_table_expense = readRawResource(context, 2131755018);
			final String create_table_pendingupload = readRawResource(context, 2131755016);
			final String create_table_policy = readRawResource(context, 2131755015);
			final String create_table_activeuploads = readRawResource(context, 2131755011);
			final String create_table_suggestedalbum = readRawResource(context, 2131755022);
			final String create_table_storage = readRawResource(context, 2131755017);
			final String create_table_notification = readRawResource(context, 2131755020);
			final String create_table_preference = readRawResource(context, 2131755021);
			final String create_table_alltags = readRawResource(context, 2131755008);
			final String create_table_analytics = readRawResource(context, 2131755012);
			final String create_table_referredusers = readRawResource(context, 2131755019);

			// execSQL runs a single statement, so each resource is expected to hold one statement.
			db.execSQL(create_table_photoman);
			db.execSQL(create_table_gallery);
			db.execSQL(create_table_file);
			db.execSQL(create_table_album);
			db.execSQL(create_table_expense);
			db.execSQL(create_table_pendingupload);
			db.execSQL(create_table_policy);
			db.execSQL(create_table_activeuploads);
			db.execSQL(create_table_suggestedalbum);
			db.execSQL(create_table_storage);
			db.execSQL(create_table_notification);
			db.execSQL(create_table_preference);
			db.execSQL(create_table_alltags);
			db.execSQL(create_table_analytics);
			db.execSQL(create_table_referredusers);

			// Without this mark, endTransaction in the finally block rolls back.
			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			e.printStackTrace();
			// Rethrown so the failure reaches SQLiteOpenHelper, which then does not record the new
			// version.
			throw new RuntimeException(e);
		}
		finally {
			db.endTransaction();
		}
	}

	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Below version 6 the schema is rebuilt from scratch and none of the incremental blocks
		// run; rows in the dropped tables are lost.
		if (oldVersion < 6) {
			db.execSQL("DROP TABLE IF EXISTS MEDIA");
			db.execSQL("DROP TABLE IF EXISTS ALBUM");
			db.execSQL("DROP TABLE IF EXISTS GALLERY");
			db.execSQL("DROP TABLE IF EXISTS COMMENT");
			
			onCreate(db);
		}
		else {
			// Each block below checks oldVersion on its own, so a database runs every block from
			// its version upward in file order; e.g. oldVersion 20 skips every block guarded by a
			// bound of 20 or lower and runs each from 21 onward.
			if (oldVersion < 7) {
				StringBuilder sb = new StringBuilder();
				
				db.beginTransaction();
				
				// ALTER TABLE ADD with a DEFAULT fills the new column with that default in every
				// existing row.
				db.execSQL(sb.append("ALTER TABLE ").append("ALBUM").append(" ADD ")
						.append("last_modified").append(" TEXT DEFAULT \'\'").toString());
				
				db.execSQL("DROP TABLE IF EXISTS MEDIA");
				db.execSQL(readRawResource(context, 2131755014));
				db.execSQL(readRawResource(context, 2131755013));
				
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			
			if (oldVersion < 8) {
				StringBuilder sb = new StringBuilder();
				
				db.beginTransaction();
				db.execSQL(sb.append("ALTER TABLE ").append("ALBUM").append(" ADD ")
						.append("notif_mobile").append(" INTEGER DEFAULT 1").toString());
				db.execSQL(new StringBuilder().append("ALTER TABLE ").append("ALBUM").append(" ADD ")
						.append("notif_email").append(" INTEGER DEFAULT 1").toString());
				db.setTransactionSuccessful();
				db.endTransaction();

				Cursor cursorGalleries = db.rawQuery("pragma table_info(GALLERY)", null);
				List<String> columnsGallery = new LinkedList<String>();
				while (cursorGalleries.moveToNext()) {
					String columnName = cursorGalleries.getString(cursorGalleries.getColumnIndex("name"));
					columnsGallery.add(columnName);
				}
				cursorGalleries.close();
				// A separate transaction from the ALBUM changes above, so those stay committed
				// even if this one fails.
				db.beginTransaction();
				if (!columnsGallery.contains("owner_id")) {
					db.execSQL(new StringBuilder().append("ALTER TABLE ").append("GALLERY").append(" ADD ")
							.append("owner_id").append(" INTEGER DEFAULT 1").toString());
				}

				db.setTransactionSuccessful();
				db.endTransaction();
			}

			
			if (oldVersion < 9) {
				StringBuilder sb = new StringBuilder();
			
				db.beginTransaction();
				db.execSQL(sb.append("ALTER TABLE ").append("ALBUM").append(" ADD ")
						.append("mypermiss").append(" INTEGER DEFAULT 1").toString());
				db.execSQL(new StringBuilder().append("ALTER TABLE ").append("ALBUM").append(" ADD ")
						.append("owner_id").append(" INTEGER DEFAULT 0").toString());
				db.execSQL(new StringBuilder().append("ALTER TABLE ").append("ALBUM").append(" ADD ")
						.append("privacy").append(" INTEGER DEFAULT 0").toString());
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			
			if (oldVersion < 11) {
				db.execSQL(readRawResource(context, 2131755010));
			}
			
			if (oldVersion < 12) {
				StringBuilder sb = new StringBuilder();
				
				db.execSQL(sb.append("ALTER TABLE ").append("GALLERY").append(" ADD ")
						.append("like_id").append(" INTEGER DEFAULT -1").toString());
			}
			
			if (oldVersion < 13) {
				StringBuilder sb = new StringBuilder();
				
				db.beginTransaction();
				db.execSQL(sb.append("ALTER TABLE ").append("MEDIA").append(" ADD ").append("origin")
						.append(" TEXT DEFAULT ").append("\'\'").toString());
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			
			if (oldVersion < 14) {
				db.execSQL(readRawResource(context, 2131755018));
			}
			
			if (oldVersion < 15) {
				db.beginTransaction();
				// The ALTERs run only for databases already at 11 (or 14) before this call; older
				// ones went through the oldVersion < 11 (or < 14) block earlier in this same call.
				if (oldVersion >=  11) {
					db.execSQL(new StringBuilder().append("ALTER TABLE ").append("COMMENT").append(" ADD ").append("id_comment_like")
							.append(" INTEGER DEFAULT ").append(-1).toString());
					db.execSQL(new StringBuilder().append("ALTER TABLE ").append("COMMENT").append(" ADD ").append("num_likes")
							.append(" INTEGER DEFAULT ").append(0).toString());
				}
				if (oldVersion >=  14) {
					db.execSQL(new StringBuilder().append("ALTER TABLE ").append("NOTIFICATION").append(" ADD ").append("user_id")
							.append(" INTEGER DEFAULT ").append(0).toString());
				}
				
				final String commentCreateTable = readRawResource(context, 2131755016);
				final String commentStateCreateTable = readRawResource(context, 2131755015);
				db.execSQL(commentCreateTable);
				db.execSQL(commentStateCreateTable);
				
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			
			if (oldVersion < 16) {
				db.beginTransaction();
				// Only oldVersion 13 to 15 adds the three ANALYTICS columns; below 13 the
				// transaction commits with nothing in it.
				if (oldVersion >=  13) {
					db.execSQL(new StringBuilder().append("ALTER TABLE ").append("ANALYTICS").append(" ADD ").append("sessionIdString")
							.append(" TEXT").toString());
					db.execSQL(new StringBuilder().append("ALTER TABLE ").append("ANALYTICS").append(" ADD ").append("userId")
							.append(" INTEGER DEFAULT ").append(0).toString());
					db.execSQL(new StringBuilder().append("ALTER TABLE ").append("ANALYTICS").append(" ADD ").append("status")
							.append(" INTEGER DEFAULT ").append(0).toString());
				}
				
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			
			if (oldVersion < 17) {
				db.beginTransaction();
				db.execSQL(readRawResource(context, 2131755022));
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			
			if (oldVersion < 18) {
				db.beginTransaction();
				db.execSQL(readRawResource(context, 2131755011));
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			
			if (oldVersion < 19) {
				StringBuilder sb = new StringBuilder();
				
				db.beginTransaction();
				db.execSQL(sb.append("ALTER TABLE ").append("MEDIA").append(" ADD ")
						.append("datarecoverupload_video").append(" TEXT DEFAULT \'\'").toString());
				db.execSQL(new StringBuilder().append("ALTER TABLE ").append("ALBUM").append(" ADD ")
						.append("creation_date").append(" TEXT DEFAULT \'\'").toString());
				db.setTransactionSuccessful();
				db.endTransaction();
			}

			if (oldVersion < 20) {
				StringBuilder sb = new StringBuilder();
				db.beginTransaction();
				db.execSQL(sb.append("ALTER TABLE ").append("ALBUM").append(" ADD ")
						.append("folder_name").append(" TEXT DEFAULT \'\'").toString());
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			
			if (oldVersion < 21) {
				db.beginTransaction();
				db.execSQL(readRawResource(context, 2131755017));
				db.execSQL(readRawResource(context, 2131755020));
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			
			if (oldVersion < 22) {
				StringBuilder sb = new StringBuilder();
				db.beginTransaction();
				// isDiscarded is added only for oldVersion 17 to 21; older databases ran the
				// script with id 2131755022 in the oldVersion < 17 block earlier in this call.
				if (oldVersion >= 17) {
					db.execSQL(sb.append("ALTER TABLE ").append("SUGGESTEDALBUM").append(" ADD ")
							.append("isDiscarded").append(" INTEGER DEFAULT 0").toString());
				}
				if (oldVersion >= 14) {
					// For oldVersion 14 to 21, NOTIFICATION is dropped and the script with id
					// 2131755018 is run again.
					db.execSQL("DROP TABLE IF EXISTS NOTIFICATION");
					db.execSQL(readRawResource(context, 2131755018));
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			
			if (oldVersion < 23) {
				// Six tables are dropped for every database below 23, losing their rows; the drops
				// run before the transaction starts, so only the creates below are atomic.
				db.execSQL("DROP TABLE IF EXISTS MEMBER");
				db.execSQL("DROP TABLE IF EXISTS ALBUM");
				db.execSQL("DROP TABLE IF EXISTS ALBUM_MEMBERSHIP");
				db.execSQL("DROP TABLE IF EXISTS GALLERY");
				db.execSQL("DROP TABLE IF EXISTS MEDIA");
				db.execSQL("DROP TABLE IF EXISTS COMMENT");
				
				final String create_table_album_membership = readRawResource(context, 2131755016);
				final String create_table_album = readRawResource(context, 2131755009);
				final String create_table_member = readRawResource(context, 2131755015);
				final String create_table_file = readRawResource(context, 2131755013);
				final String create_table_gallery = readRawResource(context, 2131755014);
				final String create_table_comment = readRawResource(context, 2131755010);
				
				db.beginTransaction();
				db.execSQL(create_table_album);
				db.execSQL(create_table_gallery);
				db.execSQL(create_table_file);
				db.execSQL(create_table_comment);
				db.execSQL(create_table_album_membership);
				db.execSQL(create_table_member);
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			
			if (oldVersion < 24) {
				db.beginTransaction();
				// A database at exactly 23 keeps its GALLERY and gets numTags; below 23, GALLERY
				// was just recreated in the oldVersion < 23 block of this call.
				if (oldVersion >= 23) {
					db.execSQL(new StringBuilder().append("ALTER TABLE ").append("GALLERY").append(" ADD ")
							.append("numTags").append(" INTEGER DEFAULT ").append(0).toString());
				}
				db.execSQL(readRawResource(context, 2131755021));
				db.execSQL(readRawResource(context, 2131755008));
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			
			if (oldVersion < 25) {
				// Only oldVersion 23 or 24 reaches these drops; older databases rebuilt these
				// tables in the oldVersion < 23 block of this call.
				if (oldVersion >= 23) {
					db.execSQL("DROP TABLE IF EXISTS GALLERY");
					db.execSQL("DROP TABLE IF EXISTS ALBUM");
					
					final String create_table_gallery = readRawResource(context, 2131755013);
					final String create_table_album = readRawResource(context, 2131755009);
					
					db.execSQL(create_table_gallery);
					db.execSQL(create_table_album);
				}
			}
			
			// From here, most blocks replace a table by dropping it and re-running its create
			// script, discarding its rows; an old database repeats the same drop and create once
			// per block, e.g. oldVersion 26 rebuilds ALBUM four times (the < 27, < 28, < 29 and <
			// 35 blocks).
			if (oldVersion < 27) {
				db.execSQL("DROP TABLE IF EXISTS ALBUM");
				db.execSQL(readRawResource(context, 2131755009));
			}
			
			if (oldVersion < 28) {
				db.execSQL("DROP TABLE IF EXISTS ALBUM");
				db.execSQL(readRawResource(context, 2131755009));
			}
			
			if (oldVersion < 29) {
				db.execSQL("DROP TABLE IF EXISTS ALBUM");
				db.execSQL(readRawResource(context, 2131755009));
			}
			
			if (oldVersion < 30) {
				db.execSQL("DROP TABLE IF EXISTS GALLERY");
				db.execSQL(readRawResource(context, 2131755013));
			}

			if (oldVersion < 31) {
				db.execSQL("DROP TABLE IF EXISTS MEMBER");
				db.execSQL(readRawResource(context, 2131755015));
			}

			if (oldVersion < 32) {
				// The drop is guarded with IF EXISTS, so this step also works on a database that
				// has no FRIENDS table.
				db.execSQL("DROP TABLE IF EXISTS FRIENDS");
				db.execSQL(readRawResource(context, 2131755012));
			}

			if (oldVersion < 33) {
				db.execSQL("DROP TABLE IF EXISTS FRIENDS");
				db.execSQL(readRawResource(context, 2131755012));
			}
			if (oldVersion < 34) {
				db.execSQL(readRawResource(context, 2131755019));
			}
			if (oldVersion < 35) {
				db.execSQL("DROP TABLE IF EXISTS ALBUM");
				db.execSQL(readRawResource(context, 2131755009));
			}


			if (oldVersion < 35) {
				db.execSQL(readRawResource(context, 2131755019));
			}

			// One row per suggestion (the script's key): the rows so far move over once each, a discard kept.
			if (oldVersion < 36 && oldVersion >= 17) {
				// Renaming first keeps the old rows readable while the script creates a fresh
				// SUGGESTEDALBUM; the lower bound 17 matches the oldVersion < 17 block, which
				// already gave older databases the current script in this call.
				db.execSQL("ALTER TABLE SUGGESTEDALBUM RENAME TO SUGGESTEDALBUM_OLD");
				db.execSQL(readRawResource(context, 2131755022));
				// GROUP BY merges rows that share both times into one, and MAX(isDiscarded) keeps
				// the largest flag among them; e.g. rows (t1, t2, 0) and (t1, t2, 1) become one
				// row with isDiscarded 1. Columns not listed get whatever defaults the new table
				// defines.
				db.execSQL("INSERT INTO SUGGESTEDALBUM (time_firstElem, time_lastElem, isDiscarded) SELECT time_firstElem, time_lastElem,"
						+ " MAX(isDiscarded) FROM SUGGESTEDALBUM_OLD GROUP BY time_firstElem, time_lastElem");
				// Dropped only after the INSERT, so the old rows exist until they have been
				// copied.
				db.execSQL("DROP TABLE SUGGESTEDALBUM_OLD");
			}
		}
	}



}
