/*
 * Tells a format and encoding registry that Vorbis is its only encoding and Ogg Vorbis its only
 * file type, for both reading and writing. Array getters return clones of the static arrays, so
 * callers cannot change the shared copies, and each empty result is one shared zero-length array.
 * The stream-based checks ask AudioSystem which file types the stream can be written as. A stream
 * counts as writable here only if the Ogg Vorbis type is among them.
 */
package io.github.rensazo;

import javasound.sampled.spi.FormatEncodingProvider;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class VorbisFormatEncodingProvider extends FormatEncodingProvider {

    private static final AudioFormat.Encoding[] ENCODINGS = { VorbisEncoding.VORBIS };
    private static final AudioFormat.Encoding[] EMPTY_ENCODING_ARRAY = new AudioFormat.Encoding[0];

    private static final AudioFileFormat.Type[] TYPES = { VorbisFileFormatType.VORBIS };
    private static final AudioFileFormat.Type[] EMPTY_TYPE_ARRAY = new AudioFileFormat.Type[0];

    @Override
    public AudioFormat.Encoding[] getReaderEncodings() {
        // A clone is returned so a caller that edits the array leaves ENCODINGS unchanged for
        // later calls.
        return ENCODINGS.clone();
    }

    @Override
    public boolean isReaderSupportedEncoding(AudioFormat.Encoding encoding) {
        return VorbisEncoding.VORBIS.equals(encoding);
    }

    @Override
    public AudioFormat.Encoding[] getWriterEncodings() {
        return ENCODINGS.clone();
    }

    @Override
    public boolean isWriterSupportedEncoding(AudioFormat.Encoding encoding) {
        return VorbisEncoding.VORBIS.equals(encoding);
    }

    @Override
    public AudioFormat.Encoding[] getWriterEncodings(AudioFileFormat.Type type) {
        if (isWriterSupportedFileType(type)) {
            return ENCODINGS.clone();
        }
        // The shared empty array can be returned as is, since a zero-length array has no elements
        // to change.
        return EMPTY_ENCODING_ARRAY;
    }

    @Override
    public AudioFormat.Encoding[] getWriterEncodings(AudioInputStream audioInputStream) {
        // Vorbis is offered only when getWriterFileTypes finds the Ogg Vorbis type in
        // AudioSystem's list for this stream.
        if (getWriterFileTypes(audioInputStream).length > 0) {
            return ENCODINGS.clone();
        }
        return EMPTY_ENCODING_ARRAY;
    }

    @Override
    public boolean isWriterSupportedEncoding(AudioFormat.Encoding encoding, AudioInputStream audioInputStream) {
        if (getWriterFileTypes(audioInputStream).length > 0) {
            return isWriterSupportedEncoding(encoding);
        }
        return false;
    }

    @Override
    public AudioFormat.Encoding getEncodingByFormatName(String s) {
        // Encoding.toString gives the name, so "vorbis" or "Vorbis" both return the constant. Any
        // other string, or null, returns null.
        return VorbisEncoding.VORBIS.toString().equalsIgnoreCase(s) ? VorbisEncoding.VORBIS : null;
    }

    @Override
    public AudioFileFormat.Type[] getReaderFileTypes() {
        return TYPES.clone();
    }

    @Override
    public boolean isReaderSupportedFileType(AudioFileFormat.Type type) {
        return VorbisFileFormatType.VORBIS.equals(type);
    }

    @Override
    public AudioFileFormat.Type[] getWriterFileTypes() {
        return TYPES.clone();
    }

    @Override
    public boolean isWriterSupportedFileType(AudioFileFormat.Type type) {
        return VorbisFileFormatType.VORBIS.equals(type);
    }

    @Override
    public AudioFileFormat.Type[] getWriterFileTypes(AudioInputStream audioInputStream) {
        // The result is either a one-element copy of TYPES or empty. The loop stops at the first
        // match, so the rest of the list is never checked.
        AudioFileFormat.Type[] types = AudioSystem.getAudioFileTypes(audioInputStream);
        for (AudioFileFormat.Type type : types) {
            if (isWriterSupportedFileType(type)) {
                return TYPES.clone();
            }
        }
        return EMPTY_TYPE_ARRAY;
    }

    @Override
    public boolean isWriterSupportedFileType(AudioFileFormat.Type type, AudioInputStream audioInputStream) {
        // Both tests must pass: the type must be Ogg Vorbis, and AudioSystem must accept writing
        // this particular stream as that type.
        return isWriterSupportedFileType(type) && AudioSystem.isFileTypeSupported(type, audioInputStream);
    }

    @Override
    public AudioFileFormat.Type getFileTypeByFormatName(String s) {
        // Type.toString gives the name "OGG-VORBIS", which is matched without regard to case.
        return VorbisFileFormatType.VORBIS.toString().equalsIgnoreCase(s) ? VorbisFileFormatType.VORBIS : null;
    }

    @Override
    public AudioFileFormat.Type getFileTypeBySuffix(String s) {
        // The suffix is matched without a dot: "ogg" and "OGG" match, ".ogg" does not.
        return "ogg".equalsIgnoreCase(s) ? VorbisFileFormatType.VORBIS : null;
    }
}
