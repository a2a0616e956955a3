/*
 * Has no methods; each caller reads and writes the public fields by its own convention.
 */
package browser.empty;

/**
 * A plain row of data whose fields each user gives its own meaning (a bookmark, a site, a tab, a
 * userscript).
 */
public class SimpleEmpty {
    public int _id;
    public String text1, text2, text3;
    public long arg1;
    public int arg2;
    public Object obj, obj1;
}
