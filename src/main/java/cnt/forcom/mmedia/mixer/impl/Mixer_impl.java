/*
 * Mixes 16-bit audio from several connected sources into one output stream on its own thread.
 * Producers call write, which cuts encoded bytes into frames and queues up to 200 per source.
 * About every 20 ms, run takes the first frame of each source, decodes it, sums the samples,
 * scales the sum down if it would clip, encodes the result and puts it on a bounded output queue
 * that read drains. The sink is told when output resumes, about each ready frame, and when output
 * falls silent. The sources map is the shared state, and it is locked while frames are taken or
 * sources change.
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
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tritonus.share.sampled.TConversionTool;

public class Mixer_impl extends Thread implements Mixer {

    /**
     * Used when no sink is set, so doEvent can call the sink without null checks; each callback
     * does nothing.
     */
    private static final MixerSink NullSink = new MixerSink() {
        @Override
        public void mxFrameReady(Mixer src) {
        }

        @Override
        public void mxPaused(Mixer src) {
        }

        @Override
        public void mxContinued(Mixer src) {
        }
    };
    /**
     * A cycle clears the whole output queue when the oldest frame in it is older than this, so a
     * reader that fell behind gets current audio instead of a stale backlog.
     */
    private static final int TIMESTAMP_TIMEOUT_MS = 600;
    /**
     * Frames that wait longer than this in the input or output queues are logged as late;
     * timestamps are only taken while WARNING logging is on.
     */
    private static final int TIMESTAMP_LATENCY_WARNING_MS = 400;
    private static final Logger logger = Logger.getLogger("Main");

    /**
     * Per-source queue of encoded frames: write adds on the caller's thread and the mixer thread
     * polls, so each method locks the instance; each source has its own factory for its own
     * encoding.
     */
    private class MixerSourceInfo {

        final LinkedList<MixerFrame> frameList = new LinkedList<>();
        private final MixerFrameFactory mixerPacketFactory;

        public MixerSourceInfo(int enc) {
            this.mixerPacketFactory = new MixerFrameFactory_impl(enc);
        }

        public synchronized MixerFrame getFirstMixerFrame() {
            return frameList.pollFirst();
        }

        /**
         * Builds one frame from data at off, letting the frame take one encoded frame's worth of
         * bytes, and returns that count so write can step through the buffer; returns -1 without
         * queuing when 200 frames already wait, and the frame is built either way.
         */
        public synchronized int addMixerPacket(byte[] data, int off, long timestamp) {
            MixerFrame frame = mixerPacketFactory.createFrame();
            frame.writeEncodedData(data, off);
            // A timestamp of zero or less is not set on the frame.
            if (timestamp > 0) {
                frame.setTimestamp(timestamp);
            }
            if (frameList.size() < MAX_PACKETS_IN_LIST) {
                frameList.addLast(frame);
                return frame.getEncodedDataLen();
            } else {
                return -1;
            }
        }

        public synchronized void flush() {
            frameList.clear();
        }
    }

    public static final int MAX_PACKETS_IN_LIST = 200;
    /**
     * Keyed by source object; write, connect, disconnect and getLinesList lock on it.
     */
    private final Map<MixerSource, MixerSourceInfo> sources;
    /**
     * Holds at most 100 mixed frames; when full, run drops the oldest to make room.
     */
    private final ArrayBlockingQueue<MixerFrame> outQueue;
    private final MixerFrameFactory outMixerFrameFactory;
    private volatile boolean isStopped = false;
    /**
     * Changed only from run's thread, so doEvent reports start and pause once per change rather
     * than on every cycle.
     */
    private boolean isSilence = true;
    private MixerSink sink = NullSink;
    /**
     * Sizes of one output frame, taken from a sample frame: every input line must decode to
     * rawFrameDataLen bytes, and read works in multiples of encodedFrameDataLen.
     */
    private final int rawFrameDataLen;
    private final int encodedFrameDataLen;

    public Mixer_impl(int enc) {
        sources = new HashMap<>();
        outQueue = new ArrayBlockingQueue<>(100);
        outMixerFrameFactory = new MixerFrameFactory_impl(enc);

        MixerFrame sampleFrame = outMixerFrameFactory.createFrame();
        rawFrameDataLen = sampleFrame.getRawDataLen();
        encodedFrameDataLen = sampleFrame.getEncodedDataLen();
    }

    public void setMixerSink(MixerSink sink) {
        this.sink = sink;
        // Null restores the no-op sink.
        if (this.sink == null) {
            this.sink = NullSink;
        }
    }

    /**
     * Sums the little-endian 16-bit samples of the first rawsLenght arrays into mixed, one int per
     * sample so sums past the short range are kept, and returns the largest absolute sum; mixed
     * must start at zero. Example: samples 20000 and 15000 at one position give 35000.
     */
    private int mixIt(int[] mixed, byte[][] raws, int rawsLenght) {
        int j = 0;
        int len = mixed.length * 2;

        int max = 0;
        for (int i = 0; i < len; i += 2) {
            for (int k = 0; k < rawsLenght; k++) {
                // The high byte shifts in with its sign and the low byte is masked to unsigned;
                // the cast to short keeps the sample's sign.
                mixed[j] += (short) ((raws[k][i + 1] << 8) | (raws[k][i] & 0xff));
            }

            int abs = (mixed[j] < 0) ? -mixed[j] : mixed[j];
            if (max < abs) {
                max = abs;
            }
            j++;
        }

        return max;
    }

    /**
     * Takes at most one frame from each source's queue and returns the decoded sample arrays of
     * those that had one, so a source with nothing queued does not hold back the rest; an empty
     * list means nothing to mix this cycle.
     */
    private List<byte[]> getLinesList() {
        ArrayList<byte[]> lines = new ArrayList<>();

        synchronized (sources) {
            Collection<MixerSourceInfo> linkedLists = sources.values();

            if (linkedLists.isEmpty()) {
                return lines;
            }

            int rawLen = this.rawFrameDataLen;
            long timenow = -1;

            if (logger.isLoggable(Level.WARNING)) {
                timenow = System.currentTimeMillis();
            }

            for (MixerSourceInfo info : linkedLists) {
                // Stopping mid-pass returns an empty list, so run treats the cycle as silence and
                // then leaves its loop.
                if (isStopped) {
                    return new ArrayList<>();
                }

                MixerFrame frame = info.getFirstMixerFrame();

                if (frame == null) {
                    continue;
                }

                if (logger.isLoggable(Level.WARNING)) {
                    long ts = frame.getTimestamp();
                    if (ts + TIMESTAMP_LATENCY_WARNING_MS < timenow) {
                        logger.log(Level.WARNING, "Packet in IN mixing queue have {0} latency.", (timenow - ts));
                    }
                }
                byte[] raw = frame.readRawData();
                // Frames that fail to decode or decode to a length other than an output frame are
                // dropped, since mixIt reads a fixed length from every line.
                if (raw == null || raw.length != rawLen) {
                    continue;
                }

                lines.add(raw);
            }
        }

        return lines;
    }

    /**
     * Reused across cycles by run's thread only; slots past the current line count keep arrays
     * from earlier cycles, but mixIt reads only the first count.
     */
    private byte[][] linesData = null;
    private int[] mixed = null;

    private MixerFrame makeMixedPacket(List<byte[]> lines) {
        if (mixed == null) {
            mixed = new int[this.rawFrameDataLen / 2];
        }

        Arrays.fill(mixed, 0);

        if (linesData == null) {
            linesData = new byte[256][];
        }
        int linesDataLength = lines.size();

        for (int i = 0; i < linesDataLength; i++) {
            linesData[i] = lines.get(i);
        }

        double maxValue = mixIt(mixed, linesData, linesDataLength);
        double correct = 1;

        //scale to max short
        if (maxValue * correct > Short.MAX_VALUE) {
            // Every sample is scaled by one factor so the peak lands on Short.MAX_VALUE. Example:
            // a peak of 40000 gives 32767 / 40000 ≈ 0.819, so 40000 becomes 32767 and 20000
            // becomes 16383.
            correct = Short.MAX_VALUE / maxValue;
        }

        MixerFrame pkt = outMixerFrameFactory.createFrame();
        byte[] data = new byte[pkt.getRawDataLen()];

        for (int i = 0, j = 0; i < data.length; i += 2) {
            // The double product is truncated toward zero, and the bytes are written little-endian
            // to match how mixIt reads them.
            short s = (short) (mixed[j++] * correct);
            TConversionTool.shortToBytes16(s, data, i, false);
        }
        pkt.writeRawData(data, 0);

        // The timestamp feeds the output latency warning and run's stale-queue check; with WARNING
        // logging off it is not set.
        if (logger.isLoggable(Level.WARNING)) {
            long timenow = System.currentTimeMillis();
            pkt.setTimestamp(timenow);
        }

        return pkt;
    }

    /**
     * Reports sound and silence to the sink: mxContinued once when output resumes, mxFrameReady on
     * every cycle that queued a frame, and mxPaused once when a cycle had nothing. Only
     * mxFrameReady is guarded, so an exception from the other two reaches run's handler and ends
     * the loop.
     */
    private void doEvent(boolean sound) {
        if (sound) {
            if (isSilence) {
                isSilence = false;
                sink.mxContinued(this);
            }
            try {
                sink.mxFrameReady(this);
            } catch (Exception ex) {
                logger.log(Level.WARNING, "{0} exception in MixerEventListener with msg: {1}", new Object[]{ex.getClass(), ex.getMessage()});
            }
        } else {
            if (!isSilence) {
                isSilence = true;
                sink.mxPaused(this);
            }
        }
    }

    @Override
    public void run() {
        try {
            setPriority(Thread.MAX_PRIORITY);

            while (!isStopped) {
                // Taken before the work so the sleep below keeps each cycle near 20 ms.
                long startTimeMs = System.currentTimeMillis();
                List<byte[]> lines = getLinesList();
                if (!lines.isEmpty()) {
                    MixerFrame pkt = makeMixedPacket(lines);

                    // peek gives the oldest queued frame; if it has waited over 600 ms the whole
                    // backlog is dropped. A timestamp of zero or less means none was set, so the
                    // check is skipped.
                    MixerFrame lastPkt = outQueue.peek();
                    if (lastPkt != null) {
                        long ts = lastPkt.getTimestamp();
                        if (ts > 0 && ts + TIMESTAMP_TIMEOUT_MS < startTimeMs) {
                            outQueue.clear();
                        }
                    }
                    // Queue full: drop the oldest frame so the newest audio gets in.
                    if (!outQueue.offer(pkt)) {
                        outQueue.poll();
                        outQueue.offer(pkt);
                    }
                }

                doEvent(!lines.isEmpty());

                long endTimeMs = System.currentTimeMillis();
                // Sleeps only for the rest of the period: a cycle that took 5 ms sleeps 15, and
                // one that took 20 ms or more starts the next cycle at once.
                long sleepTimeMs = 20L - (endTimeMs - startTimeMs);
                if (sleepTimeMs > 0) {
                    sleep(sleepTimeMs);
                }
            }
        } catch (Exception ex) {
            // An interrupt during sleep or an exception from mixing or the sink ends the loop
            // here.
            logger.log(Level.INFO, "{0} exception with msg: {1}", new Object[]{ex.getClass(), ex.getMessage()});
        }

        // Sends mxPaused if output was active, and sets isStopped so read returns -1 even when the
        // loop ended by an exception.
        doEvent(false);
        logger.log(Level.INFO, "Mixer for {0} is terminated.", new Object[]{getClass()});
        isStopped = true;
    }

    @Override
    public void startMixer() {
        start();
    }

    @Override
    public void stopMixer() {
        // run sees the flag at its next check, and join waits for it to finish that cycle; an
        // unstarted thread returns from join at once.
        isStopped = true;
        try {
            join();
        } catch (Exception ex) {
            logger.log(Level.INFO, " Can''t do join(): {0}", ex.getMessage());
        }

        disconnectAllSources();

        // A fresh frame is queued after stopping to wake a reader blocked in read's take(); the
        // oldest frame is dropped if the queue is full.
        MixerFrame pkt = outMixerFrameFactory.createFrame();
        if (!outQueue.offer(pkt)) {
            outQueue.poll();
            outQueue.offer(pkt);
        }
    }

    @Override
    public boolean connectSource(MixerSource src) {
        synchronized (sources) {
            if (!sources.containsKey(src)) {
                // Each source gets its own queue and decoder for the encoding it reports at
                // connect time; connecting the same source again returns false and keeps its
                // queue.
                sources.put(src, new MixerSourceInfo(src.getEncoding()));
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean disconnectSource(MixerSource src) {
        boolean ret;
        synchronized (sources) {
            // Frames still queued for the source are dropped with its entry.
            ret = (sources.remove(src) != null);
        }
        return ret;
    }

    @Override
    public int getSourcesNum() {
        return sources.size();
    }

    @Override
    public boolean disconnectAllSources() {
        boolean ret;
        synchronized (sources) {
            ret = !sources.isEmpty();
            sources.clear();
        }
        return ret;
    }

    @Override
    public void write(MixerSource src, byte[] data, int off, int len) throws InterruptedException {
        // len is used as an end position, so bytes off through len - 1 are written; an empty or
        // inverted range does nothing, as does data from a source that isn't connected.
        int dataLen = len - off;

        if (dataLen < 1) {
            return;
        }

        MixerSourceInfo info;
        synchronized (sources) {
            info = sources.get(src);
        }
        if (info == null) {
            return;
        }

        // -1 means no timestamp, which addMixerPacket skips.
        long timestamp = -1;
        if (logger.isLoggable(Level.WARNING)) {
            timestamp = System.currentTimeMillis();
        }

        // Each pass queues one frame and advances by the bytes that frame took. Example: with
        // 160-byte encoded frames, 480 bytes become three frames.
        for (int i = 0, added; i < dataLen && !isStopped; i += added) {
            added = info.addMixerPacket(data, off + i, timestamp);
            // A zero result is handled like -1, which also keeps the loop from repeating without
            // advancing.
            if (added <= 0) {
                // if buffer is full remove all packets from current source
                logger.log(Level.WARNING, "Overflow from source {0}.", src.getName());
                info.flush();
                return; // <- if return happen - all output data ignored.
            }
        }
    }

    @Override
    public int available() {
        // Counts only whole frames waiting in the output queue, in encoded bytes.
        return outQueue.size() * this.encodedFrameDataLen;
    }

    @Override
    public void drain() {
        outQueue.clear();
    }

    /**
     * Fills data from off up to the end position len with whole encoded frames, blocking in take()
     * until enough are queued. The range must be a positive multiple of one frame: with 160-byte
     * frames, off 0 and len 480 read three frames, while len 500 returns -1 at once.
     */
    @Override
    public int read(byte[] data, int off, int len) throws InterruptedException {
        int chunkLen = this.encodedFrameDataLen;
        if (len - off < chunkLen || (len - off) % chunkLen != 0) {
            return -1;
        }

        int bytes = 0;
        long timenow = -1;

        // Taken once, so each frame's latency in this call is measured against the call's start.
        if (logger.isLoggable(Level.WARNING)) {
            timenow = System.currentTimeMillis();
        }

        do {
            // Checked before each take so a stopped mixer returns -1 rather than blocking; a
            // reader already waiting is woken by the frame stopMixer queues.
            if (isStopped) {
                return -1;
            }

            MixerFrame frame = outQueue.take();

            if (frame == null) {
                Thread.sleep(20);
                continue;
            }

            if (logger.isLoggable(Level.WARNING)) {
                long ts = frame.getTimestamp();
                if (ts + TIMESTAMP_LATENCY_WARNING_MS < timenow) {
                    logger.log(Level.WARNING, "Packet in OUT mixing queue have {0} latency.", (timenow - ts));
                }
            }

            byte[] encodedData = frame.readEncodedData();
            if (encodedData == null) {
                return -1;
            }
            System.arraycopy(encodedData, 0, data, off + bytes, encodedData.length);
            bytes += encodedData.length;

        } while (bytes < (len - off));

        return bytes;
    }
}
