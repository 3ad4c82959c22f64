/*
 * Supplies do-nothing audio endpoints: a reader that ignores clients and processors, and a writer
 * that discards data but reports it as written. Each factory holds one reader and one writer and
 * hands the same objects to every caller.
 */
package cnt.forcom.mmedia.local.nullaudio;

import cnt.forcom.mmedia.AudioFactory;
import cnt.forcom.mmedia.AudioLine;
import cnt.forcom.mmedia.AudioReader;
import cnt.forcom.mmedia.AudioWriter;
import cnt.forcom.mmedia.SoundProcessor;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

public class AudioFactoryNullAudio implements AudioFactory {
	/**
	 * Read by the reader's getCodec(); each getReader() call overwrites it, so the last codec
	 * requested applies to all holders of the reader.
	 */
	private int codec = AudioLine.CODEC_G711u;
	private AudioReader nullAudioReader =new AudioReader(){

		public int getCodec() { return codec;	}

		public void attachToRawStream(ArrayBlockingQueue client) {}
		public void attachToCompressedStream(ArrayBlockingQueue client) {}
		public void deattachClient(ArrayBlockingQueue client) {}
		public void addSoundProcessor(SoundProcessor p) {}
		public void removeSoundProcessor(SoundProcessor p) {}
		
	};

	private AudioWriter nullAudioWriter=new AudioWriter() {
		
		@Override
		public int getEncoding() {
			// -1 matches none of the MixerFrame packet codes.
			return -1;
		}
		
		@Override
		public void close() {}

		@Override
		public void pause() {	}
		
		@Override
		public byte[] decode(byte[] data, int off, int len) {			return null;		}
		
		@Override
		public int write(byte[] b, int off, int len) {
			return len-off;
		}

		@Override
		public void addSoundProcessor(SoundProcessor p) {}

		@Override
		public void removeSoundProcessor(SoundProcessor p) {}
	};


	public AudioReader getReader(int codec) {
		this.codec = codec;
		return nullAudioReader;	
	}

	/**
	 * The codec and line name are ignored, and the same writer is returned every time.
	 */
	public AudioWriter newWriter(int codec,	String lineName) throws IOException {
		return nullAudioWriter;
	}

}
