/*
 * Holds one tracked product's details as strings: identifiers, prices, links, images and an update
 * stamp, all read through getters. Three constructors fill different subsets of fields. Any field
 * a constructor skips keeps its initializer, which is "N/A" for the previous, target and best
 * prices, the price difference and the update time, and null for the rest. After construction,
 * only the previous price, target price and price difference can change.
 */
package com.example.jcrocker.myapplication;

public class Item {

    String asin;
    String title;
    String currentPrice;
    /**
     * Field initializers run before every constructor body, so "N/A" survives only where the
     * chosen constructor does not assign the field.
     */
    String previousPrice = "N/A";
    String currencyCode;
    String targetPrice = "N/A";
    String bestPrice = "N/A";
    String variation;
    String image;
    String priceDifference = "N/A";
    String updateTime = "N/A";
    String endpoint;
    String primeEligibility;
    String buylink;
    String brand;
    String mediumImage;
    String savings;

    /**
     * The short form leaves currencyCode, variation, brand, mediumImage, primeEligibility and the
     * target, best, difference and update-time fields at their defaults, so getCurrencyCode
     * returns null afterwards.
     */
    public Item(String asin, String title, String currentPrice, String previousPrice, String savings,
                String buylink, String image, String endpoint) {
        this.asin = asin;
        this.title = title;
        this.currentPrice = currentPrice;
        this.previousPrice = previousPrice;
        this.savings = savings;
        this.endpoint = endpoint;
        this.buylink = buylink;
        this.image = image;
    }

    /**
     * The full form sets every field except savings, which stays null. currencyCode is the fourth
     * argument and previousPrice the fifth, the reverse of the short form, so callers must keep
     * this order.
     */
    public Item(String asin, String title, String currentPrice, String currencyCode, String previousPrice,
                String targetPrice, String bestPrice, String variation, String image, String priceDifference,
                String updateTime, String endpoint, String primeEligibility, String buylink, String brand, String mediumImage) {
        this.asin = asin;
        this.title = title;
        this.currentPrice = currentPrice;
        this.previousPrice = previousPrice;
        this.currencyCode = currencyCode;
        this.targetPrice = targetPrice;
        this.bestPrice = bestPrice;
        this.variation = variation;
        this.priceDifference = priceDifference;
        this.updateTime = updateTime;
        this.endpoint = endpoint;
        this.primeEligibility = primeEligibility;
        this.buylink = buylink;
        this.brand = brand;
        this.mediumImage = mediumImage;
        this.image = image;
    }

    // Target, best and previous prices keep their "N/A" defaults
    public Item(String asin, String title, String currentPrice, String currencyCode, String variation,
                String image, String endpoint, String primeEligibility, String buylink, String brand,
                String mediumImage) {
        this.asin = asin;
        this.title = title;
        this.currentPrice = currentPrice;
        this.currencyCode = currencyCode;
        this.variation = variation;
        this.endpoint = endpoint;
        this.primeEligibility = primeEligibility;
        this.buylink = buylink;
        this.brand = brand;
        this.mediumImage = mediumImage;
        this.image = image;
    }

    public String getAsin() { return asin; }

    public String getTitle() { return title; }

    public String getCurrentPrice() { return currentPrice; }

    public String getPreviousPrice() { return previousPrice; }

    public String getTargetPrice() { return targetPrice; }

    public String getBestPrice() { return bestPrice; }

    public String getCurrencyCode() { return currencyCode; }

    public String getVariation() { return variation; }

    public String getImageUrl() { return image; }

    public String getBrand() { return brand; }

    public String getMediumImage() { return mediumImage; }

    public String getEndpoint() {
        return endpoint;
    }

    public String getBuyLink() {
        return buylink;
    }

    public String getPriceDifference() {
        return priceDifference;
    }

    /**
     * Unlike the other accessors, this one has no get prefix. It returns "N/A" unless the full
     * constructor supplied a value.
     */
    public String updateTime() {
        return updateTime;
    }

    /**
     * Returns the raw string a constructor was given, not a boolean. It is null after the short
     * constructors.
     */
    public String isPrimeEligible() {
        return primeEligibility;
    }

    public String getSavings() { return savings; }

    /**
     * This is one of only three setters; every other field is fixed once a constructor returns.
     */
    public void setPreviousPrice(String previousPrice) { this.previousPrice = previousPrice; }

    public void setTargetPrice(String targetPrice) { this.targetPrice = targetPrice; }

    public void setPriceDifference(String priceDifference) { this.priceDifference = priceDifference; }
}
