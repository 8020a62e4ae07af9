/*
 * Loads a one-track test MIDI file through Midis.getSequence and checks its track count,
 * resolution and tick length, then expects InvalidMidiDataException for bytes that are not MIDI.
 */
package javasound.midi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.Sequence;

import org.junit.jupiter.api.Test;

class MidisTest {

    @Test
    void readsMidiResourceAndRefusesGarbage() throws Exception {
        Sequence sequence = Midis.getSequence(MidisTest.class.getResource("/note.mid"));
        assertEquals(1, sequence.getTracks().length);
        assertEquals(96, sequence.getResolution());
        // A tick length equal to the resolution puts the last event 96 ticks in.
        assertEquals(96, sequence.getTickLength());
        assertThrows(InvalidMidiDataException.class,
                () -> Midis.getSequence(new ByteArrayInputStream("not a midi file".getBytes())));
    }
}
