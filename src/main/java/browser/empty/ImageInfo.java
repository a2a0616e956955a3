/*
 * Holds one page image's address and its pixel size. The address is fixed at construction, while
 * width and height can be set later.
 */
package browser.empty;

/**
 * An image of the page: its address and its size in pixels.
 */
public class ImageInfo {
    private String src;
    private int width, height;

    public ImageInfo(String src, int width, int height) {
        this.src = src;
        this.width = width;
        this.height = height;
    }

    public String getSrc() {
        return src;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
