/*
 * Joins .ulaw and .gsm recordings into one 16-bit stereo WAV file at 8000 Hz. convert first
 * estimates the total length from file sizes so the WAV header gets a frame count, then decodes
 * each file in collection order into the same WavFile. Each decoded mono sample is written to both
 * channels. The WavFile is closed even when decoding fails.
 */
package cnt.forcom.mmedia.utils;

import cnt.forcom.mmedia.decoders.Decoder;
import cnt.forcom.mmedia.decoders.GSMDecoder_impl;
import cnt.forcom.mmedia.decoders.ULAWDecoder_impl;
import cnt.forcom.mmedia.wav.WavFile;
import cnt.forcom.mmedia.wav.WavFileException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;

import org.tritonus.share.sampled.TConversionTool;

public class ToWavConverter {
    private final Collection<File> files;
    private final File toFile;

    public ToWavConverter(Collection<File> files, File toFile) {
        if(toFile==null)
            throw new IllegalArgumentException("toFile == null");
        if(files==null)
            throw new IllegalArgumentException("files == null");

        this.files = files;
        this.toFile = toFile;
    }

    /**
     * The decoder is picked by file extension alone; any other extension, or a missing file,
     * throws IllegalStateException before anything is written for that file.
     */
    private void convertItem(File f, WavFile wavFile) throws IOException, WavFileException {
        if(!f.exists())
            throw new IllegalStateException("Can't find file: "+f.getPath());

        Decoder decoder;
        if(f.getName().endsWith(".ulaw"))
            decoder = new ULAWDecoder_impl();
        else if(f.getName().endsWith(".gsm"))
            decoder = new GSMDecoder_impl();
        else
            throw new IllegalStateException("Can't find codec.");

        FileInputStream fis = new FileInputStream(f);
        // Input is fed to the decoder in chunks of at most 33 bytes, and each chunk is decoded and
        // written on its own.
        byte[] encoded = new byte[33];
        // The byte count from available() is taken once and bounds the loop, together with read
        // returning a positive length.
        int readLen = fis.available();

        int len;
        try {
            for(int pos = 0; pos < readLen && (len = fis.read(encoded)) > 0; pos += len) {
                byte[] sound = decoder.decode(encoded, 0, len);
                // Each pair of decoded bytes becomes one frame, so a chunk that decodes to 320
                // bytes yields 160 frames per channel.
                double[][] buffer = new double[2][sound.length / 2];

                int i=0, j=0;
                while (i < sound.length) {
                    // Bytes are read little-endian (bigEndian false) as raw 16-bit values, and the
                    // same value is copied to the right channel.
                    buffer[0][j] = TConversionTool.bytesToInt16(sound, i, false);
                    buffer[1][j] = buffer[0][j];
                    i += 2;
                    j++;
                }

                wavFile.writeFrames(buffer, buffer[0].length);
            }
        } finally {
            fis.close();
        }
    }

    /**
     * Estimates milliseconds from the file size: a .ulaw file counts 0.125 ms per byte (8000 bytes
     * give 1000 ms), and a .gsm file counts 0.606060606 ms per byte (1650 bytes give about 1000
     * ms). Any other extension returns the raw byte count.
     */
    private double getDuration(File item) throws IOException {
        FileInputStream fis = new FileInputStream(item);
        double ret = fis.available();
        fis.close();

        if(item.getName().endsWith(".ulaw"))
            return ret * 0.125;
        else if(item.getName().endsWith(".gsm"))
            return ret * 0.606060606;

        return ret;
    }

    private double getFullDuration() throws IOException {
        // -1.0 marks that no file has been counted yet; with an empty collection it is returned as
        // is, since the division below only runs for positive totals.
        double ret = -1.0;
        for(File item : files)
            if(ret == -1.0)
                ret = getDuration(item);
            else
                ret += getDuration(item);

        // Converts the summed milliseconds to seconds, e.g. 2000 ms become 2.0.
        if(ret > 0)
            ret /= 1000.0;

        return ret;
    }

    public void convert() throws IOException, WavFileException {
        int sampleRate = 8000;
        // Seconds times the sample rate give the frame count, e.g. 2.0 s give 16000 frames.
        long numFrames = (long)(getFullDuration() * sampleRate);
        WavFile wavFile = WavFile.newWavFile(toFile, 2, numFrames, 16, sampleRate);

        try {
            for(File item : files) {
                convertItem(item, wavFile);
            }
        } finally {
            // Close the wavFile
            wavFile.close();
        }

    }
}
