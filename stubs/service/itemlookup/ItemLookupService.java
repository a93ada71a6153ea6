// ItemLookupService: a stand-in for the app's item-lookup web service (itemlookup.service.example,
// its backups and config.example), which can't be had here. Every answer is built from
// catalog.xml, re-read on each request, so editing a price there shows up on the next lookup.
// The app reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT): requests
// arrive with absolute URIs and are dispatched on the path, whatever the host.
//
// Run from the checkout root: java stubs/service/itemlookup/ItemLookupService.java PORT [CATALOG]
package itemlookup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ItemLookupService {
    static final String NOT_ACCESSIBLE = "AWS.ECommerceService.ItemNotAccessible";
    /** The 11 children of every answered Item, in the order the app reads them by position. */
    static final String[] ITEM_TAGS = {"ASIN", "Title", "Price", "CurrencyCode", "Variation",
            "SmallImage", "Prime", "BuyLink", "ErrorCode", "Brand", "MediumImage"};
    /** Where each of those comes from in an <item> of catalog.xml (ASIN is its asin attribute). */
    static final String[] CATALOG_TAGS = {null, "title", "price", "currency", "variation",
            "image", "prime", "buyLink", "errorCode", "brand", "mediumImage"};
    static final int PRICE = 2, CURRENCY = 3, VARIATION = 4, PRIME = 6, BUY_LINK = 7, ERROR_CODE = 8;

    record Item(String asin, String parent, String[] fields) {}

    record Store(String endpoint, String tld, List<Item> items, Map<String, List<String>> wishlists) {
        Item find(String asin) {
            for (Item i : items) if (i.asin().equals(asin)) return i;
            return null;
        }
        List<Item> children(String parent) {
            List<Item> out = new ArrayList<>();
            for (Item i : items) if (!parent.isEmpty() && i.parent().equals(parent)) out.add(i);
            return out;
        }
    }

    record Catalog(List<Store> stores, List<String> serverList, String initControlFlag) {
        Store store(String endpointOrTld) {
            for (Store s : stores)
                if (s.endpoint().equals(endpointOrTld) || s.tld().equals(endpointOrTld)) return s;
            return new Store(endpointOrTld, endpointOrTld, List.of(), Map.of());
        }
    }

    record Answer(int status, String contentType, byte[] body, String location) {
        static Answer xml(int status, String xml) {
            return new Answer(status, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8), null);
        }
    }

    static volatile boolean logRequests = false;

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/service/itemlookup/ItemLookupService.java PORT [CATALOG]");
            System.exit(2);
        }
        Path catalog = Path.of(args.length > 1 ? args[1] : "stubs/service/catalog.xml");
        if (!Files.isRegularFile(catalog)) {
            System.err.println("catalog not found: " + catalog.toAbsolutePath());
            System.exit(2);
        }
        logRequests = true;
        HttpServer server = start(Integer.parseInt(args[0]), catalog);
        System.out.println("ItemLookupService listening on 127.0.0.1:" + server.getAddress().getPort()
                + " (use it as the http proxy), serving " + catalog.toAbsolutePath());
    }

    public static HttpServer start(int port, Path catalog) throws IOException {
        Path catalogFile = catalog.toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, catalogFile);
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "item-lookup");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    static void handle(HttpExchange exchange, Path catalogFile) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        String path = uri.getPath() == null ? "" : uri.getPath();
        Answer answer;
        try {
            if (path.endsWith("/ItemLookup")) {
                answer = itemLookup(uri.getRawQuery(), load(catalogFile));
            } else if (path.equals("/serverlist.txt")) {
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><serverlist>");
                for (String url : load(catalogFile).serverList()) element(xml, "url", url);
                answer = Answer.xml(200, xml.append("</serverlist>").toString());
            } else if (path.equals("/initcontrol.txt")) {
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                answer = Answer.xml(200, element(xml, "initControlFlag", load(catalogFile).initControlFlag()).toString());
            } else {
                Path png = catalogFile.getParent().resolve("placeholder.png");
                answer = new Answer(200, "image/png", Files.readAllBytes(png), null);
            }
        } catch (Exception e) {
            answer = error(500, "ServerError", e.toString());
        }
        if (answer.location() != null) exchange.getResponseHeaders().set("Location", answer.location());
        exchange.getResponseHeaders().set("Content-Type", answer.contentType());
        boolean noBody = exchange.getRequestMethod().equals("HEAD") || answer.body().length == 0;
        exchange.sendResponseHeaders(answer.status(), noBody ? -1 : answer.body().length);
        if (!noBody) exchange.getResponseBody().write(answer.body());
        if (logRequests)
            System.out.println(exchange.getRequestMethod() + " " + host + " " + uri.getRawPath()
                    + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + " -> " + answer.status());
    }

    /** Answers .../ItemLookup?Mode=N&... from the catalog. */
    static Answer itemLookup(String rawQuery, Catalog catalog) {
        Map<String, String> q = query(rawQuery);
        String mode = q.getOrDefault("Mode", "");
        Store store = catalog.store(q.getOrDefault(mode.equals("7") ? "tld" : "Endpoint", ""));
        String asin = q.getOrDefault("ASIN", "");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ItemLookupResponse>");
        switch (mode) {
            case "1": { // one ASIN: a parent's variation values, or the item and its sibling variations
                Item item = store.find(asin);
                List<Item> children = store.children(asin);
                List<Item> items = new ArrayList<>();
                String error = "", variations = "";
                if (!children.isEmpty()) {
                    List<String> values = new ArrayList<>();
                    for (Item c : children) if (!c.fields()[VARIATION].isEmpty()) values.add(c.fields()[VARIATION]);
                    variations = String.join(", ", values);
                } else if (item == null || item.fields()[ERROR_CODE].equals(NOT_ACCESSIBLE)) {
                    error = NOT_ACCESSIBLE;
                } else {
                    items.add(item);
                    for (Item sibling : store.children(item.parent())) if (sibling != item) items.add(sibling);
                }
                element(xml, "ErrorCode", error);
                element(xml, "isParent", children.isEmpty() ? "0" : "1");
                element(xml, "VariationValues", variations);
                return Answer.xml(200, items(xml, items).toString());
            }
            case "2":   // wishlist item data: every ASIN, unknown ones as not accessible
            case "3": { // current prices: known ASINs only
                List<Item> items = new ArrayList<>();
                for (String a : asin.split(",")) {
                    a = a.trim();
                    if (a.isEmpty()) continue;
                    Item item = store.find(a);
                    if (item != null) items.add(item);
                    else if (mode.equals("2")) items.add(unknown(a));
                }
                element(xml, "ErrorCode", "");
                return Answer.xml(200, items(xml, items).toString());
            }
            case "4": {
                Item item = store.find(asin);
                element(xml, "BuyLink", item == null ? "" : item.fields()[BUY_LINK]);
                return Answer.xml(200, xml.append("</ItemLookupResponse>").toString());
            }
            case "5":
            case "6": { // the target is everything after the first "Redirect=", ? and & included
                int at = rawQuery.indexOf("Redirect=");
                if (at < 0) return error(400, "MissingParameter", "Redirect is required for Mode=" + mode);
                return new Answer(302, "text/plain; charset=UTF-8", new byte[0], rawQuery.substring(at + 9));
            }
            case "7": {
                List<String> asins = store.wishlists().get(q.getOrDefault("id", ""));
                if (asins == null) {
                    element(xml, "ErrorCode", "AWS.InvalidParameterValue");
                    element(xml, "Message", "No wishlist " + q.get("id") + " at " + q.get("tld"));
                } else {
                    element(xml, "ErrorCode", "");
                    for (String a : asins) element(xml, "ASIN", a);
                }
                return Answer.xml(200, xml.append("</ItemLookupResponse>").toString());
            }
            default:
                return error(400, "InvalidMode", "Unknown or missing Mode: '" + mode + "'");
        }
    }

    /** Appends NumberOfItems, then the Items (11 children each, no text between), and closes the root. */
    static StringBuilder items(StringBuilder xml, List<Item> items) {
        element(xml, "NumberOfItems", String.valueOf(items.size()));
        xml.append("<Items>");
        for (Item item : items) {
            xml.append("<Item>");
            for (int f = 0; f < ITEM_TAGS.length; f++) element(xml, ITEM_TAGS[f], item.fields()[f]);
            xml.append("</Item>");
        }
        return xml.append("</Items></ItemLookupResponse>");
    }

    static Item unknown(String asin) {
        String[] fields = new String[ITEM_TAGS.length];
        java.util.Arrays.fill(fields, "");
        fields[0] = asin;
        fields[PRICE] = "N/A";
        fields[ERROR_CODE] = NOT_ACCESSIBLE;
        return new Item(asin, "", fields);
    }

    static Answer error(int status, String code, String message) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ItemLookupResponse>");
        element(xml, "ErrorCode", code);
        element(xml, "Message", message);
        return Answer.xml(status, xml.append("</ItemLookupResponse>").toString());
    }

    static StringBuilder element(StringBuilder xml, String tag, String text) {
        xml.append('<').append(tag).append('>');
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': xml.append("&amp;"); break;
                case '<': xml.append("&lt;"); break;
                case '>': xml.append("&gt;"); break;
                case '"': xml.append("&quot;"); break;
                case '\'': xml.append("&apos;"); break;
                default: xml.append(c);
            }
        }
        return xml.append("</").append(tag).append('>');
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery == null) return q;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            q.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return q;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException badEscape) {
            return s;
        }
    }

    /** Reads catalog.xml (see the comment at its top for the layout). */
    static Catalog load(Path file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(file.toFile()).getDocumentElement();
        List<String> serverList = new ArrayList<>();
        for (Element list : children(root, "serverList"))
            for (Element url : children(list, "url")) serverList.add(url.getTextContent().trim());
        List<Store> stores = new ArrayList<>();
        for (Element s : children(root, "store")) {
            List<Item> items = new ArrayList<>();
            for (Element e : children(s, "item")) {
                String[] fields = new String[ITEM_TAGS.length];
                fields[0] = e.getAttribute("asin").trim();
                for (int f = 1; f < fields.length; f++) fields[f] = text(e, CATALOG_TAGS[f], "");
                if (fields[PRICE].isEmpty()) fields[PRICE] = "N/A";
                if (fields[CURRENCY].isEmpty()) fields[CURRENCY] = s.getAttribute("currency");
                if (fields[PRIME].isEmpty()) fields[PRIME] = "0";
                items.add(new Item(fields[0], e.getAttribute("parent").trim(), fields));
            }
            Map<String, List<String>> wishlists = new LinkedHashMap<>();
            for (Element w : children(s, "wishlist")) {
                List<String> asins = new ArrayList<>();
                for (Element a : children(w, "asin")) asins.add(a.getTextContent().trim());
                wishlists.put(w.getAttribute("id"), asins);
            }
            stores.add(new Store(s.getAttribute("endpoint"), s.getAttribute("tld"), items, wishlists));
        }
        return new Catalog(stores, serverList, text(root, "initControlFlag", "false"));
    }

    static List<Element> children(Element parent, String tag) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) out.add((Element) n);
        return out;
    }

    static String text(Element parent, String tag, String fallback) {
        List<Element> found = children(parent, tag);
        return found.isEmpty() ? fallback : found.get(0).getTextContent().trim();
    }
}
