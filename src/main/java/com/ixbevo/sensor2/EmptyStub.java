/*
 * Package-private class with nothing but an empty package-private constructor.
 */
package com.ixbevo.sensor2;

class EmptyStub {
    EmptyStub() {
    }
}
