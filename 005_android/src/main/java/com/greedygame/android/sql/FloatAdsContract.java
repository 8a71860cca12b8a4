package com.greedygame.android.sql;

import android.provider.BaseColumns;

/**
 * Sql Columns related to FloatAds.
 */
public final class FloatAdsContract
{

	/* Inner class that defines the table contents */
	public static abstract class FloatAdsEntry implements BaseColumns
	{
		/**
		 * Table and column names for the floatads table. The _ID and _COUNT names come from
		 * BaseColumns.
		 */
		public static final String TABLE="floatads";
		public static final String THEME_ID="theme_id";
		public static final String UNIT_ID="unit_id";
		public static final String JSON="json";
		public static final String IS_PREVIEW="ispreview";
	}
}
