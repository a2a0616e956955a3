package moe.zendezo.error;

/**
 * The server refuses several connections at once.
 */
public class MultiThreadRejectException extends Exception {
}
