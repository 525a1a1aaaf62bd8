package app.usb;

import android.annotation.TargetApi;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Build;

/**
 * A USB serial chip driver: opens the device, sets the chip to a baud rate and 8N1, and moves
 * bytes over the bulk endpoints of its data interface.
 */
public abstract class UsbDriver
{
  protected UsbDeviceWrapper usbDevice;
  protected UsbInterface dataInterface;
  private UsbEndpoint inEndpoint;
  private UsbEndpoint outEndpoint;
  /**
   * One IN packet; the bytes from packetPos up to packetEnd are still unread and carry over
   * between read calls.
   */
  private byte[] packet;
  private int packetPos;
  private int packetEnd;


  UsbDriver(UsbDeviceWrapper usbDevice)
  {
    this.usbDevice = usbDevice;
  }


  /**
   * Sends the chip's set-up requests; false when one of them failed.
   */
  protected abstract boolean setUp(int baudRate);


  /**
   * Bytes at the start of every IN packet that are not data.
   */
  protected int getHeaderLength()
  {
    return 0;
  }


  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  private static UsbEndpoint findBulkEndpoint(UsbInterface usbInterface, int direction)
  {
    for (int i = 0; i < usbInterface.getEndpointCount(); i++)
    {
      UsbEndpoint endpoint = usbInterface.getEndpoint(i);
      if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction)
        return endpoint;
    }
    return null;
  }


  /**
   * The first interface of this class (of any class when negative) with a bulk IN and a bulk OUT
   * endpoint, or null.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  protected UsbInterface findInterface(int interfaceClass)
  {
    for (int i = 0; i < usbDevice.getInterfaceCount(); i++)
    {
      UsbInterface usbInterface = usbDevice.getInterface(i);
      if ((interfaceClass < 0 || usbInterface.getInterfaceClass() == interfaceClass)
          && findBulkEndpoint(usbInterface, UsbConstants.USB_DIR_IN) != null
          && findBulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT) != null)
        return usbInterface;
    }
    return null;
  }


  protected UsbInterface findDataInterface()
  {
    return findInterface(-1);
  }


  public boolean isSupported()
  {
    return findDataInterface() != null;
  }


  /**
   * A control transfer of the buffer's length; false when it failed.
   */
  protected boolean control(int requestType, int request, int value, int index, byte[] buffer)
  {
    // A negative result from controlTransfer means failure; each request waits at most 1000 ms.
    return usbDevice.controlTransfer(requestType, request, value, index, buffer, (buffer == null ? 0 : buffer.length), 1000) >= 0;
  }


  /**
   * The CDC line coding for the baud rate and 8N1: the rate in 32-bit little endian, one stop
   * bit, no parity, 8 data bits.
   */
  protected static byte[] lineCoding(int baudRate)
  {
    // Example: 115200 = 0x0001C200 gives 00 C2 01 00 00 00 08.
    return new byte[] { (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24), 0, 0, 8 };
  }


  /**
   * Async, as UsbDeviceWrapper.connect. A failed set-up closes the device.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  public void open(final int baudRate, final UsbCallback callback)
  {
    usbDevice.connect(new UsbCallback() {
      @Override
      public void onSuccess() {
        dataInterface = findDataInterface();
        if (!usbDevice.claimInterface(dataInterface))
        {
          close();
          callback.onError("USB_CLAIM_INTERFACE_FAILED");
          return;
        }
        inEndpoint = findBulkEndpoint(dataInterface, UsbConstants.USB_DIR_IN);
        outEndpoint = findBulkEndpoint(dataInterface, UsbConstants.USB_DIR_OUT);
        // The buffer is sized to the endpoint's maximum packet size, so one bulk request receives
        // one whole packet.
        packet = new byte[inEndpoint.getMaxPacketSize()];
        // set-up runs after the claim because some drivers address the data interface's id.
        if (!setUp(baudRate))
        {
          close();
          callback.onError("USB_CONTROL_TRANSFER_FAILED");
          return;
        }
        callback.onSuccess();
      }

      @Override
      public void onError(String error) {
        callback.onError(error);
      }
    });
  }


  /**
   * Blocks for one IN packet when none is left over. Returns the bytes copied, or -1 once the
   * device failed or was closed.
   */
  public int read(byte[] buffer, int offset, int length)
  {
    if (packetPos >= packetEnd)
    {
      // A timeout of 0 blocks until a packet arrives.
      int n = usbDevice.queueBulkRequest(inEndpoint, packet, packet.length, 0);
      if (n < 0)
        return -1;
      // min() covers packets shorter than the header. A packet of header bytes only, such as
      // FTDI's two status bytes, makes this call return 0, not -1.
      packetPos = Math.min(getHeaderLength(), n);
      packetEnd = n;
    }
    // When the caller asks for less than is left, the remainder is returned by the next calls
    // without a new request.
    int count = Math.min(length, packetEnd - packetPos);
    System.arraycopy(packet, packetPos, buffer, offset, count);
    packetPos += count;
    return count;
  }


  /**
   * Returns false when the transfer failed.
   */
  public boolean write(byte[] buffer, int offset, int length)
  {
    byte[] data = buffer;
    // The transfer starts at index 0, so a nonzero offset needs a copy; with offset 0 the buffer
    // is passed as is and only length bytes are sent.
    if (offset != 0)
    {
      data = new byte[length];
      System.arraycopy(buffer, offset, data, 0, length);
    }
    return usbDevice.bulkTransfer(outEndpoint, data, length, 1000) >= 0;
  }


  public void close()
  {
    usbDevice.close();
  }


  public String getManufacturerName()
  {
    return usbDevice.getManufacturerName();
  }


  public String getProductName()
  {
    return usbDevice.getProductName();
  }
}
