package com.caldevan.android_keeptrack.components;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.caldevan.android_keeptrack.Car;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads the cars of the getposition answer (SkyFMSApiClient.callGetAllPositions).
 *
 * <p>The answer holds one empty {@code <car>} element per car, anywhere in the document (the root
 * element's name is not checked; the server writes {@code <cars>}). Attributes are read by name,
 * so their order does not matter; other attributes and elements are ignored:
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;cars&gt;
 *   &lt;car id="12" reg_name="AB-123" user_name="Blue van" removed="0"
 *        lat="49.195060" lng="16.606837"
 *        last_position_update="1718000000" last_any_data_update="1718000100"/&gt;
 *   &lt;car id="13" reg_name="CD-456" user_name="" removed="0"/&gt;
 * &lt;/cars&gt;
 * </pre>
 * <ul>
 * <li>id: the car's id (vCarId), a whole number above 0 -&gt; Car.id. Required.</li>
 * <li>reg_name: registration name -&gt; Car.regName; user_name: name the user gave it -&gt;
 * Car.userName. At least one of the two must be non-empty; a missing one is null.</li>
 * <li>removed: "1" or "true" -&gt; Car.removed true; anything else or missing -&gt; false.</li>
 * <li>lat, lng: last known position in decimal degrees ("." as separator) -&gt; Car.lastLocation;
 * left null unless both are present and non-empty (a car with no position yet).</li>
 * <li>last_position_update: time of the last position, unix seconds -&gt; Car.lastPositionUpdate;
 * last_any_data_update: time of the last data of any kind from the car, unix seconds -&gt;
 * Car.lastAnyDataUpdate. Missing or empty -&gt; null.</li>
 * </ul>
 * A car that fails Car.validateState (id missing or 0, no name at all) is logged and left out.
 * An answer that is not well-formed XML, or a number that does not parse, throws
 * XmlPullParserException. An answer with no {@code <car>} element gives an empty list.
 */
public class CarsParser {
    private static final String TAG = CarsParser.class.getName();

    public static final String TAG_CAR = "car";
    public static final String ATTR_ID = "id";
    public static final String ATTR_REG_NAME = "reg_name";
    public static final String ATTR_USER_NAME = "user_name";
    public static final String ATTR_REMOVED = "removed";
    public static final String ATTR_LAT = "lat";
    public static final String ATTR_LNG = "lng";
    public static final String ATTR_LAST_POSITION_UPDATE = "last_position_update";
    public static final String ATTR_LAST_ANY_DATA_UPDATE = "last_any_data_update";

    private String xml;

    public CarsParser(String xml) {
        this.xml = xml;
    }

    public ArrayList<Car> readAll() throws XmlPullParserException, IOException {
        ArrayList<Car> result = new ArrayList<>();

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();

        xpp.setInput(new StringReader(xml));

        while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
            if ((xpp.getEventType() == XmlPullParser.START_TAG) && (xpp.getName().equals(TAG_CAR))) {
                Car car = readCar(xpp);
                try {
                    car.validateState();
                    result.add(car);
                } catch (IllegalStateException ex) {
                    Log.e(TAG, "Invalid car data in getposition: " + car, ex);
                }
            }
            xpp.next();
        }

        return result;
    }

    private Car readCar(XmlPullParser xpp) throws XmlPullParserException {
        Car car = new Car();
        try {
            String id = attr(xpp, ATTR_ID);
            car.id = id != null ? Integer.valueOf(id) : null;
            car.regName = attr(xpp, ATTR_REG_NAME);
            car.userName = attr(xpp, ATTR_USER_NAME);

            String removed = attr(xpp, ATTR_REMOVED);
            car.removed = "1".equals(removed) || "true".equalsIgnoreCase(removed);

            String lat = attr(xpp, ATTR_LAT);
            String lng = attr(xpp, ATTR_LNG);
            if (lat != null && lng != null) {
                car.lastLocation = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
            }

            car.lastPositionUpdate = secondsToDate(attr(xpp, ATTR_LAST_POSITION_UPDATE));
            car.lastAnyDataUpdate = secondsToDate(attr(xpp, ATTR_LAST_ANY_DATA_UPDATE));
        } catch (NumberFormatException ex) {
            throw new XmlPullParserException("bad number in car element", xpp, ex);
        }
        return car;
    }

    /**
     * The attribute's trimmed value, or null when it is missing or empty.
     */
    private static String attr(XmlPullParser xpp, String name) {
        String value = xpp.getAttributeValue(null, name);
        if (value == null || value.trim().equals("")) {
            return null;
        }
        return value.trim();
    }

    private static Date secondsToDate(String seconds) {
        return seconds != null ? new Date(Long.parseLong(seconds) * 1000) : null;
    }
}
