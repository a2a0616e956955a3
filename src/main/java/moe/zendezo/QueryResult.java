package moe.zendezo;

import m3u.M3u;

/**
 * Filled by Query and sent as the Message obj; length -1 means unknown.
 */
public class QueryResult {
    String fileName;
    long length;
    int code;
    String md5;
    String contenttype;
    String url;
    String referer;
    M3u m3u;
}
