package app.usb;

/**
 * FTDI chips (vendor 0x0403), set up through vendor requests. Every IN packet starts with two
 * modem-status bytes.
 */
public class FtdiDriver extends UsbDriver
{
  private static final int[] FRACTIONS = { 0, 3, 2, 4, 1, 5, 6, 7 };


  FtdiDriver(UsbDeviceWrapper usbDevice)
  {
    super(usbDevice);
  }


  /**
   * The FT232R/BM baud value: the divisor of 3 MHz in eighths, with the fraction coded in bits
   * 14 to 16.
   */
  static int baudValue(int baudRate)
  {
    // Adding baudRate before dividing by 2 * baudRate rounds to the nearest eighth. For 115200:
    // 48115200 / 230400 = 208.
    int divisor3 = (48000000 + baudRate) / (2 * baudRate);
    // 208 >> 3 = 26 and 208 & 7 = 0, giving 0x1A. For 9600: 2500 >> 3 = 0x138, and fraction 4
    // codes as 1 << 14, giving 0x4138.
    int value = (divisor3 >> 3) | (FRACTIONS[divisor3 & 7] << 14);
    // Divisors 1 and 1.5 have their own codes, 0 and 1.
    if (value == 1)
      value = 0;
    else if (value == 0x4001)
      value = 1;
    return value;
  }


  @Override
  protected boolean setUp(int baudRate)
  {
    int value = baudValue(baudRate);
    return control(0x40, 0, 0, 0, null)              // reset
        && control(0x40, 1, 0x0303, 0, null)         // DTR and RTS on
        && control(0x40, 3, value & 0xFFFF, value >> 16, null)
        && control(0x40, 4, 8, 0, null);             // 8N1
  }


  @Override
  protected int getHeaderLength()
  {
    return 2;
  }
}
