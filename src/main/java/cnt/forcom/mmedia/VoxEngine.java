/*
 * Detects voice activity in 16-bit little-endian PCM buffers by comparing each sample's magnitude
 * with a threshold. A hold-over count keeps the active state through short quiet stretches.
 * voxAnalyze updates the state, the peak and the time of the last packet. A daemon timer shared by
 * all engines checks each engine once a second and runs its silence callback when more than a
 * second has passed since the last voxAnalyze call.
 */
package cnt.forcom.mmedia;

import java.util.Timer;
import java.util.TimerTask;

public class VoxEngine {

    private boolean isVOX = false;
    private short voxThreshold = 300;
    private volatile short lastMaxValue=0;
    /**
     * The hold-over is counted in samples, not time. After the last loud sample, 12000 quiet
     * samples must pass before isVOX turns false. The count carries over between calls.
     */
    private int falseTimeout=12000;
    private int falseTimeoutCnt=0;
    private volatile PacketsPauseCallBack callback = null;
    /**
     * One daemon thread for all engines, so dropped engines neither add threads nor keep the JVM
     * alive.
     */
    private static final Timer packetsPauseTimer = new Timer("VoxEngine", true);
    private volatile long lastPacketTimeMs = System.currentTimeMillis();
    
    public interface PacketsPauseCallBack{
        public void callback();
    }
    
    public VoxEngine(){

        packetsPauseTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // This fires on every one-second tick for as long as packets stay absent, not only
                // once. It also zeroes the reported peak.
                if (callback != null && lastPacketTimeMs + 1000 < System.currentTimeMillis()) {
                    callback.callback();
                    lastMaxValue = 0;
                }
            }
        }, 1000, 1000); 
    }
    
    public void setThreshold(short th) {
        voxThreshold = th;
    }

    public short getThreshold() {
        return voxThreshold;
    }
    
    public void setSilenceCallback(PacketsPauseCallBack callback){
        this.callback = callback;
    }
    
    public boolean isVOX() {
        return isVOX;
    }

    public short getLastMaxValue() {
        return lastMaxValue;
    }
    
    /**
     * Reads two bytes per step, so rawBuf must hold whole samples (an even length). A null buffer
     * returns the current state without resetting the peak or the packet time.
     */
    public boolean voxAnalyze(byte[] rawBuf) {

        if (rawBuf == null) return isVOX;
        int cnt=0;
        int number;
        lastMaxValue=0;
        int max = 0;
        lastPacketTimeMs = System.currentTimeMillis();
        
        // 16-bit little-endian samples
        while (cnt < rawBuf.length) {
            number = (short) ((rawBuf[cnt + 1] << 8) | (rawBuf[cnt] & 0xff));
            number = Math.abs(number);
            if (number > max) max = number;

            // Example with threshold 300: a sample of -500 has magnitude 500, so it reloads the
            // counter to 12000 and sets isVOX. Each later sample of 300 or less counts it down by
            // one.
            if (number > voxThreshold) {
                falseTimeoutCnt = falseTimeout;
                isVOX = true;
            } else if (falseTimeoutCnt != 0) {
                falseTimeoutCnt--;
            }
            else {
                isVOX = false;
            }

            cnt+=2;
        }

        // A full-scale negative sample has magnitude 32768, which a short can't hold.
        lastMaxValue = (short) Math.min(max, Short.MAX_VALUE);
        return isVOX;
    }
}
