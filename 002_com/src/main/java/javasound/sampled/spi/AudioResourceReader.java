package javasound.sampled.spi;

import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.UnsupportedAudioFileException;

/** Reads audio files that are class-path resources of the given class loader. */
public abstract class AudioResourceReader {

    public abstract AudioFileFormat getAudioFileFormat(ClassLoader classLoader, String resourceName) throws UnsupportedAudioFileException, IOException;

    public abstract AudioInputStream getAudioInputStream(ClassLoader classLoader, String resourceName) throws UnsupportedAudioFileException, IOException;
}
