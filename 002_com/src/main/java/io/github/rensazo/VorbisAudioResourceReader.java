/*
 * Loads an audio resource through the given class loader and passes its stream to one shared
 * Vorbis file reader, either to read the file's format or to open a stream of its audio. Both
 * methods throw IOException, naming the resource and the class loader, when no resource is found.
 */
package io.github.rensazo;

import java.io.IOException;
import java.io.InputStream;

import javasound.sampled.spi.AudioResourceReader;
import javazoom.spi.vorbis.sampled.file.VorbisAudioFileReader;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.UnsupportedAudioFileException;

public class VorbisAudioResourceReader extends AudioResourceReader {

    /**
     * One static reader instance serves every call on every instance of this class.
     */
    private static final VorbisAudioFileReader READER = new VorbisAudioFileReader();

    @Override
    public AudioFileFormat getAudioFileFormat(ClassLoader classLoader, String resourceName) throws UnsupportedAudioFileException, IOException {
        // try-with-resources closes the resource stream as soon as the format has been read,
        // whether the read succeeds or throws.
        try (InputStream in = classLoader.getResourceAsStream(resourceName)) {
            if (in == null) {
                throw new IOException(
                    "could not load resource \"" + resourceName + "\" with ClassLoader \"" + classLoader + '"'
                );
            }
            return READER.getAudioFileFormat(in);
        }
    }

    @Override
    public AudioInputStream getAudioInputStream(ClassLoader classLoader, String resourceName) throws UnsupportedAudioFileException, IOException {
        // This stream is left open because the returned AudioInputStream keeps reading from it, so
        // closing the returned stream is the caller's job.
        InputStream in = classLoader.getResourceAsStream(resourceName);
        if (in == null) {
            throw new IOException(
                "could not load resource \"" + resourceName + "\" with ClassLoader \"" + classLoader + '"'
            );
        }
        return READER.getAudioInputStream(in);
    }
}
