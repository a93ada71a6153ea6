/*
 * Binds each wishlist row: the asin array given to the superclass sets the row count, and the
 * parallel items array supplies title, brand, prices, prime flag, image and store for the same
 * position. Rows reuse views through a ViewHolder stored as the view tag. Recycled rows are first
 * restored to their shown state, because later steps only ever hide elements. Stored price strings
 * pass through currencyFormatter, which picks a locale from the currency code, while "N/A" values
 * are shown as-is.
 */
package com.example.jcrocker.myapplication;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.Locale;

public class myListAdapter  extends ArrayAdapter<String> {

	 private final Activity context;
	 private String [] asin;
	 private Item[] items;

	 public myListAdapter(Activity context,
			                        String[] asin,Item[] items) {
		// The asin array becomes the adapter's backing data, so the row count follows its length
		// and items must be at least as long, being indexed by the same positions.
		super(context, R.layout.mylist, asin);

		this.asin = asin;
		this.context =  context;
		this.items = items;

	 }
	/**
	 * Turns a stored price in minor units into locale-formatted currency by dividing by 100, e.g.
	 * "USD" with "1999" gives "$19.99". Any code not listed falls through to Brazilian real
	 * formatting. price must parse as a double, which is why callers keep "N/A" away from it.
	 */
	public String currencyFormatter(String currencyCode, String price){

		if (currencyCode.equals("USD")) {
			Locale enUSlocale = new Locale("en", "US");
			NumberFormat enUS = NumberFormat.getCurrencyInstance(enUSlocale);
			double formatPrice= Double.parseDouble(price);
			double divPrice = formatPrice/100;

			return enUS.format(divPrice);
		}else if(currencyCode.equals("CAD")){
			Locale enUSlocale = new Locale("en", "CA");
			NumberFormat enCA = NumberFormat.getCurrencyInstance(enUSlocale);
			double formatPrice= Double.parseDouble(price);
			double divPrice = formatPrice/100;
			return enCA.format(divPrice);
		}else if(currencyCode.equals("CNY")){
			Locale cyZHlocale = new Locale("zh", "CN");
			NumberFormat zhCN = NumberFormat.getCurrencyInstance(cyZHlocale);
			double formatPrice= Double.parseDouble(price);
			double divPrice = formatPrice/100;
			return zhCN.format(divPrice);
		}else if(currencyCode.equals("EUR")){
			Locale deDElocale = new Locale("de", "DE");
			NumberFormat deDE = NumberFormat.getCurrencyInstance(deDElocale);
			double formatPrice= Double.parseDouble(price);
			double divPrice = formatPrice/100;
			return deDE.format(divPrice);
		}else if(currencyCode.equals("INR")){
			Locale inHIlocale = new Locale("hi", "IN");
			NumberFormat hiIN = NumberFormat.getCurrencyInstance(inHIlocale);
			double formatPrice= Double.parseDouble(price);
			double divPrice = formatPrice/100;
			String hiIN2 = hiIN.format(divPrice);
			// Any "Rs." in the formatted text is swapped for the rupee sign followed by a space.
			hiIN2 = hiIN2.replace("Rs.", "₹ ");
			return hiIN2;
		}else if(currencyCode.equals("JPY")){
			Locale jpJAlocale = new Locale("ja", "JP");
			NumberFormat jaJP = NumberFormat.getCurrencyInstance(jpJAlocale);
			double formatPrice= Double.parseDouble(price);
			// Yen is formatted from the raw value without dividing, so "1999" shows as 1,999 yen
			// rather than 19.99.
			return jaJP.format(formatPrice);
		}else if(currencyCode.equals("MXN")){
			Locale esMXlocale = new Locale("es", "MX");
			NumberFormat esMX = NumberFormat.getCurrencyInstance(esMXlocale);
			// Every "R" is removed before parsing, so a value such as "R1999" still parses as
			// 1999.
			price = price.replace("R","");
			double formatPrice= Double.parseDouble(price);
			double divPrice = formatPrice/100;

			return esMX.format(divPrice);
		}else if(currencyCode.equals("GBP")){
			Locale enGBlocale = new Locale("en", "GB");
			NumberFormat enGB = NumberFormat.getCurrencyInstance(enGBlocale);
			double formatPrice= Double.parseDouble(price);
			double divPrice = formatPrice/100;

			return enGB.format(divPrice);
		}
else{
		Locale ptBRlocale = new Locale("pt", "BR");
		NumberFormat ptBR = NumberFormat.getCurrencyInstance(ptBRlocale);
		double formatPrice= Double.parseDouble(price);
		double divPrice = formatPrice/100;

		return ptBR.format(divPrice);}
      }

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder mViewHolder;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Previous-price fields show unless the "previousprice" preference is set false; when
		// unset they are shown.
		boolean priceBool = preferences.getBoolean("previousprice", true);



