/*
 * Declares abstract queries for which audio encodings and file types a provider can read and which
 * it can write. Writer queries can be narrowed by a file type or by a given stream. Lookups turn a
 * format name or a file suffix into a single encoding or type. Every method is left to a subclass,
 * so callers depend only on these signatures.
 */
package javasound.sampled.spi;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/** Tells which audio encodings and file types a provider can read and write. */
public abstract class FormatEncodingProvider {

    public abstract AudioFormat.Encoding[] getReaderEncodings();

    public abstract boolean isReaderSupportedEncoding(AudioFormat.Encoding encoding);

    public abstract AudioFormat.Encoding[] getWriterEncodings();

    public abstract boolean isWriterSupportedEncoding(AudioFormat.Encoding encoding);

    /**
     * Unlike the no-argument form, this overload and the next two take a type or a stream, so a
     * subclass can answer per target or per input rather than for the provider as a whole.
     */
    public abstract AudioFormat.Encoding[] getWriterEncodings(AudioFileFormat.Type type);

    public abstract AudioFormat.Encoding[] getWriterEncodings(AudioInputStream audioInputStream);

    public abstract boolean isWriterSupportedEncoding(AudioFormat.Encoding encoding, AudioInputStream audioInputStream);

    /**
     * Each name lookup returns one encoding or one type; what comes back for an unknown name is
     * left to the subclass.
     */
    public abstract AudioFormat.Encoding getEncodingByFormatName(String s);

    public abstract AudioFileFormat.Type[] getReaderFileTypes();

    public abstract boolean isReaderSupportedFileType(AudioFileFormat.Type type);

    public abstract AudioFileFormat.Type[] getWriterFileTypes();

    public abstract boolean isWriterSupportedFileType(AudioFileFormat.Type type);

    public abstract AudioFileFormat.Type[] getWriterFileTypes(AudioInputStream audioInputStream);

    public abstract boolean isWriterSupportedFileType(AudioFileFormat.Type type, AudioInputStream audioInputStream);

    public abstract AudioFileFormat.Type getFileTypeByFormatName(String s);

    public abstract AudioFileFormat.Type getFileTypeBySuffix(String s);
}
