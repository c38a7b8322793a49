/*
 * Holds two objects as an immutable pair value, with equality, hash code and text built from both
 * elements in order.
 */
package app.values;

import internal.Preconditions;

import java.io.Serializable;

/**
 * Representa un par de dos elementos.
 */
public final class Pair implements Serializable {
    public final Object primero;
    public final Object segundo;

    public Pair(Object primero, Object segundo) {
        this.primero = primero;
        this.segundo = segundo;
    }

    @Override
    public final boolean equals(Object obj) {
        // The same instance is equal at once; any other object must be a Pair matching element by
        // element.
        if (this != obj) {
            if (!(obj instanceof Pair)) {
                return false;
            } else {
                Object mine = this.primero;
                Object theirs = ((Pair)obj).primero;
                // Stops at a primero mismatch without comparing segundo.
                if (!Preconditions.equal(mine, theirs)) {
                    return false;
                } else {
                    mine = this.segundo;
                    theirs = ((Pair)obj).segundo;
                    return Preconditions.equal(mine, theirs);
                }
            }
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        Object element = this.primero;
        int firstHash;
        if (element != null) {
            firstHash = element.hashCode();
        } else {
            firstHash = 0;
        }

        element = this.segundo;
        int secondHash = element != null ? element.hashCode() : 0;
        // Combines hashes as first*31+second, so integers (1,2) give 33 and (2,1) give 63; a null
        // element counts as 0.
        return firstHash * 31 + secondHash;
    }

    @Override
    public final String toString() {
        // String concatenation shows a null element as "null".
        return "(" + this.primero + ", " + this.segundo + ")";
    }
}
