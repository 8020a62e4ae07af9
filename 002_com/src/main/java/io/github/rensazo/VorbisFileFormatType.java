/*
 * Defines the Ogg Vorbis file type, named "OGG-VORBIS" with suffix "ogg", plus a helper that
 * attaches a property map to a type only when it is of this class.
 */
package io.github.rensazo;

import java.util.Map;

import javax.sound.sampled.AudioFileFormat;

public class VorbisFileFormatType extends AudioFileFormat.Type {

    public static final AudioFileFormat.Type VORBIS = new VorbisFileFormatType("OGG-VORBIS", "ogg");

    Map<String, Object> properties;

    public VorbisFileFormatType(String name, String extension) {
        super(name, extension);
    }

    /**
     * The map is stored by reference and replaces any earlier map. Other types come back unchanged
     * and the map is dropped.
     */
    static AudioFileFormat.Type withProperties(AudioFileFormat.Type audioFileType, Map<String, Object> properties) {
        if (audioFileType instanceof VorbisFileFormatType v) {
            v.properties = properties;
        }
        return audioFileType;
    }
}
