/*
 * Captures the local microphone on two threads. The capture thread reads 320-byte PCM blocks from
 * a TargetDataLine, queues copies for raw clients and writes each block into a pipe. This thread
 * reads the pipe one block at a time, passes each block to the sound processors, encodes full
 * blocks into a packet and offers that packet to every encoded client. Capture starts paused.
 * Attaching a client unpauses it, and detaching the last raw and encoded client pauses it, which
 * closes the line. Both threads begin only through start().
 */
package cnt.forcom.mmedia.local;

import cnt.forcom.mmedia.AudioLine;
import cnt.forcom.mmedia.AudioReader;
import cnt.forcom.mmedia.ForcomAudioFormat;
import cnt.forcom.mmedia.SoundProcessor;
import cnt.forcom.mmedia.encoders.Encoder;
import cnt.forcom.mmedia.encoders.GSMEncoder_impl;
import cnt.forcom.mmedia.encoders.ULAWEncoder_impl;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

public class AudioReaderLocalMic_impl extends Thread implements AudioReader {

    private static final Logger logger = Logger.getLogger("Main");
    /**
     * Reused for every pipe read by this thread. Sound processors get this array, so they must
     * copy any bytes they keep past their call.
     */
    private final byte[] minFrame = new byte[320];
    private final String audioInDevice;
    /**
     * Its 320-byte buffer holds one block. Once it is full, the capture thread's pipe write blocks
     * until this thread reads.
     */
    private final PipedInputStream rawDataInput;
    /**
     * Guarded by synchronizing on the list itself. Queues are matched by equals, so a queue is
     * added only once.
     */
    private final ArrayList<ArrayBlockingQueue<byte[]>> encodedClients;
    private final AudioReaderCapture captureThread;
    /**
     * Iteration runs over a snapshot, so processors added or removed on other threads do not
     * disturb a pass in progress. Duplicates are ignored.
     */
    private final Set<SoundProcessor> processors;
    private final Encoder encoder;
    
    @Override
    public void addSoundProcessor(SoundProcessor p) {
        processors.add(p);
    }

    @Override
    public void removeSoundProcessor(SoundProcessor p) {
        processors.remove(p);
    }
    
    private void process( byte[] rawBuf, int offset, int len ){
        
        Iterator<SoundProcessor> i = processors.iterator();
        while( i.hasNext() ){
            
            i.next().process( rawBuf, offset, len );
        }
    }
    
    private class AudioReaderCapture extends Thread {

        /**
         * Milliseconds an open line may be used before the loop closes and reopens it.
         */
        private final int LINE_RESET_TIMEOUT = 30000;
        private final int BUFFER_SIZE = 320;
        private final PipedOutputStream rawDataOutput;
        private final Object pauseMutex = new Object();
        private final ArrayList<ArrayBlockingQueue<byte[]>> rawClients;
        /**
         * Starts true. The first loop pass after the line opens therefore closes the line again
         * and waits for a client.
         */
        private volatile Boolean isPause = true;
        private long lineInitTime = 0;
        private TargetDataLine inLine = null;
        
        protected AudioReaderCapture(PipedOutputStream rawDataOutput) {
            this.rawDataOutput = rawDataOutput;
            rawClients = new ArrayList<ArrayBlockingQueue<byte[]>>();
        }

        /**
         * Guarded by the list's own lock, which the capture loop also holds while offering. A
         * queue already present is not added twice.
         */
        public void addRawSoundClient(ArrayBlockingQueue c) {
            synchronized (rawClients) {
                if (!rawClients.contains(c)) {
                    rawClients.add(c);
                }
            }
        }

        public void removeRawSoundClient(ArrayBlockingQueue c) {
            synchronized (rawClients) {
                rawClients.remove(c);
            }
        }

