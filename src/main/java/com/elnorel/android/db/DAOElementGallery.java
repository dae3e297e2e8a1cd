package com.elnorel.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elnorel.android.gallery.models.ElementGallery;

import java.util.ArrayList;

/**
 * Data Access Object for element gallery tuples.
 */
public class DAOElementGallery implements DAO {
	/**
	 * Reads and writes GALLERY rows. An element is keyed by media_id plus type throughout this
	 * class.
	 */
	public final SQLiteDatabase	db;

	/**
	 * Class constructor specifying database access.
	 * 
	 * @param db
	 *            The database.
	 */
	public DAOElementGallery(final SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Inserts the gallery representation to the database.
	 * 
	 * @param record
	 *            the photo record as {@link ContentValues}.
	 * 
	 * @return row ID of the inserted element.
	 */
	public long insert(final ContentValues record) {
		return this.db.insertOrThrow("GALLERY", null, record);
	}

	public String getGalleryThumbnail(final long albumId) {
		final String[] columns = new String[] { "thumbnail_uri" };
		final String selection = "album_id = ?";
		final String[] selectionArgs = new String[] { String.valueOf(albumId) };
		final String limit = "1";
		final String sortBy = "createDate DESC";
		// Latest element by createDate. Returns null when the album has no elements.
		final Cursor c = db.query("GALLERY", columns, selection, selectionArgs, null, null, sortBy, limit);
		String thumbURI = null;
		if (c.moveToFirst()) {
			thumbURI = c.getString(c.getColumnIndex("thumbnail_uri"));
		}
		c.close();
		return thumbURI;
	}

	public int updateGallery(final ContentValues values, final String whereClause, final String[] whereArgs) {
		return db.update("GALLERY", values, whereClause, whereArgs);
	}

	public int updateGalleryByMedia(final ContentValues values, final long mediaId, final int typeInt) {
		final String whereClause = "media_id = ?" + " AND " + "type= ?";
		final String[] whereArgs = new String[] { String.valueOf(mediaId), String.valueOf(typeInt) };

		return updateGallery(values, whereClause, whereArgs);
	}

	public int deleteWhere(final String whereClause, final String[] whereArgs) {
		/*
		 * Reset the sequence number when all rows are deleted.
		 */
		if (whereClause == null && whereArgs == null) {
			// Only when both arguments are null is the GALLERY counter cleared.
			// deleteGalleryByMedia and deleteGalleriesByAlbum always pass a clause.
			db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'GALLERY'");
		}

		return db.delete("GALLERY", whereClause, whereArgs);
	}

	/**
	 * Replaces each list entry in place with its stored row joined to the owner. Entries not
	 * found, or whose owner has no MEMBER row, stay as given. One query runs per element, and the
	 * same list is returned.
	 */
	public ArrayList<ElementGallery> attachMemberInfo(final ArrayList<ElementGallery> elements) {
		for (int i = 0; i < elements.size(); i++) {
			final ElementGallery element = elements.get(i);
			final String[] params = new String[] { String.valueOf(element.getMediaId()), String.valueOf(element.getType().getCode()) };
			final StringBuilder query = new StringBuilder();
			query.append("SELECT * FROM ").append("GALLERY").append(" JOIN ").append("MEMBER").append(" ON ")
					.append("member_id").append(" = ").append("owner_id").append(" WHERE ").append("media_id")
					.append(" = ? AND ").append("type").append(" = ? LIMIT 1");

			final Cursor c = db.rawQuery(query.toString(), params);
			if (c.moveToNext()) {
				elements.set(i, ElementGallery.fromCursor(c, true));
			}
			c.close();
		}

		return elements;
	}

	/**
	 * Deletes the rows of a gallery element identified by its id and type.
	 * 
	 * @param media_id
	 *            the media identifier.
	 * @param typeInt
	 *            numeric representation of the gallery element type.
	 */
	public void deleteGalleryByMedia(final long media_id, final int typeInt) {
		final StringBuilder whereClause = new StringBuilder();
		whereClause.append("media_id").append("=").append(media_id).append(" AND ").append("type").append("=")
				.append(typeInt);
		deleteWhere(whereClause.toString(), null);
	}

	/**
	 * Gets a page of gallery elements of an album.
	 * 
	 * @param album_id
	 *            the album id
	 * 
	 * @param page_idx
	 *            the position of the first element of the page.
	 * 
	 * @param PAGING_SIZE
	 *            the size of pagination.
	 * 
	 * @param containing
	 *            <code>ElementGallery</code> object to be contained by the
	 *            album's page, or null.
	 * 
	 * @return the gallery page, or null if the containing element is not
	 *         stored.
	 */
	public ArrayList<ElementGallery> getGalleryPage(final long album_id, final int page_idx, final int PAGING_SIZE, final ElementGallery containing) {
		int containingPositionPage = -1;

		if (containing != null) {
			/*
			 * Get the index of the element containing in the gallery and
			 * calculate its page.
			 */
			final String selection = "media_id = ?" + " AND " + "type = ?";
			final String[] selectionArgs = new String[] { String.valueOf(containing.getMediaId()), String.valueOf(containing.getType().getCode()) };
			final String[] columns = new String[] { "position" };
			final String limit = "1";

			/*
			 * Get the position of the item containing
			 */
			final Cursor c = db.query("GALLERY", columns, selection, selectionArgs, null, null, limit);
			if (c != null && c.moveToFirst()) {
				final int containing_position = c.getInt(0);
				// The end is stretched to the start of the page after the containing element.
				// Position 23 with size 10 gives (2 + 1) * 10 = 30, so positions page_idx through
				// 30 are read.
				containingPositionPage = ((int) (containing_position / (double) PAGING_SIZE) + 1) * PAGING_SIZE;
				c.close();
			} else {
				// Null means the containing element is not stored, which is distinct from an empty
				// page.
				return null;
			}
		}

		if (containingPositionPage < 0) {
			// Reads one page inclusively: page_idx 20 with size 10 gives positions 20 through 29.
			containingPositionPage = page_idx + PAGING_SIZE - 1;
		}

		// page_idx is a position, not a page number. The inner JOIN drops elements whose owner has
		// no MEMBER row.
		final String query = "SELECT * FROM GALLERY JOIN MEMBER ON member_id = owner_id WHERE album_id = ? AND position BETWEEN ? AND ? ORDER BY position ASC";
		final String args[] = new String[] { String.valueOf(album_id), String.valueOf(page_idx), String.valueOf(containingPositionPage) };

		final Cursor c = db.rawQuery(query, args);

		if (c == null) {
			return null;
		}

		final ArrayList<ElementGallery> elements = new ArrayList<ElementGallery>(c.getCount());
		while (c.moveToNext()) {
			elements.add(ElementGallery.fromCursor(c, true));
		}
		c.close();

		return elements;
	}

	public void deleteGalleriesByAlbum(final long album_id) {
		final String whereClause = "album_id=" + album_id;
		deleteWhere(whereClause, null);
	}

	public void replaceGalleryPage(final ArrayList<ElementGallery> page, final long album_id, final int pageIndex) {
		/*
		 * Delete the galleries from this page.
		 */
		final String where = "album_id = ? AND position BETWEEN ? AND ?";
		// pageIndex 20 with 10 elements clears positions 20 through 29. An empty page gives 20
		// through 19, which deletes nothing.
		final String[] whereArgs = new String[] { String.valueOf(album_id), String.valueOf(pageIndex),
				String.valueOf(pageIndex + page.size() - 1) };
		db.delete("GALLERY", where, whereArgs);

		/*
		 * Insert the new page.
		 */
		saveGalleries(page);
	}

	public void saveGalleries(final ArrayList<ElementGallery> elements) {
		// All inserts commit together.
		db.beginTransaction();
		try {
			for (final ElementGallery element : elements) {
				final ContentValues cvElement = element.toContentValues();
				this.insert(cvElement);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
