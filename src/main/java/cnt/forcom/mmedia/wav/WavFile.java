/*
 * Streams samples into a PCM WAV file. newWavFile truncates the file and writes a 44-byte header
 * that declares no frames, writeFrames appends interleaved little-endian samples and counts them,
 * and close rewrites the header with the real data size before it closes the file. Calls must go
 * newWavFile, then any number of writeFrames, then close; a file that is never closed keeps a
 * header that declares no data.
 */
package cnt.forcom.mmedia.wav;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes a PCM WAV file. Samples are given at the integer scale of validBits, for example
 * -32768..32767 for 16 bits. The header is written again on close with the number of frames
 * actually written, so the file stays valid when that differs from the declared count.
 */
public class WavFile {

    private static final int HEADER_SIZE = 44;

    private final RandomAccessFile file;
    private final int numChannels;
    private final int validBits;
    private final int bytesPerSample;
    private final long sampleRate;
    private long framesWritten = 0;

    private WavFile(File file, int numChannels, int validBits, long sampleRate) throws IOException {
        this.file = new RandomAccessFile(file, "rw");
        this.file.setLength(0);
        this.numChannels = numChannels;
        this.validBits = validBits;
        // Rounds the bit depth up to whole bytes: 12 bits gives (12 + 7) / 8 = 2 bytes, 16 gives
        // 2, 24 gives 3.
        this.bytesPerSample = (validBits + 7) / 8;
        this.sampleRate = sampleRate;
    }

    public static WavFile newWavFile(File file, int numChannels, long numFrames, int validBits, long sampleRate)
            throws IOException, WavFileException {
        if (numFrames < 0) {
            throw new WavFileException("Number of frames must not be negative: " + numFrames);
        }
        WavFile wavFile = new WavFile(file, numChannels, validBits, sampleRate);
        wavFile.writeHeader();
        return wavFile;
    }

    /**
     * Writes frames from buf[channel][frame], each value rounded and clipped to validBits.
     */
    public void writeFrames(double[][] buf, int numFrames) throws IOException {
        // The largest positive value at validBits, 32767 for 16 bits; so 40000.4 rounds to 40000
        // and is clipped to 32767, and -40000 is clipped to -32768.
        long max = (1L << (validBits - 1)) - 1;
        byte[] data = new byte[numFrames * numChannels * bytesPerSample];
        int pos = 0;
        for (int f = 0; f < numFrames; f++) {
            for (int c = 0; c < numChannels; c++) {
                long sample = Math.max(-max - 1, Math.min(max, Math.round(buf[c][f])));
                for (int b = 0; b < bytesPerSample; b++) {
                    // Low byte first, and the arithmetic shift keeps the sign, so -2 at 16 bits is
                    // stored as 0xFE, 0xFF.
                    data[pos++] = (byte) (sample >> (8 * b));
                }
            }
        }
        file.write(data);
        framesWritten += numFrames;
    }

    public void close() throws IOException {
        writeHeader();
        file.close();
    }

    private void writeHeader() throws IOException {
        long dataSize = framesWritten * numChannels * bytesPerSample;
        int blockAlign = numChannels * bytesPerSample;
        file.seek(0);
        file.writeBytes("RIFF");
        // The RIFF size counts everything after its own 8 bytes: the 36 bytes of the format and
        // data headers plus the samples.
        writeLittleEndian(36 + dataSize, 4);
        file.writeBytes("WAVEfmt ");
        writeLittleEndian(16, 4);
        writeLittleEndian(1, 2); // PCM
        writeLittleEndian(numChannels, 2);
        writeLittleEndian(sampleRate, 4);
        // Byte rate, for example 8000 Hz mono at 16 bits gives 8000 * 2 = 16000 bytes per second.
        writeLittleEndian(sampleRate * blockAlign, 4);
        writeLittleEndian(blockAlign, 2);
        writeLittleEndian(validBits, 2);
        file.writeBytes("data");
        writeLittleEndian(dataSize, 4);
        // Seeking to the end of the samples already written makes the next writeFrames append
        // after them instead of overwriting them.
        file.seek(HEADER_SIZE + dataSize);
    }

    private void writeLittleEndian(long value, int bytes) throws IOException {
        for (int b = 0; b < bytes; b++) {
            file.write((int) (value >> (8 * b)) & 0xFF);
        }
    }
}
