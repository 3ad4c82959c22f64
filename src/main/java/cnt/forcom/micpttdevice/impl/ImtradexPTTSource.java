/*
 * Watches a USB HID push-to-talk device through hidapi and turns its reports into pressed and
 * released calls on listeners. The first addPTTSourceListener starts a thread that lists devices
 * to learn the product id, retries opening the device, and then polls reports, notifying listeners
 * on each change of state. close stops the poll with the volatile isStopped flag and an interrupt,
 * and the thread then closes the device. getAvailablePTTSources reports whether a device with
 * VENDOR_ID is plugged in, and gives none if the native library failed to load.
 */
package cnt.forcom.micpttdevice.impl;

import cnt.forcom.micpttdevice.PTTSource;

import com.codeminders.hidapi.HIDDevice;
import com.codeminders.hidapi.HIDDeviceInfo;
import com.codeminders.hidapi.HIDManager;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * PTT источник который генерирует события нажатия и отпускания PTT
 *
 */
public class ImtradexPTTSource implements PTTSource
{

  /**
   * Its initializer comes before the static block at the end of the class; static initialisers run
   * in textual order, so the block's true is kept.
   */
  private static boolean jniLoaded = false;
  private static final Logger logger = Logger.getLogger("Main");
  private static final long READ_UPDATE_DELAY_MS = 50;
  private static final int VENDOR_ID = 0x22B6;
  /**
   * Not final: listDevices replaces it with the product id of the last listed device with
   * VENDOR_ID, and it stays 0 if there is none. It is shared by all instances.
   */
  private static int PRODUCT_ID = 0x0000;
  private static final int BUFSIZE = 2048;

  private static void listDevices()
  {
    String property = System.getProperty("java.library.path");
    System.err.println(property);
    try
    {
      HIDManager manager = HIDManager.getInstance();

      HIDDeviceInfo[] devs = manager.listDevices();
      logger.log(Level.INFO, "Devices:\n\n");
      for (int i = 0; i < devs.length; i++)
      {
        if (devs[i].getVendor_id() == VENDOR_ID)
        {
          PRODUCT_ID = devs[i].getProduct_id();
        }
        logger.log(Level.INFO, "{0}.\t{1}\n", new Object[]
                   {
                       i, devs[i]
                   });
      }
      System.gc();
    }
    catch (IOException e)
    {
      logger.log(Level.SEVERE, e.getMessage());
    }
  }

  private static boolean pttSourceIsConnected()
  {
    if (!jniLoaded)
    {
      return false;
    }
    try
    {
      HIDManager manager = HIDManager.getInstance();

      HIDDeviceInfo[] devs = manager.listDevices();
      for (int i = 0; i < devs.length; i++)
      {
        if (devs[i].getVendor_id() == VENDOR_ID)
        {
          return true;
        }
      }
      System.gc();
    }
    catch (IOException e)
    {
      logger.log(Level.SEVERE, e.getMessage());
    }
    return false;
  }

  private volatile boolean isStopped = false;
  /**
   * Touched only on the read thread. It makes each press or release fire once, however many
   * identical reports arrive.
   */
  private boolean ptt = false;
  private final Collection<PTTSourceListener> listeners;

  /**
   * Started by the first addPTTSourceListener, and only then: a Thread can be started only once.
   */
  private Thread readThread = new Thread()
  {
    @Override
    public void run()
    {
      ImtradexPTTSource.this.run();
    }
  };

  private void pressed()
  {
    for (PTTSourceListener e : listeners)
    {
      e.pressed();
    }
  }

  private void released()
  {
    for (PTTSourceListener e : listeners)
    {
      e.released();
    }
  }
  private HIDDevice dev = null;

