/*
 * Gson serializer that writes a Position as a JSON object of strings: lat, lon and speed formatted
 * numbers, device_time and an empty sat.
 */
package com.caldevan.android_keeptrack;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class PositionSerializer implements JsonSerializer<Position> {

    @Override
    public JsonElement serialize(Position position, Type typeOfSrc,
                                 JsonSerializationContext context) {

        /*
                lat: String,
                lon: String,
                speed: String,
                device_time: String,
                sat: String*/

        JsonObject jsonObject = new JsonObject();
        // String.format follows the default locale, so a comma separator is replaced by a dot:
        // "48,856613" becomes "48.856613". Speed keeps one decimal.
        jsonObject.addProperty("lat", String.format("%.6f", position.lat).replace(",", "."));
        jsonObject.addProperty("lon", String.format("%.6f", position.lng).replace(",", "."));
        jsonObject.addProperty("speed", String.format("%.1f", position.speed).replace(",", "."));
        jsonObject.addProperty("device_time", position.time);
        jsonObject.addProperty("sat", "");

        return  jsonObject;
    }
}
