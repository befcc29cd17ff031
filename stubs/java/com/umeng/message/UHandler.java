package com.umeng.message;

/**
 * Stand-in for Umeng push's message handler type; the stand-in delivers no messages.
 */
public interface UHandler {
}
