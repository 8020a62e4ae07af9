/*
 * Checks the Ogg Vorbis support plugged into Java Sound through service providers. One test
 * decodes the test resource cue.ogg to PCM, once through AudioSystem and once through the first
 * AudioResourceReader that ServiceLoader finds, and also expects a missing resource to fail. The
 * other test asks the first FormatEncodingProvider which encodings and file suffixes it accepts.
 */
package io.github.rensazo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ServiceLoader;

import javasound.sampled.spi.AudioResourceReader;
import javasound.sampled.spi.FormatEncodingProvider;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

class VorbisAudioTest {

    private static final ClassLoader LOADER = VorbisAudioTest.class.getClassLoader();

    @Test
    void oggCueDecodesToPcmThroughAudioSystemAndResourceReader() throws Exception {
        // AudioSystem needs a stream that supports mark and reset to probe the file type, hence
        // the BufferedInputStream.
        try (AudioInputStream encoded = AudioSystem.getAudioInputStream(
                new BufferedInputStream(LOADER.getResourceAsStream("cue.ogg")))) {
            AudioFormat source = encoded.getFormat();
            // Asks for 16-bit signed little-endian PCM at the source's sample rate and channel
            // count.
            assertPcmSeconds(AudioSystem.getAudioInputStream(
                    new AudioFormat(source.getSampleRate(), 16, source.getChannels(), true, false), encoded));
        }
        AudioResourceReader reader = ServiceLoader.load(AudioResourceReader.class).findFirst().orElseThrow();
        try (AudioInputStream encoded = reader.getAudioInputStream(LOADER, "cue.ogg")) {
            assertPcmSeconds(AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, encoded));
        }
        // A resource that cannot be found must surface as IOException, not as a null stream.
        assertThrows(IOException.class, () -> reader.getAudioInputStream(LOADER, "missing.ogg"));
    }

    @Test
    void encodingProviderAnswersForVorbisOnly() {
        FormatEncodingProvider provider = ServiceLoader.load(FormatEncodingProvider.class).findFirst().orElseThrow();
        assertTrue(provider.isReaderSupportedEncoding(VorbisEncoding.VORBIS));
        assertFalse(provider.isReaderSupportedEncoding(AudioFormat.Encoding.PCM_SIGNED));
        // The suffix lookup must ignore case, since "OGG" in capitals resolves to the Vorbis type.
        assertEquals(VorbisFileFormatType.VORBIS, provider.getFileTypeBySuffix("OGG"));
        assertNull(provider.getFileTypeBySuffix("wav"));
    }

    private static void assertPcmSeconds(AudioInputStream pcm) throws IOException {
        try (pcm) {
            int bytes = pcm.readAllBytes().length;
            // The limit multiplies out to 2 × 22,050 × 2 = 88,200 bytes of decoded PCM.
            assertTrue(bytes > 2 * 22_050 * 2, "decoded " + bytes + " bytes");
        }
    }
}
