package com.example.jcrocker.myapplication;

/**
 * One row of an item's price history table.
 */
public class HistoryEntry {

    String date;
    String time;
    String price;
    String priceDifference;

    public HistoryEntry(String date, String time, String price, String priceDifference) {
        this.date = date;
        this.time = time;
        this.price = price;
        this.priceDifference = priceDifference;
    }

    public String getDate() { return date; }

    public String getTime() { return time; }

    public String getPrice() { return price; }

    public String getPriceDifference() { return priceDifference; }
}
