/*
 * Mutable four-double value type whose equals and hashCode work on the exact bit patterns of
 * first, second, third and fourth, taken in that order rather than in the order the fields are
 * declared.
 */
package com.ixbevo.sensor2;

public class Vector4 {
    public double first;
    public double fourth;
    public double second;
    public double third;

    public Vector4(double first, double second, double third, double fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public int hashCode() {
        long firstBits = Double.doubleToLongBits(this.first);
        long secondBits = Double.doubleToLongBits(this.second);
        long thirdBits = Double.doubleToLongBits(this.third);
        long fourthBits = Double.doubleToLongBits(this.fourth);
        // Same scheme as Vector3 with one more step: ((h1 + 31) * 31 + h2) * 31 + h3, then times
        // 31 plus h4, so swapping two components usually changes the hash.
        return ((((((((int) (firstBits ^ (firstBits >>> 32))) + 31) * 31) + ((int) (secondBits ^ (secondBits >>> 32)))) * 31) + ((int) (thirdBits ^ (thirdBits >>> 32)))) * 31) + ((int) (fourthBits ^ (fourthBits >>> 32)));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Vector4 other = (Vector4) obj;
        // Comparing bit patterns makes NaN equal to NaN and 0.0 unequal to -0.0, matching hashCode
        // so that equal vectors hash alike; changing a field after storing the vector in a
        // hash-based collection breaks lookup.
        if (Double.doubleToLongBits(this.first) == Double.doubleToLongBits(other.first) && Double.doubleToLongBits(this.second) == Double.doubleToLongBits(other.second) && Double.doubleToLongBits(this.third) == Double.doubleToLongBits(other.third) && Double.doubleToLongBits(this.fourth) == Double.doubleToLongBits(other.fourth)) {
            return true;
        }
        return false;
    }
}
