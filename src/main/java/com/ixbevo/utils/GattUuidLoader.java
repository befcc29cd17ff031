/*
 * Walks an XML pull parser over every event and records each item element's uuid and name in a
 * static map. Every instance therefore adds to the same shared table, and a repeated uuid keeps
 * the last name. A parse or read error is logged and stops the walk, leaving what was read so far.
 */
package com.ixbevo.utils;

import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Loads the names of the GATT services and characteristics from res/xml/gatt_uuid.xml, one
 * item element with uuid and name attributes each.
 */
public class GattUuidLoader {
    /**
     * The client characteristic configuration descriptor, written to turn notifications on or off.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final Map<String, String> names = new HashMap<String, String>();

    public GattUuidLoader(XmlResourceParser parser) {
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    // An item without a uuid or name attribute stores null, since
                    // getAttributeValue gives null and HashMap accepts it.
                    names.put(parser.getAttributeValue(null, "uuid"), parser.getAttributeValue(null, "name"));
                }
            }
        } catch (XmlPullParserException e) {
            Log.e("GattUuidLoader", e.toString());
        } catch (IOException e) {
            Log.e("GattUuidLoader", e.toString());
        } finally {
            // The parser is closed in every case, so it cannot be reused after construction.
            parser.close();
        }
    }
}
