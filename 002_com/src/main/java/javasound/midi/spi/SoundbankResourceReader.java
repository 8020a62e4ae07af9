package javasound.midi.spi;

import java.io.IOException;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.Soundbank;

/** Reads soundbanks that are class-path resources of the given class loader. */
public abstract class SoundbankResourceReader {

    public abstract Soundbank getSoundbank(ClassLoader classLoader, String resourceName) throws InvalidMidiDataException, IOException;
}