        /**
         * Returns false without opening anything while a line is still held, so callers null
         * inLine before trying again. With the "auto" setting, the first mixer whose description
         * mentions "Direct Audio Device" is used. Otherwise the first mixer whose name equals the
         * setting is used.
         */
        private boolean initInLineLinux() {
            try {
                if (inLine != null) return false;
                DataLine.Info targetLineInfo = new DataLine.Info(TargetDataLine.class, ForcomAudioFormat.getInstance());
                if (AudioSystem.isLineSupported(targetLineInfo) == false) return false;
                
                Mixer.Info[] infos = AudioSystem.getMixerInfo();
                for(Mixer.Info info : infos){
                    logger.log(Level.INFO, "Mixer.Info: \n\tname={0}\n\tdescription={1}", new Object[]{info.getName(), info.getDescription()} );
                }
                
                for(Mixer.Info info : infos){
                    boolean doInit = false;
                    if(audioInDevice.contentEquals("auto")){
                        if(info.getDescription().contains("Direct Audio Device")) doInit = true;
                    } else if(audioInDevice.contentEquals(info.getName())){
                        doInit = true;
                    }
                    
                    if(doInit){
                        Mixer mixer = AudioSystem.getMixer(info);
                        // Only the first matching mixer is tried. If it lacks the format, the
                        // attempt fails without looking at other mixers.
                        if ( mixer.isLineSupported(targetLineInfo) == false) return false;
                        inLine = (TargetDataLine) mixer.getLine(targetLineInfo);
                        // The 640-byte line buffer holds two 320-byte blocks, which is 40 ms at
                        // 8000 Hz.
                        inLine.open(ForcomAudioFormat.getInstance(), 640);
                        lineInitTime = System.currentTimeMillis();
                        return true;
                    }
                }
                    
            } catch (Exception e) {
                // A line that failed to open is dropped, so the next call tries again.
                inLine = null;
                return false;
            }

            return false;
        }

        public boolean isHaveClients() {
            return !rawClients.isEmpty();
        }

        /**
         * Unlike the Linux path, this closes any held line itself and opens the system default
         * capture line. The AudioInDevice setting plays no part here.
         */
        private boolean initInLineWindows() {
            try {
                if(inLine != null) {
                    inLine.flush();
                    inLine.stop();
                    inLine.close();
                    inLine = null;
                }
                
                DataLine.Info targetLineInfo = new DataLine.Info(TargetDataLine.class, ForcomAudioFormat.getInstance());
                if (AudioSystem.isLineSupported(targetLineInfo) == false) return false;

                inLine = (TargetDataLine) AudioSystem.getLine(targetLineInfo);
                inLine.open(ForcomAudioFormat.getInstance(), 640);
            } catch (Exception e) {

                return false;
            }
            lineInitTime = System.currentTimeMillis();
            return true;
        }

        private boolean initInLineMac(){
            return initInLineWindows();
        }
        
        /**
         * Chooses the opening path from the os.name property. On an unrecognised OS this always
         * returns false, so the callers' retry loops keep sleeping in 2-second steps without end.
         */
        private boolean initInLine() {
            String osName = System.getProperty("os.name");
            if (osName.contains("linux") || osName.contains("Linux")) {
                return initInLineLinux();
            } else if (osName.contains("Windows") || osName.contains("windows")) {
                return initInLineWindows();
            } else if (osName.contains("Mac OS X")) {
                return initInLineMac();
            } else {
                System.err.println("Unknown OS " + osName);
            }

            return false;
        }

        /**
         * Only a real change wakes the capture thread. The flag is set before the notify, so the
         * woken thread's loop sees the new value.
         */
        public void setPause(boolean isPause) {

            if (this.isPause == isPause) {
                return;
            }
            this.isPause = isPause;

            synchronized (pauseMutex) {
                pauseMutex.notify();
            }
        }

