/*
 * Handles a serial PTT link. connect sets the port to 115200 baud, 8 data bits, 1 stop bit and no
 * parity, and registers a SerialReader for data-available events. On each event the reader drains
 * the input in 5-byte reads, passes frames starting with 0xAA to the listener from
 * setPortReceiveListener, and writes a reply. The listener must be set before data arrives, as it
 * is called without a check.
 */
package cnt.forcom.micpttdevice.impl;

import gnu.io.CommPort;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class COMPortReaderPSB
{

  private static final Logger logger = Logger.getLogger("Main");
  private ComPortReceiveListener portReceiveListener = null;
  private OutputStream out;
  private SerialPort serialPort = null;

  /**
   * A port that is not a SerialPort is left untouched, with no error.
   */
  void connect(CommPort commPort, int speed) throws Exception
  {

    if (commPort instanceof SerialPort)
    {
      serialPort = (SerialPort) commPort;
      // скорость порта всегда 115200, параметр speed не используется
      serialPort.setSerialPortParams(115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
      this.out = serialPort.getOutputStream();
      InputStream in = serialPort.getInputStream();

      serialPort.addEventListener(new SerialReader(in));
      serialPort.notifyOnDataAvailable(true);
    }
  }

  public class SerialReader implements SerialPortEventListener
  {

    private InputStream in;
    private byte[] buffer = new byte[5];

    public SerialReader(InputStream in)
    {
      this.in = in;
    }

    @Override
    public void serialEvent(SerialPortEvent event)
    {
      int data;

      try
      {

        // A read of fewer than 5 bytes, or with another header, is dropped. The loop ends when
        // read returns 0 or -1.
        while ((data = in.read(buffer, 0, buffer.length)) > 0)
        {
          // пакет из 5 байт с заголовком 0xAA, в ответ отправляется 0xF0
          if ((data == 5) && (buffer[0] == (byte) 0xAA))
          {
            // The same buffer is then overwritten with the reply, so a listener must copy any
            // bytes it keeps before returning.
            portReceiveListener.byteArrayReceived(buffer);
            buffer[0] = -16;
            buffer[1] = 0;
            buffer[2] = 0;
            buffer[3] = 0;
            buffer[4] = 0;
            out.write(buffer);
          }
        }

      }
      catch (Exception e)
      {
        logger.log(Level.SEVERE, null, e);
      }
      finally
      {
        // Logged after every event, not only on failure.
        logger.log(Level.WARNING, "{0} - stopped", COMPortReaderPSB.class.getCanonicalName());
      }
    }
  }

  public interface ComPortReceiveListener
  {

    void byteArrayReceived(byte[] bytes);
  }

  public void setPortReceiveListener(ComPortReceiveListener portReceiveListener)
  {
    this.portReceiveListener = portReceiveListener;
  }

  public void close()
  {
    if (serialPort != null)
    {
      serialPort.close();
    }
  }
}
