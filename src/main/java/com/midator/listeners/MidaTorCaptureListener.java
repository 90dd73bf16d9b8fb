package com.midator.listeners;

/**
 * The callback interface that is invoked when capturing an MidaTor image
 * 
 */
public interface MidaTorCaptureListener {
    
  /**
   * Called when lighting levels are too low for capture to proceed
   */
  void lightingLevelTooLow();

  /**
   * Called when the verification capture process begins.
   */
  void captureProcessBegan();

  /**
   * Called when the verification capture process completes.
   */
  void captureProcessCompleted();
}
