/*
 * Mixes several audio sources into one 8 kHz, 16-bit mono output line on its own thread. Producers
 * call connectSource and then write, which cuts their encoded bytes into fixed-size frames queued
 * per source. Each cycle the run loop takes at most one frame from each queue, decodes it to 320
 * bytes of PCM, sums the samples, scales the sum down if it would overflow, and writes the result
 * to the sound line. A MixerSink, if set, is told about changes between silence and sound and
 * about each mixed frame. The single instance is started with startMixer and ended with stopMixer,
 * which also disconnects all sources and closes the line.
 */
package cnt.forcom.mmedia.mixer.impl;

import cnt.forcom.mmedia.mixer.Mixer;
import cnt.forcom.mmedia.mixer.MixerFrame;
import cnt.forcom.mmedia.mixer.MixerFrameFactory;
import cnt.forcom.mmedia.mixer.MixerSink;
import cnt.forcom.mmedia.mixer.MixerSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.tritonus.share.sampled.TConversionTool;

public class MixerAudioLine_impl extends Thread implements Mixer {
    /**
     *  Sample rate of the output line in Hz.
     */
    private static final float fFrameRate          = 8000;
    /**
     * Bits in one sample
     */
    private static final int fBitInSample          = 16;
    /**
     * Number of channels that are used.
     */
    private static final int fChannels             = 1;
    /** Output line format: signed 16 bit little-endian PCM */
    private static final AudioFormat format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                                                              fFrameRate,
                                                              fBitInSample,
                                                              fChannels,
                                                              (fBitInSample/8)*fChannels,
                                                              fFrameRate,
                                                              false);

    
    /**
     * Created when the class loads. Because it is one Thread, startMixer can succeed only once,
     * since Thread.start throws IllegalThreadStateException on a second call.
     */
    private static Mixer instance = new MixerAudioLine_impl();
    public static Mixer getInstance(){ return instance; }
    
    final static private Logger logger = Logger.getLogger("Main");
    
    /**
     * Maximum number of queued frames per source.
     * On overflow write() drops the whole queue of that source.
     */
    public static final int MAX_PACKETS_IN_LIST = 200;
    
    /**
     * Per-source FIFO: write adds at the tail on the caller's thread and the mixer thread polls
     * the head. Every method locks this object so the two threads do not interleave on the list.
     * The factory fixes the codec from the source's encoding.
     */
    private class MixerSourceInfo{
        public MixerSourceInfo(int enc){
            mixerPacketFactory = new MixerFrameFactory_impl(enc);
        }
        public synchronized MixerFrame getFirstMixerPacket(){
            return inPackets.pollFirst();
        }
        /**
         * Copies one encoded frame starting at off and returns its encoded length, so write can
         * advance by it. When 200 frames are already queued, the frame is built but not kept, and
         * -1 is returned.
         */
        public synchronized int addMixerPacket(byte[] data, int off){
            MixerFrame pkt = mixerPacketFactory.createFrame();
            pkt.writeEncodedData(data, off);
            if(inPackets.size() < MAX_PACKETS_IN_LIST){
                inPackets.addLast(pkt);
                return pkt.getEncodedDataLen();
            } else
                return -1;
        }
        public synchronized void flush(){
            inPackets.clear();
        }
        private final LinkedList<MixerFrame> inPackets = new LinkedList<MixerFrame>();
        final private MixerFrameFactory mixerPacketFactory;
    }
    
    /**
     * Connect, disconnect, lookup and the per-cycle sweep all synchronize on this map.
     */
    final private Map<MixerSource, MixerSourceInfo> sources;
    /**
     * Produces the raw frames that carry each mixed result to the output line.
     */
    final private MixerFrameFactory outMixerPacketFactory;

    private SourceDataLine outLine = null;
    /**
     * Volatile because stopMixer sets it from another thread, while both the run loop and write
     * poll it.
     */
    private volatile boolean isStopped = false;
    /**
     * Starts true, so the first frame with sound fires mxContinued.
     */
    private boolean isSilence = true;
    private MixerSink eventListener = null;
    
    /**
     * Returns an opened and started line, or null when the format is unsupported or opening fails;
     * run retries on null.
     */
    private SourceDataLine getOutLine() throws LineUnavailableException{
        DataLine.Info sourceLineInfo = new DataLine.Info(SourceDataLine.class, format);
        SourceDataLine l = null;
        if(AudioSystem.isLineSupported(sourceLineInfo)){
            try{
                l=(SourceDataLine)AudioSystem.getLine(sourceLineInfo);
                l.open(format);
                l.start();
            } catch(Exception e){
                logger.log(Level.WARNING,"Can''t open SourceLineInfo {0} {1}", new Object[] {getName(), e.getMessage()});
                l = null;
            }
        } else {
            logger.log(Level.SEVERE, "ERROR: SourceLineInfo not supported by this System.");
        }
        return l;
    }

    private MixerAudioLine_impl() {
        sources = new HashMap<MixerSource, MixerSourceInfo>();
        outMixerPacketFactory = new MixerFrameFactory_impl(MixerFrame.RAW_PACKET);
    }
    
    @Override
    public void setMixerSink(MixerSink eventListener){
        this.eventListener = eventListener;
    }
    
    /**
     * Adds sample i/2 of every input into mixed[j] as an int, so sums of several 16-bit values do
     * not wrap, and returns the largest absolute sum. Bytes are taken low at i and high at i+1,
     * which is little-endian like the output format. Each input needs at least 320 bytes;
     * getLinesList only passes exactly 320.
     */
    private int mixIt(int[] mixed, byte[][] raws){
        int j = 0;
        int max = 0;
        for(int i=0; i< 160*2; i+=2){  // '2' because we send 16 bit
            for(int k=0; k< raws.length; k++){
                short rawInt = TConversionTool.bytesToShort16(raws[k][i+1], raws[k][i]);
                mixed[j] += rawInt; //get (signed) 16 bit PCM
            }
            if(max < Math.abs(mixed[j]))
                max = Math.abs(mixed[j]);
            j++; // for next sample...
        }
        return max;
    }
    
    /**
     * Polls the head of every connected queue, so each source contributes at most one frame per
     * cycle. Empty queues are skipped. A polled frame whose raw data is null or not 320 bytes is
     * skipped for this cycle and is not requeued.
     */
    private List<byte[]> getLinesList(){
        List<byte[]> lines = new ArrayList<byte[]>();
        synchronized(sources){
            Collection<MixerSourceInfo> linkedLists = sources.values();
            if(linkedLists.isEmpty())
                return lines;
            for(MixerSourceInfo l : linkedLists){
                MixerFrame p = l.getFirstMixerPacket();
                if(p != null){
                    byte[] raw = p.readRawData();
                    if(raw!=null && raw.length == 320)  //sometimes we have some troubles
                        lines.add(raw);
                }
            }
        }
        return lines;
    }
    
    /**
     * Mixes one frame and rescales the whole frame by a single factor when the peak exceeds
     * Short.MAX_VALUE. Example: inputs 30000 and 20000 sum to 50000, so correct = 32767/50000 ≈
     * 0.655; that sample becomes 32767, and a sum of 10000 in the same frame becomes 6553. Without
     * overflow the factor stays 1 and samples pass unchanged.
     */
    private MixerFrame makeMixedPacket(List<byte[]> lines){
        // 160 samples of 2 bytes make 320 bytes, which is 20 ms at 8000 frames per second.
        int[] mixed = new int[160];
        Arrays.fill(mixed, 0);
        byte[][] linesData = new byte[lines.size()][];
        for(int i = 0; i < linesData.length; ++i)
            linesData[i] = lines.get(i);
        double maxValue = mixIt(mixed, linesData);
        double correct = 1;
        if (maxValue * correct > Short.MAX_VALUE)
            correct = Short.MAX_VALUE / maxValue;
        MixerFrame pkt = outMixerPacketFactory.createFrame();
        byte[] data = new byte[320];
        int j=0;
        for(int i =0; i<data.length; i+=2){
             short outputSample = (short) (mixed[j++] * correct);
             // Written little-endian (bigEndian false) to match format.
             TConversionTool.shortToBytes16(outputSample, data, i, false);
        }
        pkt.writeRawData(data, 0);
        return pkt;
    }
    
    /**
     * Fires listener events only when the state changes: silence to sound calls mxContinued, and
     * sound to silence calls mxPaused. Repeated calls with the same flag do nothing.
     */
    private void doEvent(boolean soundPresented){
        if(soundPresented){
            if(isSilence){
                isSilence = false;
                if(eventListener != null)
                    eventListener.mxContinued(this);
            }
        } else {
            if(!isSilence){
                isSilence = true;
                if(eventListener != null)
                    eventListener.mxPaused(this);
            }
        }
    }
    
    /**
     * Thread body: it opens the line with retries, then each cycle either mixes and writes one
     * frame or drains and flushes the line and sleeps. Any exception, including an interrupt
     * during sleep, ends the loop.
     */
    @Override
    public void run(){
        try{
            setPriority(Thread.MAX_PRIORITY);
            // Retry budget: a first attempt plus ten retries 100 ms apart. When the eleventh
            // attempt fails, i is 0, and the loop throws into the catch, which ends the thread.
            int i = 10;
            while((outLine=getOutLine()) == null){ //we can't start, but potentially can
                logger.log(Level.INFO, "We are waiting for the line and try again.");
                sleep(100);
                if(i-- == 0){  //we didn't good luck... nothing to do
                    logger.log(Level.SEVERE, "SourceLine for {0} unavailable!", getName());
                    throw new Exception("SourceLine unavailable!");
                }
            }
            // If i is still 10, the first attempt succeeded; otherwise at least one retry was
            // needed.
            if(i!=10)
                logger.log(Level.WARNING, "Line in {0} opened with problem...", getName());
            byte[] rawChunk;
            List<byte[]> lines;
            MixerFrame pkt;
            while(!isStopped){
                lines = getLinesList();
                if(!lines.isEmpty()){
                    pkt = makeMixedPacket(lines);
                    rawChunk = pkt.readRawData();
                    outLine.write(rawChunk, 0, rawChunk.length);
                } else {
                    // With nothing to mix, drain blocks until queued audio has played, then flush
                    // discards whatever remains.
                    outLine.drain();
                    outLine.flush();
                }
                doEvent(!lines.isEmpty()); //event only if has been changes
                if(!lines.isEmpty()){
                    if(eventListener != null)
                        eventListener.mxFrameReady(this);
                } else {
                    // Sleeps one frame's length before polling empty queues again. When frames are
                    // present there is no sleep, and pacing comes from outLine.write, which blocks
                    // while the line's buffer is full.
                    sleep(20);
                }
            }
        } catch(Exception e){
            logger.log(Level.INFO,"{0} exception with msg: {1}", new Object[] {getClass(), e.getMessage()});
        }
        // Reached after a normal stop and after an exception, so a listener that saw mxContinued
        // gets a matching mxPaused.
        doEvent(false);
        logger.log(Level.INFO,"Mixer for {0} is terminated.", new Object[]{getClass()});
    }
    
    @Override
    public void startMixer(){
        start();
    }
    
    /**
     * Order matters. The flag ends the run loop and any write in progress, join waits until no
     * cycle is still reading sources or the line, and only then are sources dropped and the line
     * closed.
     */
    @Override
    public void stopMixer() {
        isStopped = true;
        try {
            join();
        } catch (Exception e) {
            System.err.println(getClass().toString() + " Can't do join(): " + e.getMessage());
        }
        disconnectAllSources();
        outMixerPacketFactory.createFrame();
        if (outLine != null)
            outLine.close();
    }    
    /**
     * Returns false and keeps the existing queue when src is already connected. The source's
     * encoding is read once here and fixes its codec.
     */
    @Override
    public boolean connectSource(MixerSource src){
        synchronized(sources){
            if(!sources.containsKey(src)){
                sources.put(src, new MixerSourceInfo(src.getEncoding()));
                return true;
            }
            else
                return false;
        }
    }
    /**
     * Blocks the caller, checking every 20 ms, until the mixer has emptied src's queue. Returns at
     * once when src is not connected, and an interrupt ends the wait without notice.
     */
    public void waitWhileEmpty(MixerSource src){
        MixerSourceInfo info;
        synchronized(sources){
            info = sources.get(src);
        }
        if(info != null){
            try{
                while(!info.inPackets.isEmpty()){
                    sleep(20);
                }
            } catch(Exception e){}
        }
    }
    /**
     * Any frames still queued for the source are dropped with it. Returns whether it was
     * connected.
     */
    @Override
    public boolean disconnectSource(MixerSource src){
        boolean ret;
        synchronized(sources){
            ret = sources.remove(src) != null;
        }
        return ret;
    }
    
    @Override
    public int getSourcesNum(){
        return sources.size();
    }
    
    /**
     * Returns whether any source was connected before clearing.
     */
    @Override
    public boolean disconnectAllSources(){
        boolean ret;
        synchronized(sources){
            ret = !sources.isEmpty();
            sources.clear();
        }
        return ret;
    }
    
    /**
     * Cuts data into consecutive frames of the source's encoded length and queues them. It returns
     * quietly when the range is empty or src is not connected. Example with off 0, len 66 on a GSM
     * source: two 33-byte frames. When a queue is full, that source's whole backlog and the rest
     * of data are dropped, so it resumes with fresh audio instead of lagging up to 200 frames (4
     * s) behind.
     */
    @Override
    public void write(MixerSource src, byte[] data, int off, int len) throws InterruptedException {
        int dataLen = len-off;
        if(dataLen < 1)
            return;
        MixerSourceInfo info;
        synchronized(sources){
            info = sources.get(src);
        }
        if(info == null)
            return;
        int added;
        // Also stops early once stopMixer has set the flag.
        for(int i=0; i<dataLen && !isStopped; i+=added){
            added = info.addMixerPacket(data, off+i);
            if(added <= 0){
                logger.log(Level.WARNING, "Overflow from source {0}.", src.getName());
                info.flush();
                return;
            }
        }
    }
    
    @Override
    public int read(byte[] data, int off, int len) throws InterruptedException{
        return -1;
    }
    
    @Override
    public int available() {
       return -1;
    }
    
    /**
     * Does nothing before run has opened the line.
     */
    @Override
    public void drain() {
        if(outLine != null)
            outLine.drain();
    }
}
