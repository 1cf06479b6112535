package com.vellenex.visonicalerts.func;

/**
 * Objects of this interface represent operations which accept an
 * input and return no result.
 * An implementation of this interface can be used when one needs to perform some
 * implementation-dependent operation on a given object.
 *
 */
@FunctionalInterface
public interface Consumer<Input> {

    /**
     * Performs operation parameterized by this interface on the given argument.
     *
     * @param value input argument.
     */
    void accept (Input value);
}
