/*
 * Lists Item objects as rows, each showing a title, brand, formatted price, a badge image and a
 * remote picture, and narrows them by variation text. The constructor hands the title strings to
 * ArrayAdapter and copies the items into itemList. getView builds shownItems from itemList on its
 * first call and binds each row from it. VariationFilter rebuilds its candidates from the items
 * array on every pass and keeps those whose variation contains the lowercased constraint.
 * publishResults then swaps in the matches and refills the adapter's strings with their
 * variations, so the adapter's count follows the shown items.
 */
package com.example.jcrocker.myapplication;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Adapter whose rows are drawn from shownItems, the current filtered Item array, not from the
 * title strings held by ArrayAdapter. Filtering matches on each item's variation.
 */
public class ArrayAdapterWithIcon extends ArrayAdapter<String> {

    private final Activity context;
    /**
     * The full item array. Every filter pass starts over from it, so a narrower search never
     * builds on the previous result.
     */
    Item[] items;
    String[] titles;
    Item[] shownItems;

    ArrayList<String> titleList;
    ArrayList<Item> itemList;
    ArrayList<Item> originalItemList;
    ArrayList<String> originalList;
    VariationFilter filter;

    ArrayList<Item> filteredItems = new ArrayList<>();

    public ArrayAdapterWithIcon(Activity context, String[] titles, Item[] items) {

        // ArrayAdapter gets its own modifiable copy of the titles, because clear() and add() in
        // publishResults would fail on the fixed-size list that Arrays.asList returns.
        super(context, R.layout.itempickerlist ,new ArrayList<>(Arrays.asList(titles)));

        titleList = new ArrayList<String>(Arrays.asList(titles));
        itemList = new ArrayList<>(Arrays.asList(items));
        originalItemList = new ArrayList<>(Arrays.asList(items));
        // filteredItems and itemList start as the same list object. Each filter pass gives
        // both a new list.
        filteredItems = itemList;

        this.originalList = new ArrayList<String>();
        originalList.addAll(titleList);

        this.context = context;
        this.titles = titles;
        this.items = items;
    }

    /**
     * Prices are stored as whole minor units in a string and divided by 100 before formatting, so
     * "1999" with "USD" becomes $19.99 in the en-US format. JPY skips the division, so "1999"
     * stays 1,999 yen. Any code other than the nine listed returns "N/A", and a price that is not
     * a number makes Double.parseDouble throw NumberFormatException.
     */
    public String currencyFormatter(String currencyCode, String price) {

        NumberFormat fmt;

        if (currencyCode.equals("USD")) {

            Locale us = new Locale("en", "US");

            fmt = NumberFormat.getCurrencyInstance(us);
            double priceDouble =Double.parseDouble(price);
            priceDouble = priceDouble/100;
            return fmt.format(priceDouble);

        } else if (currencyCode.equals("CAD")){

            Locale ca = new Locale("en", "CA");

            fmt = NumberFormat.getCurrencyInstance(ca);
            double priceDouble =Double.parseDouble(price);
            priceDouble = priceDouble/100;
            return fmt.format(priceDouble);

        } else if (currencyCode.equals("CNY")){

            Locale cn = new Locale("zh", "CN");
            fmt = NumberFormat.getCurrencyInstance(cn);
            double priceDouble =Double.parseDouble(price);
            priceDouble = priceDouble/100;
            return fmt.format(priceDouble);

        } else if (currencyCode.equals("EUR")){

            Locale de = new Locale("de", "DE");
            fmt = NumberFormat.getCurrencyInstance(de);
            double priceDouble =Double.parseDouble(price);
            priceDouble = priceDouble/100;
            return fmt.format(priceDouble);

        } else if (currencyCode.equals("INR")){

            Locale in = new Locale("hi", "IN");
            fmt = NumberFormat.getCurrencyInstance(in);
            double priceDouble =Double.parseDouble(price);
            priceDouble = priceDouble/100;
            // If the hi-IN format produces an "Rs." prefix, it is replaced with the rupee sign
            // U+20B9 followed by a space.
            return fmt.format(priceDouble).replace("Rs.","\u20B9 ");

        } else if (currencyCode.equals("JPY")){

            Locale jp = new Locale("ja", "JP");
            fmt = NumberFormat.getCurrencyInstance(jp);
            double priceDouble =Double.parseDouble(price);
            return fmt.format(priceDouble);

        } else if (currencyCode.equals("MXN")){

            Locale mx = new Locale("es", "MX");
            fmt = NumberFormat.getCurrencyInstance(mx);
            double priceDouble =Double.parseDouble(price);
            priceDouble = priceDouble/100;
            return fmt.format(priceDouble);

        } else if (currencyCode.equals("GBP")){

            Locale uk = new Locale("en", "GB");
            fmt = NumberFormat.getCurrencyInstance(uk);
            double priceDouble =Double.parseDouble(price);
            priceDouble = priceDouble/100;
            return fmt.format(priceDouble);

        } else if (currencyCode.equals("BRL")){

            Locale br = new Locale("pt", "BR");
            fmt = NumberFormat.getCurrencyInstance(br);
            double priceDouble =Double.parseDouble(price);
            priceDouble = priceDouble/100;
            return fmt.format(priceDouble);

        } else {

            return "N/A";
        }
    }

