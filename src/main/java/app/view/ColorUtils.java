/*
 * Averages two packed 32-bit colors channel by channel.
 */
package app.view;

public class ColorUtils
{
  public static int blendColors(int color1, int color2)
  {
    final int NUM_CHANNELS = 4;
    int[] c1 = new int[NUM_CHANNELS];
    int[] c2 = new int[NUM_CHANNELS];
    int[] c = new int[NUM_CHANNELS];
    for (int i = 0; i < NUM_CHANNELS; i++)
    {
      // The lowest byte is read first but stored last, so c[0] holds the top byte, and & 0xff
      // drops the sign bits the shift brings in. Example: 255 and 100 average to 177, rounding
      // down.
      c1[NUM_CHANNELS - i - 1] = (color1 & 0xff);
      color1 = color1 >> 8;
      c2[NUM_CHANNELS - i - 1] = (color2 & 0xff);
      color2 = color2 >> 8;
      c[NUM_CHANNELS - i - 1] = (c1[NUM_CHANNELS - i - 1] + c2[NUM_CHANNELS - i - 1]) / 2;
    }
    
    int blendedColor = 0;
    for (int i = 0; i < NUM_CHANNELS; i++)
      blendedColor = (blendedColor << 8) + c[i];
    
    return blendedColor;
  }
}
