package app.state;

/**
 * Receives each new state of a link; may be called from any thread.
 */
public interface StateSink
{
  /**
   * The value follows the state numbering of the link that reports it.
   */
  void onStateChanged(int state);
}