    /**
     * Holds the row's child views and is stored as the row's tag, so a recycled row is bound
     * without repeating findViewById.
     */
    static class ViewHolder {
        public TextView title;
        public TextView price;
        public TextView brand;
        public ImageView imageView;
        public ImageView primeImageView;
    }

    @Override
    public Filter getFilter() {
        // Created on the first request and then reused, so the same filter instance serves every
        // later call.
        if(filter==null)
            filter = new VariationFilter();

        return filter;
    }


    //to reuse the current view
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // ViewHolder will buffer the assess to the individual fields of the row
        // layout

        ViewHolder mViewHolder;

        // Recycle existing view if passed as parameter
        // This will save memory and time on Android
        // This only works if the base layout for all classes are the same


        if (convertView ==null) {

            mViewHolder = new ViewHolder();
            // Inflate the custom icon_with_text_view to create a new view

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent the attach flag has no effect, so the row comes back detached and
            // the layout params of its XML root are not applied.
            convertView = inflater.inflate(R.layout.itempickerlist,null,true);
            // Gets references to the title and price, as specified in the XML file.
            mViewHolder.title = (TextView) convertView.findViewById(R.id.title);
            mViewHolder.price = (TextView) convertView.findViewById(R.id.price);
            mViewHolder.brand = (TextView)convertView.findViewById(R.id.brand);
            mViewHolder.imageView = (ImageView) convertView.findViewById(R.id.icon);
            mViewHolder.primeImageView = (ImageView) convertView.findViewById(R.id.prime);

            convertView.setTag(mViewHolder);
        } else {

            mViewHolder = (ViewHolder) convertView.getTag();
            // A recycled row may have had its brand or prime badge hidden by the previous item it
            // showed, so both are made visible again before reuse.
            mViewHolder.brand.setVisibility(View.VISIBLE);
            mViewHolder.primeImageView.setVisibility(View.VISIBLE);
        }

        // position indexes shownItems, so its length must match the adapter's count. The titles
        // and items passed in are expected to line up one to one. After filtering, publishResults
        // rebuilds both together.
        if (shownItems ==null){
            // Runs only until the first filter result is published; after that, publishResults
            // replaces shownItems.
            shownItems = itemList.toArray(new Item[itemList.size()]);
        }

