/*
 * Puts section header rows between the rows of a wrapped CursorAdapter. Each header sits just
 * before its section's first cursor row, so the i-th header falls on list row firstPosition + i.
 * Every position question is answered by turning a list row into either a header or a cursor row.
 * Changes in the wrapped adapter are passed on through a registered observer, and setSections
 * replaces the headers and refreshes the list. The scan in getCursorPosition stops correctly only
 * when the headers are sorted by firstPosition in ascending order.
 */
package com.welmeto.sigtrax.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * Wraps the archive list's cursor adapter and puts a date header row before each section.
 */
public class ArchiveHeaderAdapter extends BaseAdapter {

    /**
     * A header placed before the cursor row at firstPosition.
     */
    public static class SectionHeader {
        final int firstPosition;
        final String title;

        public SectionHeader(int firstPosition, String title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    private final LayoutInflater inflater;
    private final int headerLayout;
    private final CursorAdapter baseAdapter;
    private SectionHeader[] sections = new SectionHeader[0];

    public ArchiveHeaderAdapter(Context context, int headerLayout, CursorAdapter baseAdapter) {
        this.inflater = LayoutInflater.from(context);
        this.headerLayout = headerLayout;
        this.baseAdapter = baseAdapter;
        // Passing on the wrapped adapter's notifications makes a new or requeried cursor redraw
        // this list too.
        baseAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    public void setSections(SectionHeader[] sections) {
        this.sections = sections;
        notifyDataSetChanged();
    }

    /**
     * The header shown at this list row, or null for an item row.
     */
    private SectionHeader headerAt(int listPosition) {
        for (int i = 0; i < sections.length; i++) {
            // Headers at cursor rows 0 and 3 land on list rows 0 and 4, because one header comes
            // before the second.
            if (sections[i].firstPosition + i == listPosition) {
                return sections[i];
            }
        }
        return null;
    }

    /**
     * Maps a list row to the wrapped adapter's cursor row: the row less the headers above it.
     */
    public int getCursorPosition(int listPosition) {
        int headers = 0;
        // Counts the headers at or above this row. With headers at cursor rows 0 and 3, list row 5
        // passes both (0 <= 5 and 4 <= 5) and maps to cursor row 3.
        while (headers < sections.length && sections[headers].firstPosition + headers <= listPosition) {
            headers++;
        }
        return listPosition - headers;
    }

    @Override
    public int getCount() {
        // An empty cursor shows no headers either, so the list then has 0 rows.
        return baseAdapter.getCount() + (baseAdapter.getCount() == 0 ? 0 : sections.length);
    }

    @Override
    public Object getItem(int position) {
        SectionHeader header = headerAt(position);
        return header != null ? header : baseAdapter.getItem(getCursorPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return headerAt(position) != null ? -1 : baseAdapter.getItemId(getCursorPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        // One extra view type is added for headers. Its number is the base adapter's type count,
        // one past the last base type, so header views are recycled only for header rows.
        return baseAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return headerAt(position) != null ? baseAdapter.getViewTypeCount()
                : baseAdapter.getItemViewType(getCursorPosition(position));
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return headerAt(position) == null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SectionHeader header = headerAt(position);
        if (header == null) {
            return baseAdapter.getView(getCursorPosition(position), convertView, parent);
        }
        View view = convertView != null ? convertView : inflater.inflate(headerLayout, parent, false);
        ((TextView) view.findViewById(android.R.id.title)).setText(header.title);
        return view;
    }
}
