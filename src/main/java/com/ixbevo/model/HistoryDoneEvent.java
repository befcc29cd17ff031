/*
 * Empty class with no state; an instance signals only through its type.
 */
package com.ixbevo.model;

public class HistoryDoneEvent {
}
