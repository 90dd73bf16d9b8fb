package com.midator.listeners;

/**
 * Common marker type for the MidaTor result listeners.
 */
public interface MidaTorAbstractListener {
}