  private void run()
  {
    // Up to 10 open attempts one second apart; after that, the thread ends quietly.
    int rtrs = 10;
    listDevices();

    try
    {
      HIDManager hid_mgr = HIDManager.getInstance();
      while (true)
      {
        if (dev != null)
        {
          logger.log(Level.INFO, "Manufacturer: {0}\n", dev.getManufacturerString());
          logger.log(Level.INFO, "Product: {0}\n", dev.getProductString());
          logger.log(Level.INFO, "Serial Number: {0}\n", dev.getSerialNumberString());

          try
          {
            byte[] buf = new byte[BUFSIZE];

            dev.enableBlocking();

            while (!isStopped)
            {
              // Waits up to one second for a report, so a stop is seen within about a second plus
              // the 50 ms pause.
              int len = dev.readTimeout(buf, 1000);
              // A report whose first byte is 1 means pressed; any other value means released.
              if (len > 0)
              {
                // если нажата PTT
                if (buf[0] == 1)
                {
                  // если ptt ещё не нажимали
                  if (!ptt)
                  {
                    ptt = true;
                    pressed();
                  }
                }
                else
                {
                  // если PTT уже были нажаты
                  if (ptt)
                  {
                    ptt = false;
                    released();
                  }
                }

              }

              try
              {
                Thread.sleep(READ_UPDATE_DELAY_MS);
              }
              catch (InterruptedException e)
              {
                // An interrupt from close surfaces here and is only logged. The loop ends through
                // isStopped, which close sets before interrupting.
                logger.log(Level.SEVERE, e.getMessage());
              }
            }
          }
          finally
          {
            // Runs on stop and on read errors, closing the device and releasing the HID manager
            // before the thread ends.
            dev.close();
            hid_mgr.release();
            System.gc();
          }
          return;
        }

        dev = hid_mgr.openById(VENDOR_ID, PRODUCT_ID, null);
        if (dev == null)
        {
          logger.log(Level.SEVERE, "Can''t open HID device with VENDOR_ID = {0} and PRODUCT_ID = {1}\n",
                     new Object[]
                     {
                         VENDOR_ID, PRODUCT_ID
                     });
        }
        // An interrupt during this wait ends run through the catch below.
        Thread.sleep(1000);
        --rtrs;
        if (rtrs == 0 && dev == null)
        {
          return;
        }
      }
    }
    catch (IOException e)
    {
      logger.log(Level.SEVERE, e.getMessage());
    }
    catch (InterruptedException e)
    {
      logger.log(Level.SEVERE, e.getMessage());
    }
  }

  /**
   * создание ImtradexPTTSource
   */
  public ImtradexPTTSource()
  {
    // Added and removed on the caller's thread while the read thread iterates it.
    this.listeners = new CopyOnWriteArrayList<PTTSourceListener>();
  }

  @Override
  public void addPTTSourceListener(PTTSourceListener l)
  {
    // The thread starts before the null check, so even a rejected call begins polling.
    if (readThread.getState() == Thread.State.NEW)
    {
      readThread.start();
    }
    if (l == null)
    {
      throw new IllegalArgumentException("l == null");
    }
    listeners.add(l);
  }

  @Override
  public void close()
  {
    this.isStopped = true;
    // A running read thread closes the device itself once its read returns.
    if (dev != null && !readThread.isAlive())
    {
      try
      {
        dev.close();
      }
      catch (IOException ex)
      {
        logger.log(Level.SEVERE, null, ex);
      }
    }
    // Clearing stops events that a still-running thread could fire before it sees isStopped.
    listeners.clear();
    readThread.interrupt();
  }

  @Override
  public void removePTTSourceListener(PTTSourceListener l)
  {
    if (l == null)
    {
      throw new IllegalArgumentException("l == null");
    }
    listeners.remove(l);
  }

  @Override
  public void setPttLED(boolean state)
  {
  }

  // загружаем библиотеку hidapi-jni
  static
  {
    try
    {
      System.loadLibrary("hidapi-jni");
      jniLoaded = true;
    }
    catch (UnsatisfiedLinkError ex)
    {
      logger.log(Level.WARNING, "Can't load hidapi-jni.");
      System.err.println("Can't load hidapi-jni.");
    }
  }

  /**
   * Returns one display name if a device with VENDOR_ID is listed, else an empty array; the name
   * is not used to open anything.
   */
  static public String[] getAvailablePTTSources()
  {
    String[] av;
    if (pttSourceIsConnected())
    {
      av = new String[1];
      av[0] = "КД-01I";
    }
    else
    {
      av = new String[0];
    }
    return av;
  }
}
