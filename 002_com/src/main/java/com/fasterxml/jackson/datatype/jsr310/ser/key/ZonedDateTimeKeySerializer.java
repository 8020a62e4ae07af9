/*
 * Turns a ZonedDateTime map key into a JSON field name in one of three forms, chosen by the
 * provider's serialization features. The zone-ID check runs first, so it wins over the timestamp
 * setting. Otherwise, timestamp keys use either epoch seconds with a nanosecond fraction or epoch
 * milliseconds. The fallback is an ISO offset string. The private constructor leaves the shared
 * INSTANCE as the only way to get one.
 */
package com.fasterxml.jackson.datatype.jsr310.ser.key;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.datatype.jsr310.DecimalUtils;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Key serializer for {@link ZonedDateTime}: writes the key as a zoned or offset
 * ISO string, or as a numeric timestamp when date keys are written as timestamps.
 */
public class ZonedDateTimeKeySerializer extends JsonSerializer<ZonedDateTime> {
    public static final ZonedDateTimeKeySerializer INSTANCE = new ZonedDateTimeKeySerializer();

    @Override
    public void serialize(ZonedDateTime value, JsonGenerator g, SerializerProvider provider)
            throws IOException, JsonProcessingException {
        // Checked before the timestamp flag, so with both enabled the key keeps the ISO form with
        // the bracketed region ID.
        if (provider.isEnabled(SerializationFeature.WRITE_DATES_WITH_ZONE_ID)) {
            g.writeFieldName(DateTimeFormatter.ISO_ZONED_DATE_TIME.format(value));
        } else if (useTimestamps(provider)) {
            if (useNanos(provider)) {
                // Epoch seconds with the nanosecond fraction as a decimal string
                g.writeFieldName(DecimalUtils.toBigDecimal(value.toEpochSecond(), value.getNano()).toString());
            } else {
                // Millisecond precision drops any nanoseconds below one millisecond. For example,
                // 1500000 nanos becomes 1 ms past the second.
                g.writeFieldName(String.valueOf(value.toInstant().toEpochMilli()));
            }
        } else {
            // This form keeps only the offset. Two keys in different regions with the same offset
            // and local time produce the same name.
            g.writeFieldName(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(value));
        }
    }

    /**
     * Read only when timestamp keys are on; it picks seconds-with-fraction over milliseconds.
     */
    private static boolean useNanos(SerializerProvider provider) {
        return provider.isEnabled(SerializationFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS);
    }

    /**
     * Map keys use this key-specific flag rather than the one for date values.
     */
    private static boolean useTimestamps(SerializerProvider provider) {
        return provider.isEnabled(SerializationFeature.WRITE_DATE_KEYS_AS_TIMESTAMPS);
    }

    private ZonedDateTimeKeySerializer() {
    }

}
