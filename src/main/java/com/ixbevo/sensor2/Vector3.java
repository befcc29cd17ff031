/*
 * Mutable three-double value type whose equals and hashCode both work on the exact bit patterns of
 * x, y and z, so equal vectors always hash alike.
 */
package com.ixbevo.sensor2;

public class Vector3 {
    public double x;
    public double y;
    public double z;

    public Vector3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public int hashCode() {
        long xBits = Double.doubleToLongBits(this.x);
        long yBits = Double.doubleToLongBits(this.y);
        long zBits = Double.doubleToLongBits(this.z);
        // Each component folds its 64 bits into an int, and the three are combined as ((hx + 31) *
        // 31 + hy) * 31 + hz; changing a field after the vector goes into a hash collection
        // changes this value.
        return ((((((int) (xBits ^ (xBits >>> 32))) + 31) * 31) + ((int) (yBits ^ (yBits >>> 32)))) * 31) + ((int) (zBits ^ (zBits >>> 32)));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Vector3 other = (Vector3) obj;
        // Comparing bits makes NaN equal to NaN and 0.0 differ from -0.0.
        if (Double.doubleToLongBits(this.x) == Double.doubleToLongBits(other.x) && Double.doubleToLongBits(this.y) == Double.doubleToLongBits(other.y) && Double.doubleToLongBits(this.z) == Double.doubleToLongBits(other.z)) {
            return true;
        }
        return false;
    }
}
