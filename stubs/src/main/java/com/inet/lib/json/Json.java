/*
 * Stand-in for the host framework's JSON reader and writer; it hands the work on to Gson.
 * A GUID is written as its string form.
 */
package com.inet.lib.json;

import java.io.IOException;
import java.lang.reflect.Type;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.inet.id.GUID;

/**
 * Reads and writes JSON.
 */
public class Json {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().registerTypeAdapter( GUID.class, new TypeAdapter<GUID>() {

        @Override
        public void write( JsonWriter out, GUID value ) throws IOException {
            if( value == null ) {
                out.nullValue();
            } else {
                out.value( value.toString() );
            }
        }

        @Override
        public GUID read( JsonReader in ) throws IOException {
            if( in.peek() == JsonToken.NULL ) {
                in.nextNull();
                return null;
            }
            return GUID.valueOf( in.nextString() );
        }
    } ).create();

    /**
     * Writes an object as JSON.
     * @param value the object
     * @return the JSON text
     */
    public String toJson( Object value ) {
        return GSON.toJson( value );
    }

    /**
     * Reads JSON.
     * @param <T> the type of the result
     * @param json the JSON text
     * @param type the class of the result
     * @return the object
     */
    public <T> T fromJson( String json, Class<T> type ) {
        return GSON.fromJson( json, type );
    }

    /**
     * Reads JSON into a generic type.
     * @param <T> the type of the result
     * @param json the JSON text
     * @param type the type of the result
     * @return the object
     */
    public <T> T fromJson( String json, Type type ) {
        return GSON.fromJson( json, type );
    }
}
