package com.selsatia;

import android.app.Activity;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTest {
    @Test
    public void adminLogsInToUnitList() throws Exception {
        Activity list = loginAs("admin", "admin123", "nw01");
        assertTrue(list instanceof ContentListActivity);
        waitFor(() -> texts(list).contains("North Gate"));
        System.out.println("List: " + texts(list));
    }
}
