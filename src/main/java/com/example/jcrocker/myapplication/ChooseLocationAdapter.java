package com.example.jcrocker.myapplication;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Store chooser rows: each store's flag and name.
 */
public class ChooseLocationAdapter extends ArrayAdapter<String> {

    private final Activity context;
    private final String[] urls;
    private final Integer[] flags;

    public ChooseLocationAdapter(Activity context, String[] urls, Integer[] flags) {
        super(context, R.layout.custom_title_no_divider, urls);
        this.context = context;
        this.urls = urls;
        this.flags = flags;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = context.getLayoutInflater().inflate(R.layout.custom_title_no_divider, parent, false);
        }
        ((TextView) view.findViewById(R.id.dialogTitleText)).setText("www." + urls[position]);
        ((ImageView) view.findViewById(R.id.dialogTitleImage)).setImageResource(flags[position]);
        return view;
    }
}
