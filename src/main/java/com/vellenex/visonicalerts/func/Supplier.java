package com.vellenex.visonicalerts.func;

/**
 * Object of this interface represents an operation which takes no input and returns a single result.
 * An implementation of this interface can be used when one needs to create some new object based on some
 * implementation-dependent algorithm.
 *
 */
@FunctionalInterface
public interface Supplier<Result> {

    /**
     * Creates a new object.
     * @return A new object.
     */
    Result get ();
}
