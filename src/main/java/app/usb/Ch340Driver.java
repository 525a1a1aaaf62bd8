package app.usb;

/**
 * WCH CH340/CH341 chips (vendor 0x1A86), set up through vendor requests and chip registers.
 */
public class Ch340Driver extends UsbDriver
{
  Ch340Driver(UsbDeviceWrapper usbDevice)
  {
    super(usbDevice);
  }


  /**
   * Register 0x1312 gets the first value, register 0x0F2C the second.
   */
  static int[] baudRegisters(int baudRate)
  {
    // Example for 115200: 1532620800 / 115200 = 13304, which is not above 0xFFF0, so divisor stays
    // 3. A rate of 0 divides by zero.
    int factor = 1532620800 / baudRate;
    int divisor = 3;
    while (factor > 0xFFF0 && divisor > 0)
    {
      // Lower rates give larger factors; each step divides by 8 and lowers divisor until the
      // factor fits.
      factor >>= 3;
      divisor--;
    }
    // 0x10000 - 13304 = 0xCC08, so the result is { 0xCC03, 0x08 }.
    factor = 0x10000 - factor;
    return new int[] { (factor & 0xFF00) | divisor, factor & 0xFF };
  }


  private boolean writeRegister(int register, int data)
  {
    return control(0x40, 0x9A, register, data, null);
  }


  @Override
  protected boolean setUp(int baudRate)
  {
    int[] baud = baudRegisters(baudRate);
    // The && chain stops at the first failed request, so later registers are never written after
    // an error.
    return control(0xC0, 0x5F, 0, 0, new byte[2])       // read version
        && control(0x40, 0xA1, 0, 0, null)              // serial init
        && writeRegister(0x1312, baud[0])
        && writeRegister(0x0F2C, baud[1])
        && writeRegister(0x2518, 0x00C3)                // 8N1, receive and transmit on
        && control(0x40, 0xA4, ~(0x20 | 0x40) & 0xFFFF, 0, null);   // DTR and RTS
  }
}