        @Override
        public void run() {

            try {
                // Blocks the capture thread, retrying every 2 seconds, until a line opens.
                while (!initInLine()) {
                    Thread.sleep(2000);
                } //wait opening
                
                inLine.start();
                byte[] data;                
                byte[] buffer = new byte[BUFFER_SIZE];
                
                while (true) {

                    int numBytesRead = 0;

                    long nowTime = System.currentTimeMillis();
                    // Every 30 seconds of line life the line is closed and reopened. Capture
                    // pauses while the reopen retries run.
                    if (lineInitTime + LINE_RESET_TIMEOUT < nowTime) {
                        
                        logger.log( Level.INFO, "Capture line reinit." );
                        inLine.flush();
                        inLine.stop();
                        inLine.close();
                        // Cleared so that the Linux open path, which refuses while a line is held,
                        // will open a new one.
                        inLine = null;
                        
                        while(!initInLine()) {
                            Thread.sleep(2000);
                        } //wait opening
                        inLine.start();
                    }

                    if (!isPause) {
                        numBytesRead = inLine.read(buffer, 0, buffer.length);
                    } else {
                        // Pausing closes the line and releases the device. The flag is checked
                        // before each wait, so an unpause that came while the line was closing is
                        // not missed; the line is reopened only after unpausing.
                        synchronized (pauseMutex) {
                            
                            inLine.flush();
                            inLine.stop();
                            inLine.close();
                            inLine = null;
                            
                            while (isPause) {
                                pauseMutex.wait();
                            }
                        }
                        
                        // After unpausing, the line is reopened with the same 2-second retry.
                        // numBytesRead stays 0 on this pass.
                        while(!initInLine())
                            Thread.sleep(2000);
                        inLine.start();
                    }

                    // A short read is trimmed to a new array. After a pause, this pass yields a
                    // zero-length array for the raw clients and the pipe.
                    data =  (numBytesRead != buffer.length) ? Arrays.copyOf( buffer, numBytesRead ) : buffer; 
                    
                    synchronized (rawClients) {

                        for (ArrayBlockingQueue<byte[]> q : rawClients) {

                            // Each raw client gets its own copy of the bytes read, so later reads
                            // into buffer cannot alter queued data. A full queue drops the packet
                            // instead of blocking capture.
                            if (!q.offer(Arrays.copyOf(data, data.length))) //if full drop packet
                            {
                            }
                        }
                    }

                    // Blocks whenever the pipe already holds a full block, which ties capture to
                    // this reader's encoding pace.
                    rawDataOutput.write(data, 0, data.length);
                } //while
            } catch (Exception e) {
                // Any exception ends capture for good; no restart happens. The device is released.
                logger.log(Level.SEVERE, "AudioReader stopped!");
                if (inLine != null) {
                    inLine.close();
                }
            }
        }//run    
    }

    /**
     * GSM selects the GSM encoder. Every other codec value, including raw, falls back to u-law.
     * The input device name comes from the AudioInDevice system property and defaults to "auto".
     */
    public AudioReaderLocalMic_impl(int codec) throws IOException {

        switch (codec) {
            case AudioLine.CODEC_GSM:
                encoder = new GSMEncoder_impl();
                break;
            default:
                encoder = new ULAWEncoder_impl();
                break;
        }

        PipedOutputStream rawDataOutput = new PipedOutputStream();
        processors = new CopyOnWriteArraySet<SoundProcessor>();
        rawDataInput = new PipedInputStream(rawDataOutput, 320);
        captureThread = new AudioReaderCapture(rawDataOutput);
        encodedClients = new ArrayList<ArrayBlockingQueue<byte[]>>();
        captureThread.setName( "MEDIA:AudioReader" );
        audioInDevice = System.getProperty(AudioLine.AUDIO_IN_DEVICE, "auto");
    }

    /**
     * Starts the capture thread first, then the encoding thread. A second call throws, as
     * Thread.start does for a thread already started.
     */
    @Override
    public synchronized void start() {
        captureThread.start();
        super.start();
    }

    private boolean isHaveClients() {
        synchronized (encodedClients) {
            return !encodedClients.isEmpty();
        }
    }

