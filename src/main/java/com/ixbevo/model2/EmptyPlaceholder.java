/*
 * Declares an empty public class with no fields or methods.
 */
package com.ixbevo.model2;

public class EmptyPlaceholder {

}