		// Only a fresh inflation does the findViewById lookups; after that the holder is reused
		// through the tag.
		if(view == null){
			mViewHolder = new ViewHolder();

			LayoutInflater inflater = context.getLayoutInflater();
			view = inflater.inflate(R.layout.mylist, null, true);
			mViewHolder.icon = (ImageView) view.findViewById(R.id.thumbnail);
			mViewHolder.prime = (ImageView) view.findViewById(R.id.prime);
			mViewHolder.checkmark = (ImageView) view.findViewById(R.id.checkmark);
			mViewHolder.title = (TextView) view.findViewById(R.id.title);
			mViewHolder.brand = (TextView) view.findViewById(R.id.brand);
			mViewHolder.currentPrice = (TextView) view.findViewById(R.id.currentprice);
			mViewHolder.previousPrice = (TextView) view.findViewById(R.id.previousprice);
			mViewHolder.previousPriceText = (TextView) view.findViewById(R.id.previouspricetext);
			mViewHolder.targetPrice = (TextView) view.findViewById(R.id.targetprice);
			mViewHolder.targetPriceText= (TextView) view.findViewById(R.id.targetpricetext);
			mViewHolder.endpoint = (TextView) view.findViewById(R.id.endpoint);
			mViewHolder.rightside = (LinearLayout) view.findViewById(R.id.rightside);



			view.setTag(mViewHolder);
		}else{
			mViewHolder = (ViewHolder) view.getTag();
			// A recycled view may have been hidden or restyled by an earlier row, and the code
			// below only hides prime, brand and endpoint, never re-showing them. They are re-shown
			// here and the thumbnail is reset to a plain drawable before the new image loads.
			mViewHolder.prime.setVisibility(View.VISIBLE);
			view.setBackgroundColor(Color.WHITE);
			mViewHolder.checkmark.setVisibility(View.GONE);
			mViewHolder.brand.setVisibility(View.VISIBLE);
			mViewHolder.icon.setImageResource(R.drawable.white);
			mViewHolder.endpoint.setVisibility(View.VISIBLE);



		}
		mViewHolder.title.setText(items[position].getTitle());

		if(priceBool != false){
			mViewHolder.previousPrice.setVisibility(View.VISIBLE);
			mViewHolder.previousPriceText.setVisibility(View.VISIBLE);

		}
		else{
			mViewHolder.previousPrice.setVisibility(View .GONE);
			mViewHolder.previousPriceText.setVisibility(View.GONE);

		}

		// "N/A" marks an unset target price, hiding both the value and its label.
		if(!items[position].getTargetPrice().equals("N/A")){
			mViewHolder.targetPrice.setVisibility(View.VISIBLE);
			mViewHolder.targetPriceText.setVisibility(View.VISIBLE);

		}
		else{
			mViewHolder.targetPrice.setVisibility(View .GONE);
			mViewHolder.targetPriceText.setVisibility(View.GONE);

		}



		if (items[position].getBrand().isEmpty()) {

			mViewHolder.brand.setVisibility(View.GONE);
		} else {

			// The "by" string's "XXX" placeholder takes the brand name.
			String brandName = getContext().getString(R.string.by).replace("XXX", items[position].getBrand());


			mViewHolder.brand.setText(brandName);
		}




		// A previous price of "N/A" is shown verbatim, since currencyFormatter cannot parse it.
		if(!items[position].getPreviousPrice().equals("N/A")){
			mViewHolder.previousPrice.setText(currencyFormatter(items[position].getCurrencyCode(),items[position].getPreviousPrice()));}
		else{
			if(items[position].getPreviousPrice().equals("N/A")){
				mViewHolder.previousPrice.setText("N/A");
			}
		}

