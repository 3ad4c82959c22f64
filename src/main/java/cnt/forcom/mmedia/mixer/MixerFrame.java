/*
 * Contract for a timestamped frame holding separate encoded and raw payloads, plus the packet
 * codes that sources return from getEncoding().
 */
package cnt.forcom.mmedia.mixer;

public interface MixerFrame {
  public static final int FRAME_LEN_MS=20;

  /**
   * The mixer writer and the microphone source report RAW_PACKET; the line writer reports
   * GSM_PACKET or ULAW_PACKET.
   */
  public static final int RAW_PACKET=0;
  public static final int GSM_PACKET=1;
  public static final int ULAW_PACKET=5;

  public long getTimestamp();
  public void setTimestamp(long timestamp);

  public int getEncodedDataLen();
  public void writeEncodedData(byte[] buf,int len);
  public byte[] readEncodedData();

  public int getRawDataLen();
  public void writeRawData(byte[] buf,int len);
  public byte[] readRawData();

  
}
