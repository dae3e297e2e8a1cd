/*
 * Reads and writes rows of the ALBUM table through the single SQLiteDatabase handle given to the
 * constructor, and when syncing also writes ALBUM_MEMBERSHIP and MEMBER. The single-column getters
 * query one row by album_id. They return null when no row matches, or -1 for the popup flag.
 * saveAlbumMemberships is the bulk path: inside one transaction it drops a member's memberships,
 * then upserts each album, its membership row and its owner through DBUtil.insertOrUpdate. The
 * joined reads build each Album from a full ALBUM row joined to its MEMBER row.
 */
package com.elnorel.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elnorel.android.db.models.Album;
import com.elnorel.android.gallery.models.AlbumMembership;
import com.elnorel.android.gallery.models.Member;

import java.util.ArrayList;

public class DAOAlbum implements DAO {
	/**
	 * Handle shared by every method; this class never opens or closes it.
	 */
	public final SQLiteDatabase	db;

	public DAOAlbum(final SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Inserts the given album representation to the database.
	 * 
	 * @param record
	 *            the album record as {@link ContentValues}.
	 */
	public long insert(final ContentValues record) {
		return this.db.insertOrThrow("ALBUM", null, record);
	}

	/**
	 * This method and the other updateAlbumBy... variants pass the clause straight to update with
	 * no bound arguments, so it must be complete SQL, and the count of changed rows is not
	 * returned.
	 */
	public void updateAlbumByClause(ContentValues values, String whereClause) throws DBException {
		db.update("ALBUM", values, whereClause, null);
	}

	public void updateAlbumByFilter(ContentValues values, String whereClause) throws DBException {
		db.update("ALBUM", values, whereClause, null);
	}

	public void updateAlbumByCondition(ContentValues values, String whereClause) throws DBException {
		db.update("ALBUM", values, whereClause, null);
	}

	public void updateAlbumByQuery(ContentValues values, String whereClause) throws DBException {
		db.update("ALBUM", values, whereClause, null);
	}

	public void updateAlbumByWhere(ContentValues values, String whereClause) throws DBException {
		db.update("ALBUM", values, whereClause, null);
	}

	public void updateAlbumByExpression(ContentValues values, String whereClause) throws DBException {
		db.update("ALBUM", values, whereClause, null);
	}

	public void updateAlbumByPredicate(ContentValues values, String whereClause) throws DBException {
		db.update("ALBUM", values, whereClause, null);
	}

	public void updateAlbumByCriteria(ContentValues values, String whereClause) throws DBException {
		db.update("ALBUM", values, whereClause, null);
	}

	public void updateAlbumBySelection(ContentValues values, String whereClause) throws DBException {
		db.update("ALBUM", values, whereClause, null);
	}

	public void updateAlbumById(ContentValues values, long albumId) {
		// The id is written into the clause as a literal, so albumId 42 gives album_id=42.
		db.update("ALBUM", values, "album_id" + "=" + albumId, null);
	}

	public ArrayList<Album> getAlbumsByMember(final int memberId) throws DBException {
		final String argMemberId = String.valueOf(memberId);
		// The subquery picks the member's albums through ALBUM_MEMBERSHIP. The LEFT JOIN keeps an
		// album even when its owner has no MEMBER row. Results come newest creation_date first.
		final String queryString = "SELECT * FROM ALBUM LEFT JOIN MEMBER ON owner_id=member_id WHERE album_id IN (SELECT album_id FROM ALBUM_MEMBERSHIP WHERE member_id= ?) ORDER BY creation_date DESC";
		final Cursor c = db.rawQuery(queryString, new String[] { argMemberId });

		final ArrayList<Album> albums = new ArrayList<Album>(c.getCount());
		while (c.moveToNext()) {
			albums.add(new Album(c));
		}
		c.close();
		return albums;
	}

	public String getAlbumTitle(final long albumId) {
		final String columns[] = new String[] { "title" };
		final String whereClause = "album_id = " + albumId;
		final String limit = "1";
		final Cursor c = db.query("ALBUM", columns, whereClause, null, null, null, null, limit);
		String title = null;
		if (c.moveToFirst()) {
			title = c.getString(0);
		}
		c.close();
		return title;
	}

	public String getAlbumFolderName(final long albumId) {
		final String columns[] = new String[] { "folder_name" };
		final String whereClause = "album_id = " + albumId;
		final String limit = "1";
		final Cursor c = db.query("ALBUM", columns, whereClause, null, null, null, null, limit);
		String folderName = null;
		if (c.moveToFirst()) {
			folderName = c.getString(0);
		}
		c.close();
		return folderName;
	}

	public int getAlbumPopupShown(final long albumId) {
		final String columns[] = new String[] { "album_popup_shown" };
		final String whereClause = "album_id = " + albumId;
		final String limit = "1";
		final Cursor c = db.query("ALBUM", columns, whereClause, null, null, null, null, limit);
		// -1 marks a missing album, kept apart from any flag value stored by setAlbumPopupShown.
		int popupShown = -1;
		if (c.moveToFirst()) {
			popupShown = c.getInt(0);
		}
		c.close();
		return popupShown;
	}

	public void updateAlbum(final ContentValues album, final String whereClause) throws DBException {
		db.update("ALBUM", album, whereClause, null);
	}

	public int updateAlbumWithArgs(final ContentValues album, final String whereClause, final String[] whereArgs) {
		// Unlike updateAlbum, this binds whereArgs and returns the number of changed rows.
		return db.update("ALBUM", album, whereClause, whereArgs);
	}

	/**
	 * Deletes an album from the database by a given album id.
	 * 
	 * @param albumId
	 *            the album ID.
	 */
	public void deleteAlbum(long albumId) {
		// Only the ALBUM row is removed here. An exception is printed and swallowed, and because
		// the transaction was not marked successful, endTransaction rolls the delete back.
		try {
			db.beginTransaction();
			db.delete("ALBUM", "album_id=" + albumId, null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	public String getAlbumSortType(final long albumId) {
		final String columns[] = new String[] { "sort_type" };
		final String whereClause = "album_id = " + albumId;
		final String limit = "1";
		final Cursor c = db.query("ALBUM", columns, whereClause, null, null, null, null, limit);
		String sortType = null;
		if (c.moveToFirst()) {
			sortType = c.getString(0);
		}
		c.close();
		return sortType;
	}

	public void deleteAlbumMembershipsByMember(int memberId) {
		try {
			// Errors are printed and swallowed, so saveAlbumMemberships goes on with its upserts
			// even if this delete fails.
			db.delete("ALBUM_MEMBERSHIP", "member_id= ?", new String[] { String.valueOf(memberId) });
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public int deleteWhere(final String whereClause, final String[] whereArgs) {

		/*
		 * Reset the sequence number when all rows are deleted.
		 */
		if (whereClause == null && whereArgs == null) {
			db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'ALBUM'");
		}

		return db.delete("ALBUM", whereClause, whereArgs);
	}

	/**
	 * Replaces this member's memberships with one row per given album, and upserts each album and
	 * its owner. The old memberships are deleted inside the same transaction.
	 */
	public void saveAlbumMemberships(final ArrayList<Album> albums, final int memberId) {
		db.beginTransaction();
		try {
		// This delete runs inside the caller's transaction, so if any later upsert throws, the
		// rollback restores the old memberships as well.
		deleteAlbumMembershipsByMember(memberId);

		for (final Album album : albums) {
			final AlbumMembership membership = new AlbumMembership();
			final Member owner = album.getOwner();
			final long memberIdLong = memberId;
			// Example: for memberId 7, an album owned by member 7 gets OWNER and an album owned by
			// member 3 gets MEMBER. Both owners, 7 and 3, are then upserted into MEMBER.
			membership.setRole(album.isOwnedBy(memberIdLong) ? AlbumMembership.RoleAlbum.OWNER : AlbumMembership.RoleAlbum.MEMBER);
			membership.setMemberId(memberIdLong);
			membership.setAlbumId(album.getAlbumId());

			final ContentValues albumCV = album.toContentValues();
			// last_modified and folder_name are taken out so this upsert does not write those two
			// columns.
			albumCV.remove("last_modified");
			albumCV.remove("folder_name");
			final ContentValues membershipCV = membership.toContentValues();
			final ContentValues ownerCV = owner.toContentValues();

			final String[] idArgs = new String[] { String.valueOf(album.getAlbumId()) };
			final String[] membershipArgs = new String[] { String.valueOf(album.getAlbumId()), String.valueOf(memberId) };
			final String[] ownerArgs = new String[] { String.valueOf(owner.getMemberId()) };
			DBUtil.insertOrUpdate(db, "ALBUM", albumCV, "album_id = ?", idArgs);
			DBUtil.insertOrUpdate(db, "ALBUM_MEMBERSHIP", membershipCV, "album_id = ? AND member_id = ?", membershipArgs);
			// Each upsert matches on its own key: album_id for ALBUM, the album and member pair
			// for ALBUM_MEMBERSHIP, and member_id for MEMBER.
			DBUtil.insertOrUpdate(db, "MEMBER", ownerCV, "member_id = ?", ownerArgs);
		}
		db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void saveAlbum(final Album album) {
		final ContentValues values = album.toContentValues();
		// Only last_modified is dropped here; folder_name is written, unlike in
		// saveAlbumMemberships.
		values.remove("last_modified");
		final String[] idArgs = new String[] { String.valueOf(album.getAlbumId()) };
		DBUtil.insertOrUpdate(db, "ALBUM", values, "album_id = ?", idArgs);
	}

	public Album getAlbumById(final Long albumId) {
		final String[] args = new String[] { String.valueOf(albumId) };
		// This is an inner JOIN, so an album whose owner_id has no MEMBER row returns null, just
		// as an unknown id does.
		final String query = "SELECT * FROM ALBUM JOIN MEMBER ON owner_id = member_id WHERE album_id = ? LIMIT 1";
		final Cursor c = db.rawQuery(query, args);
		Album album = null;
		if (c.moveToFirst()) {
			album = new Album(c);
		}
		c.close();
		return album;
	}

	public void setAlbumCoverPhoto(final String nameAlbum, final String photoUrl) {
		// use partial values
		final ContentValues values = new ContentValues(1);
		values.put("cover_photo", photoUrl);
		// nameAlbum is pasted into the clause as the album_id value, and only cover_photo changes.
		updateAlbumWithArgs(values, "album_id=" + nameAlbum, null);
	}

	public void setAlbumPopupShown(long albumId, int popupShown) {
		final ContentValues values = new ContentValues(1);
		// Stores the flag that getAlbumPopupShown reads back.
		values.put("album_popup_shown", Integer.valueOf(popupShown));
		updateAlbumWithArgs(values, "album_id=" + albumId, null);
	}
}
