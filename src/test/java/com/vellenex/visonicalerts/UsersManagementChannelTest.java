/*
 * Covers the "users_management" channel. setUserName keeps a name per panel and user id, and
 * getUsersForPanel returns a panel's named users as a JSON string. Missing or empty arguments come
 * back as WRONG_ARGUMENT errors that name the first bad parameter.
 */
package com.vellenex.visonicalerts;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsersManagementChannelTest {

    /**
     * JSON is written with single quotes, which are replaced by double quotes before parsing, so a
     * name in these tests cannot contain an apostrophe.
     */
    static Object call(AppHarness harness, String method, String json) throws Exception {
        return harness.call("users_management", method, new JSONObject(json.replace('\'', '"')));
    }

    @Test public void setUserNameThenThePanelsNamedUsersAreListedById() throws Exception {
        AppHarness harness = new AppHarness();
        // setUserName replies with a null result, which prints as "[null]".
        assertEquals("[null]", call(harness, "setUserName", "{'panelId':'P','userId':3,'name':'Ann'}").toString());
        call(harness, "setUserName", "{'panelId':'P','userId':1,'name':'Bob'}");
        // User 2 with an empty name must not appear in the listing below.
        call(harness, "setUserName", "{'panelId':'P','userId':2,'name':''}");
        call(harness, "setUserName", "{'panelId':'Q','userId':4,'name':'Eve'}");
        // The same user again is renamed, not added.
        call(harness, "setUserName", "{'panelId':'P','userId':3,'name':'Anna'}");

        // Listed by ascending id, 1 then 3, although 3 was set first. Eve belongs to panel Q and
        // is left out.
        assertEquals("[{\"name\":\"Bob\",\"id\":1},{\"name\":\"Anna\",\"id\":3}]",
                ((JSONArray) call(harness, "getUsersForPanel", "{'panelId':'P'}")).getString(0));
        // A panel with no users gives an empty array string, not an error.
        assertEquals("[]", ((JSONArray) call(harness, "getUsersForPanel", "{'panelId':'R'}")).getString(0));
    }

    @Test public void eachMissingArgumentIsRefusedInTheHandlersOrder() throws Exception {
        AppHarness harness = new AppHarness();
        // An empty panelId counts as missing. Parameters are checked in the order panelId, userId,
        // then name.
        String[][] cases = {
                {"getUsersForPanel", "{}", "panelId"},
                {"getUsersForPanel", "{'panelId':''}", "panelId"},
                {"setUserName", "{}", "panelId"},
                {"setUserName", "{'panelId':'','userId':1,'name':'Ann'}", "panelId"},
                {"setUserName", "{'panelId':'P'}", "userId"},
                {"setUserName", "{'panelId':'P','userId':1}", "name"},
        };
        for (String[] c : cases) {
            JSONArray error = (JSONArray) call(harness, c[0], c[1]);
            // The case's JSON is the assertion message, so a failure names the case.
            assertEquals(c[1], "WRONG_ARGUMENT", error.getString(0));
            assertEquals(c[1], c[2] + " parameter can't be null", error.getString(1));
        }
        // None of the refused setUserName calls stored a user for panel P.
        assertEquals("[]", ((JSONArray) call(harness, "getUsersForPanel", "{'panelId':'P'}")).getString(0));
    }
}
