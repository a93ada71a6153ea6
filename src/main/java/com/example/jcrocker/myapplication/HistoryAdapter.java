package com.example.jcrocker.myapplication;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Price history rows: date, time, price and change of each entry, under historyheader's header.
 */
public class HistoryAdapter extends ArrayAdapter<String> {

    private final Activity context;
    private final HistoryEntry[] entries;

    public HistoryAdapter(Activity context, HistoryEntry[] entries, String[] names) {
        super(context, R.layout.historylist, names);
        this.context = context;
        this.entries = entries;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = context.getLayoutInflater().inflate(R.layout.historylist, parent, false);
        }
        ((TextView) view.findViewById(R.id.date)).setText(entries[position].getDate());
        ((TextView) view.findViewById(R.id.time)).setText(entries[position].getTime());
        ((TextView) view.findViewById(R.id.price)).setText(entries[position].getPrice());
        ((TextView) view.findViewById(R.id.priceDifference)).setText(entries[position].getPriceDifference());
        return view;
    }
}
