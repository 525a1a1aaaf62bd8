/*
 * Sets up the chip by sending a fixed run of one-byte vendor reads and vendor writes, then CDC
 * line coding and DTR/RTS to interface 0.
 */
package app.usb;

/**
 * Prolific PL2303 chips (vendor 0x067B): a vendor start-up sequence, then CDC class requests.
 */
public class Pl2303Driver extends UsbDriver
{
  Pl2303Driver(UsbDeviceWrapper usbDevice)
  {
    super(usbDevice);
  }


  /**
   * The byte read back goes into a buffer that is thrown away; only whether the transfer succeeded
   * counts.
   */
  private boolean vendorRead(int value)
  {
    return control(0xC0, 0x01, value, 0, new byte[1]);
  }


  private boolean vendorWrite(int value, int index)
  {
    return control(0x40, 0x01, value, index, null);
  }


  @Override
  protected boolean setUp(int baudRate)
  {
    // The && chain stops at the first failed transfer, so later requests are never sent and setUp
    // returns false. At 115200 the log ends with 21 20 0 0 00c20100000008 and 21 22 3 0.
    return vendorRead(0x8484) && vendorWrite(0x0404, 0) && vendorRead(0x8484) && vendorRead(0x8383)
        && vendorRead(0x8484) && vendorWrite(0x0404, 1) && vendorRead(0x8484) && vendorRead(0x8383)
        && vendorWrite(0x0000, 1) && vendorWrite(0x0001, 0) && vendorWrite(0x0002, 0x44)
        && control(0x21, 0x20, 0, 0, lineCoding(baudRate))    // SET_LINE_CODING
        && control(0x21, 0x22, 0x03, 0, null);                // DTR and RTS
  }
}
