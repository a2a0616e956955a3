/*
 * Carries the status only in its message: code 404 gives "HTTP 404".
 */
package moe.zendezo.error;

/**
 * The server answered with a status code the download cannot use.
 */
public class ErrorCodeException extends Exception {
	public ErrorCodeException(int code) {
		super("HTTP " + code);
	}
}