		if(!items[position].getCurrentPrice().equals("N/A")){
			mViewHolder.currentPrice.setText(currencyFormatter(items[position].getCurrencyCode(),items[position].getCurrentPrice()));}
		else{
			if(items[position].getCurrentPrice().equals("N/A")){
				mViewHolder.currentPrice.setText("N/A");
			}
		}

		if(items[position].getTargetPrice().equals("N/A")){

				mViewHolder.targetPrice.setText("N/A");
		}else{
			mViewHolder.targetPrice.setText(currencyFormatter(items[position].getCurrencyCode(),items[position].getTargetPrice()));
		}

		// Only the exact string "1" counts as prime-eligible; any other value hides the badge.
		if(items[position].isPrimeEligible().equals("1")){
			mViewHolder.prime.setImageResource(R.drawable.prime3);
		}else{
			mViewHolder.prime.setVisibility(View.GONE);
		}


		// An empty URL loads a bundled drawable instead; noPlaceholder keeps Picasso from setting
		// a placeholder image while the load runs.
		if(items[position].getImageUrl().isEmpty()){
			Picasso.with(getContext()).load(R.drawable.amazon).noPlaceholder().into(mViewHolder.icon);
		}else {
			Picasso.with(getContext()).load(items[position].getImageUrl()).noPlaceholder().into(mViewHolder.icon);
		}


		// Maps the stored service host to a storefront label; a host not in this list hides the
		// label.
		if(items[position].getEndpoint().equals("webservices.amazon.co.uk")){
			mViewHolder.endpoint.setText("Amazon.co.uk");
		}else if(items[position].getEndpoint().equals("webservices.amazon.com.br")){
			mViewHolder.endpoint.setText("Amazon.com.br");
		}else if(items[position].getEndpoint().equals("webservices.amazon.ca")){
			mViewHolder.endpoint.setText("Amazon.ca");
		}else if(items[position].getEndpoint().equals("webservices.amazon.cn")){
			mViewHolder.endpoint.setText("Amazon.cn");
		}else if(items[position].getEndpoint().equals("webservices.amazon.de")){
			mViewHolder.endpoint.setText("Amazon.de");
		}else if(items[position].getEndpoint().equals("webservices.amazon.es")){
			mViewHolder.endpoint.setText("Amazon.es");
		}else if(items[position].getEndpoint().equals("webservices.amazon.fr")){
			mViewHolder.endpoint.setText("Amazon.fr");
		}else if(items[position].getEndpoint().equals("webservices.amazon.in")){
			mViewHolder.endpoint.setText("Amazon.in");
		}else if(items[position].getEndpoint().equals("webservices.amazon.it")){
			mViewHolder.endpoint.setText("Amazon.it");
		}else if(items[position].getEndpoint().equals("webservices.amazon.co.jp")){
			mViewHolder.endpoint.setText("Amazon.co.jp");
		}else if(items[position].getEndpoint().equals("webservices.amazon.com.mx")){
			mViewHolder.endpoint.setText("Amazon.com.mx");
		}else if(items[position].getEndpoint().equals("webservices.amazon.com")){
			mViewHolder.endpoint.setText("Amazon.com");
		}else{
			mViewHolder.endpoint.setVisibility(View.GONE);
		}


		return view;

	}

	/**
	 * Caches a row's child views so getView skips findViewById on recycled rows.
	 */
	static class ViewHolder {
		ImageView icon;
		ImageView prime;
		ImageView checkmark;
		TextView title;
		TextView brand;
		TextView currentPrice;
		TextView previousPrice;
		TextView previousPriceText;
		TextView targetPrice;
		TextView targetPriceText;
		TextView endpoint;
		LinearLayout rightside;

	}

	/**
	 * Styles only the first occurrence of partToColor. The part must occur in completeString,
	 * because indexOf would otherwise return -1 and setSpan rejects a negative start.
	 */
	void setTextWithSpan(TextView text, String completeString, String partToColor, StyleSpan style) {
		SpannableStringBuilder tv = new SpannableStringBuilder(completeString);

		int startIndex = completeString.indexOf(partToColor);
		int endIndex = startIndex + partToColor.length();

		tv.setSpan(style, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		text.setText(tv);

	}
}
