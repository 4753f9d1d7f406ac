package com.cyleto.understand;

/**
 * Thrown by the engine when an operation fails; its message says why.
 */
public class UnderstandException extends Exception {

    /**
     * Kept fixed so the serialised form stays compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message what went wrong
     */
    public UnderstandException(String message) {
        super(message);
    }
}
