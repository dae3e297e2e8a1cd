package com.elnorel.android.db;

/**
 * Data Access Object interface.
 */
public interface DAO {
	/*
	 * Marker interface for DAO objects.
	 */
}
