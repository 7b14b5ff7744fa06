/*
 * Feeds spinner rows that each show one string from the held list. getView reuses a passed-in row
 * or inflates simpletext_spinner_row, then writes the string at that position into
 * status_title_tv. getItem and getItemId return null and 0 for every position.
 */
package com.syledor.syledor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syledor.syledor.R;

import java.util.ArrayList;
import java.util.List;

public class StringSpinnerAdapter extends BaseAdapter {

    Context context;
    List<String> texts;
    LayoutInflater mInflater;
    TextView textView;

    public StringSpinnerAdapter() {
        this.context = null;
        this.texts = new ArrayList<String>();
    }

    public StringSpinnerAdapter(Context applicationContext) {
        this.context = applicationContext;
        this.texts = new ArrayList<String>();
    }

    /**
     * A null list becomes an empty one, so getCount returns 0.
     */
    public StringSpinnerAdapter(Context context, List<String> texts) {
        this.context = context;
        if (texts == null)
            this.texts = new ArrayList<String>();
        else
            this.texts = texts;
    }

    @Override
    public int getCount() {
        return this.texts.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Both branches below replace this View.
        View gridView = new View(context);

        if (view == null) {
            gridView = inflater.inflate(R.layout.simpletext_spinner_row, viewGroup, false);
        } else {
            gridView = view;
        }

        textView = (TextView) gridView.findViewById(R.id.status_title_tv);
        // The TextView is kept in a field, so after several calls it refers only to the row bound
        // last.
        textView.setText(this.texts.get(i));

        return gridView;
    }
}
