package com.syvivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataStoreTest extends AppTest {
    @Test public void aFreshStoreSeedsTheTemplates() {
        DataStore db = DataStore.get(app());
        assertEquals(12, db.profiles().size());
        assertTrue(DataStore.isShopDatabase(DataStore.file(app())));
    }
}
