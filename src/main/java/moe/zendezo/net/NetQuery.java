/*
 * Base for queries that each run on their own thread; callers stop one through cancel, and the
 * Result holds what the server reported about a file.
 */
package moe.zendezo.net;

import m3u.M3u8;

/**
 * A query on its own thread that posts its answer, or the Exception that stopped it, through a
 * Message.
 */
public abstract class NetQuery extends Thread {

    /**
     * Interrupts the query thread.
     */
    public void cancel() {
        // Subclasses that hold a blocking call override this and still call super, so that the
        // thread carries the interrupt flag they check.
        interrupt();
    }

    /**
     * Filled by Query and sent as the Message obj; length -1 means unknown.
     */
    public static class Result {
        public String fileName;
        public long length;
        public int code;
        public String md5;
        public String contenttype;
        public String url;
        public String referer;
        public M3u8 m3u;
    }
}
