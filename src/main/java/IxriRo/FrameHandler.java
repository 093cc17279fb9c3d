/*
 * Extends JoinResult with a callback that receives one Frame per call.
 */
package IxriRo;

interface FrameHandler extends JoinResult {
  void handle(Frame frame);
}
