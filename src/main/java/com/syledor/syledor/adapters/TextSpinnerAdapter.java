/*
 * Feeds spinner rows that show Spanish weekday names for integer codes in the held list. getView
 * reuses or inflates simpletext_spinner_row and maps each code, 0 for Sunday through 6 for
 * Saturday, to a name in status_title_tv.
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

public class TextSpinnerAdapter extends BaseAdapter {

    Context context;
    List<Integer> texts;
    LayoutInflater mInflater;
    TextView textView;

    public TextSpinnerAdapter() {
        this.context = null;
        this.texts = new ArrayList<Integer>();
    }

    public TextSpinnerAdapter(Context applicationContext) {
        this.context = applicationContext;
        this.texts = new ArrayList<Integer>();
    }

    /**
     * A null list is swapped for an empty one, so the spinner shows no rows.
     */
    public TextSpinnerAdapter(Context context, List<Integer> texts) {
        this.context = context;
        if (texts == null)
            this.texts = new ArrayList<Integer>();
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

        View gridView = new View(context);

        if (view == null) {
            gridView = inflater.inflate(R.layout.simpletext_spinner_row, viewGroup, false);
        } else {
            gridView = view;
        }

        // Domingo is the fallback, so any code outside 0 to 6 also shows Domingo.
        String txt="Domingo";
        textView = (TextView) gridView.findViewById(R.id.status_title_tv);

        // Unboxing the Integer here throws if the list holds null. Example: texts [1, 6, 9] gives
        // rows Lunes, Sábado and Domingo.
        switch (this.texts.get(i))
        {
            case 0: txt="Domingo"; break;
            case 1: txt="Lunes"; break;
            case 2: txt="Martes"; break;
            case 3: txt="Miércoles"; break;
            case 4: txt="Jueves"; break;
            case 5: txt="Viernes"; break;
            case 6: txt="Sábado"; break;
            default: break;
        }

        // The text is set on every call, so a recycled row never keeps its old day.
        textView.setText(txt);

        return gridView;
    }
}
