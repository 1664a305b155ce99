/*
 * Builds a new Gson for API JSON on every call. The naming policy turns field names into
 * snake_case, so membersWithin travels as "members_within". nullSafe wraps each adapter, so a null
 * becomes JSON null and reads back as null without reaching write or read.
 */
package com.telleza.api.serialization;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.telleza.api.model.Time;

import java.io.IOException;
import java.util.Date;

/**
 * The one JSON form of the API: snake_case field names, dates as epoch milliseconds, times as
 * "HH:mm:ss" and enums by name.
 */
public class GsonFactory {

    public static Gson createGson() {
        return new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                    @Override
                    public void write(JsonWriter out, Date date) throws IOException {
                        // A Date travels as a JSON number of milliseconds since the epoch, and
                        // read rebuilds it from that number with nextLong.
                        out.value(date.getTime());
                    }

                    @Override
                    public Date read(JsonReader in) throws IOException {
                        return new Date(in.nextLong());
                    }
                }.nullSafe())
                .registerTypeAdapter(Time.class, new TypeAdapter<Time>() {
                    @Override
                    public void write(JsonWriter out, Time time) throws IOException {
                        // A Time is written as its format() text and read back through its String
                        // constructor, so the two must agree for a value to survive a round trip.
                        out.value(time.format());
                    }

                    @Override
                    public Time read(JsonReader in) throws IOException {
                        return new Time(in.nextString());
                    }
                }.nullSafe())
                .create();
    }
}
