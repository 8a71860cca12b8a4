package com.greedygame.android.sql;

import android.provider.BaseColumns;

/**
 * Sql Columns related to Themes.
 */
public final class ThemesContract
{

	/* Inner class that defines the table contents */
	public static abstract class ThemesEntry implements BaseColumns
	{
		/**
		 * Table and column names for the themes table. The _ID and _COUNT names come from
		 * BaseColumns, so they are not declared here.
		 */
		public static final String TABLE="themes";
		public static final String THEME_ID="theme_id";
		public static final String RANDOM_ID="random_id";
		public static final String EXPIRY="expiry";
		public static final String EXTRAS="extras";
		public static final String OFFLINE="offline";
		public static final String PRIORITY="priority";
		public static final String PATH="path";
	}
}
