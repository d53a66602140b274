/*
 * Stand-in for the host framework's JSON reader and writer; it hands the work on to Gson.
 * A GUID is written as its string form; a field marked {@link JsonExcludeNull} is left out while it is null.
 */
package com.inet.lib.json;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.inet.annotations.JsonExcludeNull;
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
    } ).registerTypeAdapterFactory( new ExcludeNullFactory() ).create();

    /**
     * Writes the objects of classes with {@link JsonExcludeNull} fields without those fields while
     * they are null.
     */
    private static class ExcludeNullFactory implements TypeAdapterFactory {

        @Override
        public <T> TypeAdapter<T> create( Gson gson, TypeToken<T> type ) {
            java.util.List<String> names = new java.util.ArrayList<>();
            for( Class<?> c = type.getRawType(); c != null && c != Object.class && !c.isInterface(); c = c.getSuperclass() ) {
                for( Field field : c.getDeclaredFields() ) {
                    if( field.isAnnotationPresent( JsonExcludeNull.class ) && !Modifier.isStatic( field.getModifiers() ) ) {
                        names.add( field.getName() );
                    }
                }
            }
            if( names.isEmpty() ) {
                return null;
            }
            TypeAdapter<T> delegate = gson.getDelegateAdapter( this, type );
            TypeAdapter<JsonElement> elements = gson.getAdapter( JsonElement.class );
            return new TypeAdapter<T>() {

                @Override
                public void write( JsonWriter out, T value ) throws IOException {
                    JsonElement tree = delegate.toJsonTree( value );
                    if( tree.isJsonObject() ) {
                        JsonObject object = tree.getAsJsonObject();
                        names.stream().filter( name -> object.has( name ) && object.get( name ).isJsonNull() ).forEach( object::remove );
                    }
                    elements.write( out, tree );
                }

                @Override
                public T read( JsonReader in ) throws IOException {
                    return delegate.read( in );
                }
            };
        }
    }

    /**
     * Writes an object as JSON.
     * @param value the object
     * @return the JSON text
     */
    public String toJson( Object value ) {
        if( value != null && value.getClass().isAnonymousClass() ) {
            // an anonymous subclass such as new HashMap<>(){{ put(...); }} is written as its super type
            return GSON.toJson( value, value.getClass().getGenericSuperclass() );
        }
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
        try {
            return GSON.fromJson( json, type );
        } catch( JsonParseException e ) {
            throw new JsonException( e );
        }
    }

    /**
     * Reads JSON into a class whose fields of a generic or general type are read as the types given
     * for them; the other fields (all of them for a plain class) are read as declared.
     * @param <T> the type of the result
     * @param json the JSON text
     * @param type the class of the result
     * @param fieldTypes the type to read a field as, by field name
     * @return the object
     */
    public <T> T fromJson( String json, Class<T> type, Map<String, Type> fieldTypes ) {
        T value = fromJson( json, type );
        if( value == null || fieldTypes.isEmpty() ) {
            return value;
        }
        try {
            JsonElement tree = JsonParser.parseString( json );
            for( Map.Entry<String, Type> hint : fieldTypes.entrySet() ) {
                JsonElement element = tree.isJsonObject() ? tree.getAsJsonObject().get( hint.getKey() ) : null;
                for( Class<?> c = type; element != null && c != null && c != Object.class; c = c.getSuperclass() ) {
                    try {
                        Field field = c.getDeclaredField( hint.getKey() );
                        field.setAccessible( true );
                        field.set( value, GSON.fromJson( element, hint.getValue() ) );
                        break;
                    } catch( NoSuchFieldException e ) {
                        // declared in a super class
                    }
                }
            }
        } catch( JsonParseException | IllegalAccessException e ) {
            throw new JsonException( e );
        }
        return value;
    }

    /**
     * Reads JSON into a generic type given by its raw class and type arguments.
     * @param <T> the type of the result
     * @param json the JSON text
     * @param type the raw class of the result
     * @param typeArguments the type arguments
     * @return the object
     */
    public <T> T fromJson( String json, Class<?> type, Type... typeArguments ) {
        return fromJson( json, (Type)new JsonParameterizedType( type, typeArguments ) );
    }

    /**
     * Reads JSON into a generic type.
     * @param <T> the type of the result
     * @param json the JSON text
     * @param type the type of the result
     * @return the object
     */
    public <T> T fromJson( String json, Type type ) {
        try {
            return GSON.fromJson( json, type );
        } catch( JsonParseException e ) {
            throw new JsonException( e );
        }
    }

    /**
     * Reads a JSON array whose elements have the given types in turn, for example the arguments of a call.
     * @param json the JSON text of the array; empty for none
     * @param types the types of the elements
     * @return the elements
     * @throws JsonException if the text is no array, has another number of elements or an element does not fit its type
     */
    public Object[] fromJsonArray( String json, Type... types ) {
        try {
            JsonArray array = json == null || json.isBlank() ? new JsonArray() : JsonParser.parseString( json ).getAsJsonArray();
            if( array.size() != types.length ) {
                throw new JsonParseException( "Expected " + types.length + " elements, not " + array.size() );
            }
            Object[] values = new Object[types.length];
            for( int i = 0; i < types.length; i++ ) {
                values[i] = GSON.fromJson( array.get( i ), types[i] );
            }
            return values;
        } catch( JsonParseException | IllegalStateException e ) {
            throw new JsonException( e );
        }
    }
}