    /**
     * The list is never empty right after the add, so attaching always unpauses capture.
     */
    @Override
    public void attachToCompressedStream(ArrayBlockingQueue c) {

        synchronized (encodedClients) {
            if (!encodedClients.contains(c)) {
                encodedClients.add(c);
            }
        }

        if (isHaveClients()) {
            logger.log(Level.INFO, "We  have clients, setPause( false ).");
            captureThread.setPause(false);            
        }
    }

    @Override
    public void attachToRawStream(ArrayBlockingQueue c) {
        captureThread.addRawSoundClient(c);
        // c has just been added to the raw list, so this check always passes and capture unpauses.
        if (captureThread.isHaveClients() || isHaveClients()) {
            logger.log(Level.INFO, "We  have clients, setPause( false ).");
            captureThread.setPause(false);
        }
    }

    /**
     * Removes the queue from both lists; a queue in neither list is ignored. Capture pauses only
     * when both lists are empty.
     */
    @Override
    public void deattachClient(ArrayBlockingQueue c) {
        synchronized (encodedClients) {
            encodedClients.remove(c);
        }

        captureThread.removeRawSoundClient(c);

        if (!isHaveClients() && !captureThread.isHaveClients()) {
            logger.log(Level.INFO, "We are no have any clients, setPause( true ).");
            captureThread.setPause(true);
        }
    }

    /**
     * Each pass fills a new packet array, because the same array goes to every client queue
     * without a copy. A fresh array keeps queued packets from being overwritten. Clients must not
     * change a packet, as the others see the same bytes. An IOException from the pipe or an
     * interrupt ends the loop for good.
     */
    @Override
    public void run() {

        try {
            int buff_offset;
            byte[] packet;
            
            int readed;
            long lastSendTime = 0;
            long timeout;
            
            while ( true ) {

                if(encoder instanceof GSMEncoder_impl){
                    // Ten 33-byte GSM frames come from ten 320-byte blocks: 1600 samples, or 200
                    // ms at 8000 Hz. That matches the 200 ms pacing.
                    packet = new byte[330];
                    timeout = 200;
                }
                else{
                   // Five 160-byte u-law blocks: 800 samples, or 100 ms at 8000 Hz. That matches
                   // the 100 ms pacing.
                   packet = new byte[800];
                   timeout = 100;
                }
                
                buff_offset = 0;

                while (buff_offset < packet.length) {

                    // The processors get the bytes read; only full reads are encoded.
                    readed = rawDataInput.read(minFrame, 0, minFrame.length);
                    
                    // A short read still reaches the processors, but its bytes never reach the
                    // packet. The loop then waits for further full blocks.
                    process(minFrame, 0, readed);
                    
                    if (readed == minFrame.length) {
                      buff_offset +=  encoder.encode( minFrame, 0, minFrame.length, packet, buff_offset );
                    }
                } //while

                long currentTime = System.currentTimeMillis();
                // Sleeps out the rest of the interval when a packet fills sooner than its duration
                // after the last send. Example: GSM, 150 ms since the last send, sleeps 50 ms.
                if ((currentTime - lastSendTime) < timeout) {
                    long sleep_time = timeout - (currentTime - lastSendTime);
                    Thread.sleep(sleep_time);
                }

                synchronized (encodedClients) {
                    ArrayBlockingQueue<byte[]> q;
                    for (int i = 0; i < encodedClients.size(); i++) {
                        q = encodedClients.get(i);
                        if (!q.offer(packet)) //if full drop packet
                        {
                        }
                    }
                }
                lastSendTime = System.currentTimeMillis();

            } //while(true)
        } catch (InterruptedException e) {
            logger.log(Level.SEVERE, "AudioReader encoder stopped!", e);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "AudioReader encoder stopped!", e);
        }
    }

    /**
     * Inferred from the encoder type, so any codec other than GSM given at construction reports
     * u-law.
     */
    @Override
    public int getCodec() {
        return (encoder instanceof GSMEncoder_impl) ? AudioLine.CODEC_GSM : AudioLine.CODEC_G711u;
    }
}
