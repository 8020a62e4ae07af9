/*
 * Writes a null map key as a JSON field name, using the NULL_KEY constant as the name. Any
 * non-null value is rejected with a mapping exception tied to the generator.
 */
package com.fasterxml.jackson.datatype.jsr310.ser.key;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Null key serializer.
 */
@Deprecated
public class Jsr310NullKeySerializer extends JsonSerializer<Object>
{
    public final static String NULL_KEY = "";

    @Override
    public void serialize(Object value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // Only a null key is accepted; a real key reaching this serializer fails here instead of
        // being written under the shared null-key name.
        if (value != null) {
            throw JsonMappingException.from(gen, "Jsr310NullKeySerializer is only for serializing null values.");
        }
        gen.writeFieldName(NULL_KEY);
    }
}