        if(shownItems!=null && shownItems.length > 0) {
            mViewHolder.title.setText(shownItems[position].getTitle());
            if (shownItems[position].getBrand().isEmpty()) {
                mViewHolder.brand.setVisibility(View.GONE);
            } else {
                // The "by" string resource is expected to hold the token XXX, which is replaced
                // with the brand. If the token is absent, the text is shown unchanged.
                mViewHolder.brand.setText(getContext().getString(R.string.by).replace("XXX",shownItems[position].getBrand()));
            }

            // "N/A" is shown as stored and never passed to currencyFormatter, whose parseDouble
            // would throw on it.
            mViewHolder.price.setText(shownItems[position].getCurrentPrice().equals("N/A") ? "N/A" : currencyFormatter(shownItems[position].getCurrencyCode(), shownItems[position].getCurrentPrice()));

            // The flag is a string, and only the exact value "1" shows the badge; anything else
            // hides it.
            if (shownItems[position].isPrimeEligible().equals("1")) {
                mViewHolder.primeImageView.setImageResource(R.drawable.prime3);
            } else {
                mViewHolder.primeImageView.setVisibility(View.GONE);
            }
            // An empty URL loads the bundled drawable instead, so every row gets an image request.
            if (shownItems[position].getImageUrl().isEmpty()) {
                Picasso.with(getContext()).load(R.drawable.amazon).noPlaceholder().into(mViewHolder.imageView);
            } else {
                Picasso.with(getContext()).load(shownItems[position].getImageUrl()).noPlaceholder().into(mViewHolder.imageView);
            }
        }

        return convertView;
    }

    /**
     * Styles only the first occurrence of partToColor. For "Price: $5" and "$5", indexOf gives 7
     * and the span covers 7 to 9. partToColor must occur in the string, since a start of -1 is not
     * a valid span range. INCLUSIVE_INCLUSIVE makes text later inserted at either end take the
     * span too.
     */
    void setTextWithColorSpan(TextView textView, String completeString, String partToColor, ForegroundColorSpan color) {
        SpannableStringBuilder sb = new SpannableStringBuilder(completeString);
        int start = completeString.indexOf(partToColor);
        int end = start + partToColor.length();
        sb.setSpan(color, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        textView.setText(sb);
    }

    /**
     * Same lookup as setTextWithColorSpan, applying a relative text size instead of a color.
     */
    void setTextWithFontSpan(TextView textView, String completeString, String partToColor, RelativeSizeSpan relativeSizeSpan) {
        SpannableStringBuilder sb = new SpannableStringBuilder(completeString);
        int start = completeString.indexOf(partToColor);
        int end = start + partToColor.length();
        sb.setSpan(relativeSizeSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        textView.setText(sb);
    }

    /**
     * Same lookup again, applying a style span such as bold or italic.
     */
    void setTextWithSpan(TextView textView, String completeString, String partToColor, StyleSpan style) {
        SpannableStringBuilder sb = new SpannableStringBuilder(completeString);
        int start = completeString.indexOf(partToColor);
        int end = start + partToColor.length();
        sb.setSpan(style, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        textView.setText(sb);
    }

    private class VariationFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charConstraint) {
            // Matching is case-insensitive, and the word "none" is removed first. A constraint of
            // "None" therefore becomes empty and shows every item, while "Blue" becomes "blue" and
            // matches a variation such as "Navy Blue".
            String constraint = charConstraint.toString().toLowerCase().replace("none","");

            FilterResults results = new FilterResults();

            // Each pass makes fresh lists, so lists handed out in an earlier pass's results are
            // not changed while publishResults reads them.
            filteredItems = new ArrayList<>();

            itemList = new ArrayList<>(Arrays.asList(items));
            if((constraint!=null) && constraint.length() > 0)
            {
                int l = itemList.size();
                for(int i=0;i<l;i++)
                {
                    String variation = itemList.get(i).getVariation();
                    if(variation.toLowerCase().contains(constraint)) {
                        filteredItems.add(itemList.get(i));
                    }
                }

                results.count = filteredItems.size();
                results.values = filteredItems;
            } else if(constraint.isEmpty()){
                results.count = itemList.size();
                results.values = itemList;

                filteredItems = itemList;
            } else {
                synchronized (this){
                    results.values = itemList;
                    results.count = itemList.size();

                }
            }

            return results;
        }

        /**
         * Reads this pass's results, not the shared filteredItems, which a newer pass may be
         * refilling. shownItems and the adapter's title list are refilled from the same array, so
         * they keep the same order and length that getView relies on.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // The array is sized by results.count, which each branch sets to the size of the list
            // it returns.
            shownItems = ((ArrayList<Item>) results.values).toArray(new Item[results.count]);
            clear();
            int l = shownItems.length;
            for(int i=0;i<l;i++) {
                add(shownItems[i].getVariation());
            }
            notifyDataSetChanged();
        }
    }

}
