/*
 * Wraps a thrown exception as a serializable value whose equality, hash code and text all come
 * from that exception.
 */
package app.values;

import internal.Preconditions;

import java.io.Serializable;

public final class Failure implements Serializable {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof Failure && Preconditions.equal(this.exception, ((Failure) other).exception);
    }

    @Override
    public final int hashCode() {
        // Unlike equals, this dereferences exception directly, so a Failure built with null throws
        // NullPointerException here.
        return this.exception.hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Failure(");
        sb.append(this.exception);
        return sb.append(")").toString();
    }
}
