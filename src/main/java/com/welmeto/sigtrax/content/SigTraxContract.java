/*
 * Gives clients the content URIs, column projections and selection-argument helpers for the three
 * tables that SigTraxProvider serves. Each URI is the base URI plus one path segment, and
 * SigTraxProvider's UriMatcher maps that segment to a table, so a path changed here must also
 * change where it is registered there.
 */
package com.welmeto.sigtrax.content;

import android.net.Uri;
import android.text.Editable;

public final class SigTraxContract {
    public static final String authority = "com.welmeto.sigtrax.content.provider";
    public static final Uri baseUri = Uri.parse("content://" + authority);


   public static class TraxColumns {
        public static final String TRAX = "traxs";
        public static final Uri contentUri = baseUri.buildUpon().appendPath(TRAX).build();
        /**
         * Uses literal column strings that match TraxTable's constants, and unlike fullProjection
         * it includes the type column.
         */
        public static final String[] projection = {"_id", "description", "date_time", "bearing_count", "creator_name", "identifier", "type"};
        public static final String[] idProjection = {TraxTable._ID};
        public static final String[] fullProjection = {TraxTable._ID, TraxTable.MILLISECONDS, TraxTable.DESCRIPTION,TraxTable.IDENTIFIER, TraxTable.BEARING_COUNT, TraxTable.MEMBER_NAME};
        public static final String[] searchProjection = {TraxTable._ID, TraxTable.DESCRIPTION, TraxTable.MILLISECONDS, TraxTable.IDENTIFIER};
        public static final String[] summaryProjection = {TraxTable._ID,  TraxTable.DESCRIPTION };
       public static final String[] idOnlyProjection = {TraxTable._ID};

        /**
         * Wraps one value for a single "?" placeholder, so idSelectionArgs(42) gives {"42"}, which
         * the query binds as a string.
         */
        public static String[] idSelectionArgs(long id) {
            return new String[] { Long.toString(id) };
        }
        /**
         * Takes the text of an Editable, such as the content of an input field. A null argument
         * throws NullPointerException.
         */
        public static String[] editableSelectionArgs(Editable id) {
            return new String[] { id.toString() };
        }

        public static String[] stringSelectionArgs(String id) {
            return new String[] {id };
        }


    }
    public static class MemberColumns {
        public static final String MEMBERS = "members";
        public static final Uri contentUri = baseUri.buildUpon().appendPath(MEMBERS).build();
        public static final String[] projection = { MemberTable._ID,  MemberTable.NAME,  MemberTable.IDENTIFIER, MemberTable.STATUS, MemberTable.TRAX_TEAM};
        public static final String[] idProjection = { MemberTable._ID};

        public static String[] idSelectionArgs(long id) {
            return new String[] { Long.toString(id) };
        }
        public static String[] stringSelectionArgs(String id) {
            return new String[] { id };
        }

        /**
         * Supplies two values, in order, for a selection with two placeholders.
         */
        public static String[] pairSelectionArgs(String id, String id2) {
            return new String[] { id, id2 };
        }


    }

    public static class BearingColumns {
        public static final String BEARINGS = "bearings";
        public static final Uri contentUri = baseUri.buildUpon().appendPath(BEARINGS).build();

        /**
         * Lists all ten bearing table columns, so it returns the same columns as a null projection
         * but in a fixed order.
         */
        public static final String[] projection = {BearingTable._ID,
                BearingTable.MEMBER_NAME,
                BearingTable.MILLISECONDS,
                BearingTable.WAND_DECLINATION,
                BearingTable.BEARING,
                BearingTable.IDENTIFIER,
                BearingTable.STARTING_LAT,
                BearingTable.STARTING_LNG,
                BearingTable.TRAX_TEAM,
                BearingTable.TRAX_ID
                };
        public static final String[] idProjection = { BearingTable._ID };

        public static String[] idSelectionArgs(long id) {
            return new String[]{Long.toString(id)};


        }

        public static String[] stringSelectionArgs(String id) {
            return new String[] { id };
        }

    }



}
