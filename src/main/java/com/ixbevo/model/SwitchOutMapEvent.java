/*
 * Has no fields or methods, so its type alone distinguishes it.
 */
package com.ixbevo.model;

public class SwitchOutMapEvent {
}
