/*
 * Checks the date parser and the JsonUtil readers, which return defaults instead of throwing.
 */
package com.evrofen.lib.base;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The readers behind the app list: dates and lenient JSON. */
@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {

    @Test
    public void datesParseAsUtcInEitherForm() {
        assertEquals(1764547200000L, DateUtil.parseToMillis("2025-12-01"));
        // The slash form with a time parses in UTC too, one hour (3600000 ms) after the same
        // date's midnight.
        assertEquals(1764547200000L + 3600000L, DateUtil.parseToMillis("2025/12/01 01:00:00"));
        assertEquals(0L, DateUtil.parseToMillis(""));
        assertEquals(0L, DateUtil.parseToMillis(null));
        // Empty or null input gives 0, while unparseable text and the epoch itself give 1, so 0
        // only ever means no input.
        assertEquals(1L, DateUtil.parseToMillis("soon"));
        assertEquals(1L, DateUtil.parseToMillis("1970-01-01 00:00:00"));
    }

    @Test
    public void jsonReadsNeverThrow() throws Exception {
        JSONObject obj = new JSONObject("{\"s\":\"x\",\"n\":null,\"i\":\"abc\",\"k\":7,\"a\":[{\"v\":1},2]}");
        assertEquals("x", JsonUtil.optString(obj, "s"));
        // A JSON null reads as an empty string, and a non-numeric string reads as 0 for an int.
        assertEquals("", JsonUtil.optString(obj, "n"));
        assertEquals("d", JsonUtil.optString(null, "s", "d"));
        assertEquals(7, JsonUtil.optInt(obj, "k"));
        assertEquals(0, JsonUtil.optInt(obj, "i"));
        assertEquals(5, JsonUtil.optInt(obj, "missing", 5));
        assertNull(JsonUtil.optJSONObject(obj, "s"));
        JSONArray array = JsonUtil.optJSONArray(obj, "a");
        assertEquals(1, JsonUtil.optInt(JsonUtil.getJSONObjectAt(array, 0), "v"));
        // A non-object element and an index past the end both give null.
        assertNull(JsonUtil.getJSONObjectAt(array, 1));
        assertNull(JsonUtil.getJSONObjectAt(array, 2));
        assertNull(JsonUtil.optJSONArray(obj, "k"));
    }
}
