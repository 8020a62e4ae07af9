package javasound.midi.spi;

import java.io.IOException;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiFileFormat;
import javax.sound.midi.Sequence;

/** Reads MIDI files that are class-path resources of the given class loader. */
public abstract class MidiResourceReader {

    public abstract MidiFileFormat getMidiFileFormat(ClassLoader classLoader, String resourceName) throws InvalidMidiDataException, IOException;

    public abstract Sequence getSequence(ClassLoader classLoader, String resourceName) throws InvalidMidiDataException, IOException;
}
