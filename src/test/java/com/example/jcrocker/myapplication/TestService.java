package com.example.jcrocker.myapplication;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import itemlookup.ItemLookupService;

/**
 * Starts the item-lookup stand-in of stubs/service in-process on a free port, on a copy of its
 * catalog that a test may edit, and points the app's plain-http requests at it as their proxy.
 */
final class TestService {

    final HttpServer server;
    final Path catalog;

    TestService() throws IOException {
        Path dir = Files.createTempDirectory("itemlookup");
        catalog = dir.resolve("catalog.xml");
        Files.copy(Path.of("stubs/service/catalog.xml"), catalog, StandardCopyOption.REPLACE_EXISTING);
        Files.copy(Path.of("stubs/service/placeholder.png"), dir.resolve("placeholder.png"));
        server = ItemLookupService.start(0, catalog);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    /** Replaces the first occurrence of a text in the catalog, e.g. an item's price. */
    void edit(String from, String to) throws IOException {
        String text = Files.readString(catalog);
        Files.writeString(catalog, text.replaceFirst(java.util.regex.Pattern.quote(from), to));
    }

    void stop() {
        server.stop(0);
    }
}
