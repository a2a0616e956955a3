package browser.utils;

/**
 * Implemented by fragments and controllers that want a say in the Back key.
 */
public interface BackReport {
    /**
     * Returns true when the press was used up here, so the caller goes no further.
     */
    boolean onBackPressed();
}
