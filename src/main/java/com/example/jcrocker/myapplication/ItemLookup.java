/*
 * Fetches product and wishlist data over HTTP from a lookup service and parses each XML response
 * into a DOM tree. Every fetch method builds a query with a Mode number and tries up to six times.
 * The first attempt uses the primary URL, the second and third use the two fixed backups, and the
 * fourth to sixth use a URL that getBackupUrl draws at random from a server list. All parsing goes
 * through createDocumentBuilder. The URL fields are public, static and non-final, so assigning one
 * changes the target of every later call.
 */
package com.example.jcrocker.myapplication;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ItemLookup {

    /**
     * Each service URL ends in "?" so that the query string can be appended directly.
     */
    public static String primaryWebServiceUrl = "http://itemlookup.service.example/ItemLookup?";
    public static String backupWebServiceUrl1 = "http://itemlookup.backup.example/ItemLookup?";
    public static String backupWebServiceUrl2 = "http://itemlookup2.backup.example/ItemLookup?";
    /**
     * Although the path ends in .txt, getBackupUrl parses this response as XML and reads its url
     * elements.
     */
    public static String backupListUrl = "http://config.example/serverlist.txt";
    public static String initControlUrl = "http://config.example/initcontrol.txt";

    /**
     * Returns the text of the first BuyLink element in the Mode=4 response, or "" if all six
     * attempts fail. A response without BuyLink makes item(0) null, and the NullPointerException
     * from getTextContent counts as a failed attempt that moves on to the next URL.
     */
    public static String fetchBuyLink(String ItemID, String endpoint) {
        String webServiceUrl = primaryWebServiceUrl; // default
        String buylink = "";
        InputStream is = null;
        HttpURLConnection con = null;
        boolean wasSuccessful = false;
        int count = 0;
        int maxTries = 6;

        // count rises only in the catch, so it equals the number of failed attempts. With maxTries
        // 6, the attempts run primary, backup 1, backup 2, then three picks from the list.
        while(!wasSuccessful && count < maxTries) {
            if (count == 0) {
                webServiceUrl = primaryWebServiceUrl;
            } else if (count == 1) {
                webServiceUrl = backupWebServiceUrl1;
            } else if (count == 2) {
                webServiceUrl = backupWebServiceUrl2;
            } else { // count > 2
                // Get the backup URL from the server list
                webServiceUrl = getBackupUrl();
            }
            try {
                // Waits one second before every attempt, including the first, so even a success
                // takes at least a second. An InterruptedException here also counts as a failure.
                Thread.sleep(1000);

                // Example: with endpoint "com" and ID "B1", the first request is the primary URL
                // followed by Mode=4&Endpoint=com&ASIN=B1.
                String completeUrl = webServiceUrl + "Mode=4&Endpoint=" + endpoint + "&ASIN=" + ItemID;
                URL url = new URL(completeUrl);

                con = (HttpURLConnection) url.openConnection();
                // Caching is turned off so that each attempt reaches the server instead of reusing
                // a stored response.
                con.setUseCaches(false);
                is = con.getInputStream();

                DocumentBuilder db = createDocumentBuilder();
                Document doc = db.parse(is);

                // parse the string tags with data
                Node nodeBuyLink = doc.getElementsByTagName("BuyLink").item(0);
                buylink = nodeBuyLink.getTextContent();

                // if no exception thrown, mark as success
                wasSuccessful = true;
            } catch (Exception e) {
                wasSuccessful = false;
                count++;
                e.printStackTrace();
            } finally {
                // Runs after every attempt, failed or not, so each try opens its own stream and
                // connection.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (con != null) {
                    try {
                        con.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return buylink;
    }

    /**
     * Uses the same retry scheme with Mode=3 but with no one-second pause. It returns the whole
     * parsed document, or null if all six attempts fail, so callers must check for null.
     */
    public static Document fetchCurrentPriceX(String ItemID, String endpoint) {
        Document doc = null;
        InputStream is = null;
        HttpURLConnection con = null;
        String webServiceUrl = primaryWebServiceUrl; // default
        boolean wasSuccessful = false;
        int count = 0;
        int maxTries = 6;

        while(!wasSuccessful && count < maxTries) {
            if (count == 0) {
                webServiceUrl = primaryWebServiceUrl;
            } else if (count == 1) {
                webServiceUrl = backupWebServiceUrl1;
            } else if (count == 2) {
                webServiceUrl = backupWebServiceUrl2;
            } else { // count > 2
                // Get the backup URL from the server list
                webServiceUrl = getBackupUrl();
            }
            try {
                String completeUrl = webServiceUrl + "Mode=3&Endpoint=" + endpoint + "&ASIN=" + ItemID;
                URL url = new URL(completeUrl);

                con = (HttpURLConnection) url.openConnection();
                con.setUseCaches(false);
                is = con.getInputStream();

                DocumentBuilder db = createDocumentBuilder();
                doc = db.parse(is);
                // if no exception thrown, mark as success
                wasSuccessful = true;
            } catch (Exception e) {
                wasSuccessful = false;
                count++;
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (con != null) {
                    try {
                        con.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return doc;
    }

    /**
     * Sends a Mode=1 request for one item and returns the parsed document, or null after six
     * failed attempts.
     */
    public static Document fetchItemData(String ItemID, String endpoint) {
        Document doc = null;
        InputStream is = null;
        HttpURLConnection con = null;
        String webServiceUrl = primaryWebServiceUrl; // default
        boolean wasSuccessful = false;
        int count = 0;
        int maxTries = 6;

        while(!wasSuccessful && count < maxTries) {
            if (count == 0) {
                webServiceUrl = primaryWebServiceUrl;
            } else if (count == 1) {
                webServiceUrl = backupWebServiceUrl1;
            } else if (count == 2) {
                webServiceUrl = backupWebServiceUrl2;
            } else { // count > 2
                // Get the backup URL from the server list
                webServiceUrl = getBackupUrl();
            }
            try {
                Thread.sleep(1000);

                String completeUrl = webServiceUrl + "Mode=1&Endpoint=" + endpoint + "&ASIN=" + ItemID;
                URL url = new URL(completeUrl);

                con = (HttpURLConnection) url.openConnection();
                con.setUseCaches(false);
                is = con.getInputStream();

                DocumentBuilder db = createDocumentBuilder();
                doc = db.parse(is);
                // if no exception thrown, mark as success
                wasSuccessful = true;
            } catch (Exception e) {
                wasSuccessful = false;
                count++;
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (con != null) {
                    try {
                        con.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return doc;
    }

    /**
     * Sends a Mode=2 request and passes asins straight into the ASIN parameter, for example the
     * comma-prefixed list from fetchWishlistAsins. Returns null after six failures.
     */
    public static Document fetchWishlistAsinData(String asins, String endpoint) {
        Document doc = null;
        InputStream is = null;
        HttpURLConnection con = null;
        String webServiceUrl = primaryWebServiceUrl; // default
        boolean wasSuccessful = false;
        int count = 0;
        int maxTries = 6;

        while(!wasSuccessful && count < maxTries) {
            if (count == 0) {
                webServiceUrl = primaryWebServiceUrl;
            } else if (count == 1) {
                webServiceUrl = backupWebServiceUrl1;
            } else if (count == 2) {
                webServiceUrl = backupWebServiceUrl2;
            } else { // count > 2
                // Get the backup URL from the server list
                webServiceUrl = getBackupUrl();
            }
            try {
                Thread.sleep(1000);

                String completeUrl = webServiceUrl + "Mode=2&Endpoint=" + endpoint + "&ASIN=" + asins;
                URL url = new URL(completeUrl);

                con = (HttpURLConnection) url.openConnection();
                con.setUseCaches(false);
                is = con.getInputStream();

                DocumentBuilder db = createDocumentBuilder();
                doc = db.parse(is);
                // if no exception thrown, mark as success
                wasSuccessful = true;
            } catch (Exception e) {
                wasSuccessful = false;
                count++;
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (con != null) {
                    try {
                        con.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return doc;
    }

    /**
     * Returns only a URL prefix ending in "Redirect="; the caller appends the target. It always
     * uses the primary URL, never the backups.
     */
    public static String newBuyLinkRedirect() { return primaryWebServiceUrl + "Mode=5&Redirect="; }

    public static String replaceBuyLinkRedirect() { return primaryWebServiceUrl + "Mode=6&Redirect="; }

    /**
     * Fetches the wishlist for id with Mode=7, sorted by priority, as XML, and returns every ASIN
     * not already stored, each preceded by a comma. Example: response ASINs A, B and C, with B
     * already in the database, give ",A,C". No new ASINs, or six failures, give "".
     */
    public static String fetchWishlistAsins(String id, String endpoint) {
        String webServiceUrl = primaryWebServiceUrl; // default
        // DBHelper is built from MainActivity.context, so that context must be set before this
        // method runs.
        DBHelper dbHelper = new DBHelper(MainActivity.context);
        String asins = "";
        InputStream is = null;
        HttpURLConnection con = null;
        boolean wasSuccessful = false;
        int count = 0;
        int maxTries = 6;
        while(!wasSuccessful && count < maxTries) {
            // Switch the URL on each failed attempt:
            // 0 is primary, 1 and 2 are backups,
            // after 2 the URL is from the server list
            if (count == 0) {
                webServiceUrl = primaryWebServiceUrl;
            } else if (count == 1) {
                webServiceUrl = backupWebServiceUrl1;
            } else if (count == 2) {
                webServiceUrl = backupWebServiceUrl2;
            } else { // count > 2
                // Get the backup URL from the server list
                webServiceUrl = getBackupUrl();
            }
            try {
                Thread.sleep(1000);
                String mode = "7";
                String sort = "priority";
                String format = "XML";

                // In this mode the endpoint is sent in a tld parameter, not in Endpoint as in the
                // other modes.
                String completeUrl = webServiceUrl + "Mode=" + mode + "&id=" + id + "&tld=" +
                        endpoint + "&sort=" + sort + "&format=" + format;
                URL url = new URL(completeUrl);

                con = (HttpURLConnection) url.openConnection();
                con.setUseCaches(false);
                is = con.getInputStream();

                DocumentBuilder db = createDocumentBuilder();
                Document doc = db.parse(is);
                NodeList nodeWishList = doc.getElementsByTagName("ASIN");
                // Add each ASIN not yet in the database, comma-prefixed
                for(int i = 0; i < nodeWishList.getLength(); i++) {
                    // Each node is checked only against the database, so an ASIN that appears
                    // twice in one response and is not stored is appended twice.
                    if(!dbHelper.isAsinInDB(nodeWishList.item(i).getTextContent())) {
                        asins += "," + nodeWishList.item(i).getTextContent();
                    }
                }

                // if no exception thrown, mark as success
                wasSuccessful = true;
            } catch (Exception e) {
                wasSuccessful = false;
                count++;
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (con != null) {
                    try {
                        con.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return asins;
    }

    /**
     * Picks one url element at random from the server list. It falls back to the primary URL when
     * the list cannot be fetched or parsed, or when it has no url elements, because nextInt(0)
     * then throws and the exception is caught.
     */
    public static String getBackupUrl() {
        String backupUrl = primaryWebServiceUrl;
        try {
            URL url = new URL(backupListUrl);
            URLConnection con = url.openConnection();
            con.setUseCaches(false);
            DocumentBuilder db = createDocumentBuilder();
            Document doc = db.parse(con.getInputStream());
            NodeList urlNodeList = doc.getElementsByTagName("url");
            int urlNodeListLength = urlNodeList.getLength();
            // have range from one to listlength
            Random rand = new Random();
            // nextInt(n) yields 0 to n-1, so randomNum runs from 1 to n and randomNum - 1 indexes
            // 0 to n-1. With 3 urls, a draw of 2 gives randomNum 3 and item(2).
            int randomNum = rand.nextInt((urlNodeListLength - 1) + 1) + 1;
            backupUrl = urlNodeList.item(randomNum - 1).getTextContent();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return backupUrl;
    }

    /**
     * Returns true only when the first initControlFlag element's text is exactly "true". Any other
     * text, a missing element (NullPointerException), or a network or parse error gives false.
     */
    public static boolean getInitControlFlag() {
        boolean initControlFlag = false;
        try {
            URL url = new URL(initControlUrl);
            URLConnection con = url.openConnection();
            con.setUseCaches(false);
            // Both timeouts are 60,000 ms. The fetch methods above set no timeouts, so they wait
            // as long as the platform default allows.
            con.setReadTimeout(1000 * 60);
            con.setConnectTimeout(1000 * 60);
            DocumentBuilder db = createDocumentBuilder();
            Document doc = db.parse(con.getInputStream());
            NodeList nodeInitControl = doc.getElementsByTagName("initControlFlag");
            if(nodeInitControl.item(0).getTextContent().equals("true")) {
                initControlFlag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return initControlFlag;
    }

    /**
     * Turns off external general entities, external parameter entities and external DTD loading
     * before the builder is made. A parser that does not know a feature throws
     * ParserConfigurationException; that exception is ignored, so a builder is still returned.
     */
    private static DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        for (String feature : features) {
            try {
                dbf.setFeature(feature, false);
            } catch (ParserConfigurationException e) {
                // feature not known to this parser implementation
            }
        }
        return dbf.newDocumentBuilder();
    }
}
