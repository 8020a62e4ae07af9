/*
 * A static facade over MidiSystem: most methods pass their arguments straight through. Three
 * class-loader overloads instead look up a resource through readers found with ServiceLoader, try
 * them in load order and return the first result. The format and sequence lookups skip readers
 * that throw InvalidMidiDataException, while the soundbank lookup skips readers that return null.
 * Each overload throws InvalidMidiDataException when no reader gives a result. Readers are loaded
 * again on every call, so nothing is cached between calls.
 */
package javasound.midi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import javasound.midi.spi.MidiResourceReader;
import javasound.midi.spi.SoundbankResourceReader;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiFileFormat;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;

public final class Midis {

    /**
     * Throwing instead of only hiding the constructor also stops instances made through
     * reflection.
     */
    private Midis() {
        throw new AssertionError("No midi.javasound.Midis instances for you!");
    }

    public static MidiDevice.Info[] getMidiDeviceInfo() {
        return MidiSystem.getMidiDeviceInfo();
    }

    public static MidiDevice getMidiDevice(MidiDevice.Info info) throws MidiUnavailableException, IllegalArgumentException {
        return MidiSystem.getMidiDevice(info);
    }

    public static Receiver getReceiver() throws MidiUnavailableException {
        return MidiSystem.getReceiver();
    }

    public static Transmitter getTransmitter() throws MidiUnavailableException {
        return MidiSystem.getTransmitter();
    }

    public static Synthesizer getSynthesizer() throws MidiUnavailableException {
        return MidiSystem.getSynthesizer();
    }

    public static Sequencer getSequencer() throws MidiUnavailableException {
        return MidiSystem.getSequencer();
    }

    public static Sequencer getSequencer(boolean connected) throws MidiUnavailableException {
        return MidiSystem.getSequencer(connected);
    }

    public static Soundbank getSoundbank(InputStream stream) throws InvalidMidiDataException, IOException {
        return MidiSystem.getSoundbank(stream);
    }

    public static Soundbank getSoundbank(URL url) throws InvalidMidiDataException, IOException {
        return MidiSystem.getSoundbank(url);
    }

    public static Soundbank getSoundbank(File file) throws InvalidMidiDataException, IOException {
        return MidiSystem.getSoundbank(file);
    }

    public static MidiFileFormat getMidiFileFormat(InputStream stream) throws InvalidMidiDataException, IOException {
        return MidiSystem.getMidiFileFormat(stream);
    }

    public static MidiFileFormat getMidiFileFormat(URL url) throws InvalidMidiDataException, IOException {
        return MidiSystem.getMidiFileFormat(url);
    }

    public static MidiFileFormat getMidiFileFormat(File file) throws InvalidMidiDataException, IOException {
        return MidiSystem.getMidiFileFormat(file);
    }

    public static Sequence getSequence(InputStream stream) throws InvalidMidiDataException, IOException {
        return MidiSystem.getSequence(stream);
    }

    public static Sequence getSequence(URL url) throws InvalidMidiDataException, IOException {
        return MidiSystem.getSequence(url);
    }

    public static Sequence getSequence(File file) throws InvalidMidiDataException, IOException {
        return MidiSystem.getSequence(file);
    }

    /**
     * The int values are standard MIDI file types, such as 0 for single-track and 1 for
     * multi-track files.
     */
    public static int[] getWriterFileTypes() {
        return MidiSystem.getMidiFileTypes();
    }

    public static boolean isWriterSupportedFileType(int type) {
        return MidiSystem.isFileTypeSupported(type);
    }

    public static int[] getWriterFileTypes(Sequence sequence) {
        return MidiSystem.getMidiFileTypes(sequence);
    }

    public static boolean isWriterSupportedFileType(int type, Sequence sequence) {
        return MidiSystem.isFileTypeSupported(type, sequence);
    }

    /**
     * Returns the number of bytes written, as reported by MidiSystem.
     */
    public static int write(Sequence sequence, int type, OutputStream out) throws IOException, IllegalArgumentException {
        return MidiSystem.write(sequence, type, out);
    }

    public static int write(Sequence sequence, int type, File file) throws IOException, IllegalArgumentException {
        return MidiSystem.write(sequence, type, file);
    }

    /**
     * Tries each registered MidiResourceReader until one returns a format without throwing
     * InvalidMidiDataException.
     */
    public static MidiFileFormat getMidiFileFormat(ClassLoader classLoader, String resourceName) throws InvalidMidiDataException, IOException {
        List<MidiResourceReader> readers = getMidiResourceReaders();
        MidiFileFormat format = null;
        for (MidiResourceReader r : readers) {
            try {
                // A reader that returns null without throwing still reaches the break. Later
                // readers are then not tried, and the null leads to the exception below.
                format = r.getMidiFileFormat(classLoader, resourceName);
            } catch (InvalidMidiDataException ignored) {
                // Only InvalidMidiDataException moves on to the next reader. An IOException from
                // any reader ends the whole search at once.
                continue;
            }
            break;
        }
        // Reached when no reader is registered, when every reader threw, or when the reader that
        // ended the loop returned null.
        if (format == null) {
            throw new InvalidMidiDataException("resource is not a supported file type");
        }
        return format;
    }

    public static Sequence getSequence(ClassLoader classLoader, String resourceName) throws InvalidMidiDataException, IOException {
        List<MidiResourceReader> readers = getMidiResourceReaders();
        Sequence seq = null;
        for (MidiResourceReader r : readers) {
            try {
                // The same search as getMidiFileFormat: InvalidMidiDataException skips to the next
                // reader, a null result ends the loop, and IOException ends the search.
                seq = r.getSequence(classLoader, resourceName);
            } catch (InvalidMidiDataException ignored) {
                continue;
            }
            break;
        }
        if (seq == null) {
            throw new InvalidMidiDataException("could not get sequence from resource");
        } else {
            return seq;
        }
    }

    public static Soundbank getSoundbank(ClassLoader classLoader, String resourceName) throws InvalidMidiDataException, IOException {
        for (SoundbankResourceReader reader : getSoundbankResourceReaders()) {
            // Here no exception is caught, so any reader that throws stops the search. Only a null
            // result moves on to the next reader.
            Soundbank soundbank = reader.getSoundbank(classLoader, resourceName);
            if (soundbank != null) {
                return soundbank;
            }
        }
        // Also thrown when no SoundbankResourceReader is registered at all.
        throw new InvalidMidiDataException("cannot get soundbank from resource");
    }

    private static List<SoundbankResourceReader> getSoundbankResourceReaders() {
        return getProviders(SoundbankResourceReader.class);
    }

    private static List<MidiResourceReader> getMidiResourceReaders() {
        return getProviders(MidiResourceReader.class);
    }

    /**
     * ServiceLoader.load uses the thread's context class loader, and each call builds a new
     * loader, so providers are created again on every lookup.
     */
    private static <T> List<T> getProviders(Class<T> service) {
        List<T> providers = new ArrayList<>();
        // Providers are created lazily as the loop runs. One that fails to load throws
        // ServiceConfigurationError out of this loop instead of being skipped.
        for (T p : ServiceLoader.load(service)) {
            if (service.isInstance(p)) {
                providers.add(p);
            }
        }
        return providers;
    }
}
