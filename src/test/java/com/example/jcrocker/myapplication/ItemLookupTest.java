package com.example.jcrocker.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * ItemLookup's calls against the item-lookup stand-in, each getting what the catalog holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemLookupTest {

    private static final String US = "webservices.amazon.com";
    private TestService svc;

    @Before
    public void setUp() throws Exception {
        svc = new TestService();
    }

    @After
    public void tearDown() {
        svc.stop();
    }

    private static String text(Document doc, String tag) {
        return doc.getElementsByTagName(tag).item(0).getTextContent();
    }

    private static String child(Document doc, int item, int position) {
        return doc.getElementsByTagName("Item").item(item).getChildNodes().item(position).getTextContent();
    }

    @Test
    public void fetchItemDataGivesTheItemWithItsVariationsOrTheParentsValues() {
        Document child = ItemLookup.fetchItemData("B0EXSHRT02", US);
        assertEquals("0", text(child, "isParent"));
        assertEquals(3, Integer.parseInt(text(child, "NumberOfItems")));
        assertEquals("B0EXSHRT02", child(child, 0, 0));
        assertEquals("1599", child(child, 0, 2));
        assertEquals("Blue / Medium", child(child, 0, 4));

        Document parent = ItemLookup.fetchItemData("B0EXSHRT00", US);
        assertEquals("1", text(parent, "isParent"));
        assertTrue(text(parent, "VariationValues").contains("Blue / Medium"));

        Document unknown = ItemLookup.fetchItemData("B0EXNONE00", US);
        assertEquals("AWS.ECommerceService.ItemNotAccessible", text(unknown, "ErrorCode"));
    }

    @Test
    public void fetchWishlistAsinDataGivesEveryItemInReadOrder() {
        Document doc = ItemLookup.fetchWishlistAsinData(",B0EXMUG001,0EXBOOK001", US);
        NodeList items = doc.getElementsByTagName("Item");
        assertEquals(2, items.getLength());
        assertEquals("Stoneware Coffee Mug, 12 oz", child(doc, 0, 1));
        assertEquals("USD", child(doc, 0, 3));
        assertEquals("0EXBOOK001", child(doc, 1, 0));
    }

    @Test
    public void fetchCurrentPriceXFollowsTheCatalog() throws Exception {
        svc.edit("<price>1299</price>", "<price>999</price>");
        Document doc = ItemLookup.fetchCurrentPriceX(",B0EXMUG001", US);
        assertEquals("1", text(doc, "NumberOfItems"));
        assertEquals("999", child(doc, 0, 2));
    }

    @Test
    public void fetchBuyLinkAndRedirects() {
        assertEquals("http://www.amazon.com/dp/B0EXMUG001", ItemLookup.fetchBuyLink("B0EXMUG001", US));
        assertTrue(ItemLookup.newBuyLinkRedirect().endsWith("Mode=5&Redirect="));
        assertTrue(ItemLookup.replaceBuyLinkRedirect().endsWith("Mode=6&Redirect="));
    }

    @Test
    public void fetchWishlistAsinsListsOnlyAsinsNotTracked() {
        MainActivity.context = RuntimeEnvironment.getApplication();
        String asins = ItemLookup.fetchWishlistAsins("EXWISH12US01", "amazon.com");
        assertEquals(12, asins.split(",").length - 1);
        assertTrue(asins.startsWith(","));

        new DBHelper(MainActivity.context).getWritableDatabase().execSQL(
                "INSERT INTO Resource (asin) VALUES (?)", new Object[]{"B0EXMUG001"});
        assertFalse(ItemLookup.fetchWishlistAsins("EXWISH12US01", "amazon.com").contains("B0EXMUG001"));
        assertEquals("", ItemLookup.fetchWishlistAsins("EXWISHEMPTY1", "amazon.com"));
    }

    @Test
    public void backupUrlAndInitControlFlagComeFromTheConfigHost() throws Exception {
        assertTrue(ItemLookup.getBackupUrl().matches("http://itemlookup2?\\.backup\\.example/ItemLookup\\?"));
        assertTrue(ItemLookup.getInitControlFlag());
        svc.edit("<initControlFlag>true</initControlFlag>", "<initControlFlag>false</initControlFlag>");
        assertFalse(ItemLookup.getInitControlFlag());
    }
}
