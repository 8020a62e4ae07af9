/*
 * Declares the Vorbis audio encoding as one shared constant named "VORBIS".
 */
package io.github.rensazo;

import javax.sound.sampled.AudioFormat;

public class VorbisEncoding extends AudioFormat.Encoding {

    public static final AudioFormat.Encoding VORBIS = new VorbisEncoding("VORBIS");

    public VorbisEncoding(String id) {
        super(id);
    }
}
