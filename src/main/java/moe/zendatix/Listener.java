package moe.zendatix;

/**
 * Told on the main thread when Mpi has loaded the image, before it is shown.
 */
public interface Listener {
    /**
     * @param resource the loaded image, a Drawable
     */
    void onResourceReady(Object resource);
}
