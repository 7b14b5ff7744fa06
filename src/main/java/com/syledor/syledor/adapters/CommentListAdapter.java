/*
 * Shows CommentModel entries as rows with a rating bar and comment text. getView, getCount,
 * getItem and size all read this class's own list field, so the list reference handed to the
 * superclass only matters to inherited ArrayAdapter methods.
 */
package com.syledor.syledor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.syledor.syledor.R;

import java.util.ArrayList;

public class CommentListAdapter extends ArrayAdapter<CommentModel> {
    private Context context;
    private ArrayList<CommentModel> modelsArrayList;

    public CommentListAdapter(Context context, ArrayList<CommentModel> modelsArrayList) {

        // The superclass receives target_item as its layout, but getView below inflates
        // comment_list_item instead.
        super(context, R.layout.target_item, modelsArrayList);

        this.context = context;
        this.modelsArrayList = modelsArrayList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call; convertView is ignored, so no row is reused.
        View rowView = inflater.inflate(R.layout.comment_list_item, parent, false);

        RatingBar ratingBar = (RatingBar) rowView.findViewById(R.id.comment_rating);
        TextView commentTextView = (TextView) rowView.findViewById(R.id.comment_text);

        // position indexes straight into modelsArrayList, so it must be below that list's size.
        ratingBar.setRating(modelsArrayList.get(position).getRating());

        commentTextView.setText(modelsArrayList.get(position).getComment());

        return rowView;
    }

    public int size() {
        return modelsArrayList.size();
    }

    @Override
    public int getCount() {
        return modelsArrayList.size();
    }

    @Override
    public CommentModel getItem(int position) {
        return modelsArrayList.get(position);
    }

    /**
     * After this call, getView, getCount, getItem and size() read the new list, while the
     * superclass still holds the list passed to the constructor.
     */
    public void setModels(ArrayList<CommentModel> models) {
        this.modelsArrayList = models;
    }
}
