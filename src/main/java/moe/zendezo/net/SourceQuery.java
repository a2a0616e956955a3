/*
 * Fetches SourceForge's mirror page and scrapes the mirror ids out of it. The caller gets exactly
 * one message, with the names or the error, unless the query was cancelled, in which case it gets
 * none.
 */
package moe.zendezo.net;

import android.net.Uri;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import utils.OkHttp;

/**
 * Lists the SourceForge mirrors of a file on its own thread, started by the constructor, and
 * posts them as a String[] of mirror names (the part before ".dl.sourceforge.net"), or the
 * Exception that stopped it, through the Message. It reads the HTML page
 * https://sourceforge.net/settings/mirror_choices?projectname=&lt;project&gt;&amp;filename=&lt;file&gt;,
 * whose &lt;ul id="mirrorList"&gt; has one &lt;li id="&lt;mirror&gt;"&gt; per mirror after the
 * "autoselect" entry.
 */
public class SourceQuery extends NetQuery {

    /**
     * Captures the id of each li tag, made only of letters, digits and hyphens.
     */
    private static final Pattern MIRROR = Pattern.compile("<li\\s+id=\"([A-Za-z0-9-]+)\"");

    private String mirror;

    private String project;

    private String filename;

    private Message callback;

    private Call call;

    /**
     * start() comes last because run reads these fields on the new thread.
     */
    public SourceQuery(String mirror, String project, String filename, Message callback) {
        super();
        this.mirror = mirror;
        this.project = project;
        this.filename = filename;
        this.callback = callback;
        start();
    }

    /**
     * The interrupt flag is only checked between steps, so the running call is cancelled too;
     * execute then throws, and the catch sends nothing because the thread is interrupted.
     */
    @Override
    public void cancel() {
        super.cancel();
        if (this.call != null) this.call.cancel();
    }

    @Override
    public void run() {
        try {
            // The builder percent-encodes each parameter, so a file name with spaces or ampersands
            // arrives intact.
            String url = Uri.parse("https://sourceforge.net/settings/mirror_choices").buildUpon()
                    .appendQueryParameter("projectname", project)
                    .appendQueryParameter("filename", filename)
                    .appendQueryParameter("selected", mirror)
                    .build().toString();
            this.call = OkHttp.call(new Request.Builder().url(url).build());
            String page;
            try (Response response = this.call.execute()) {
                if (!response.isSuccessful()) throw new IOException(response.code() + "");
                page = response.body().string();
            }
            // Matching only from the list marker to the first </ul> after it keeps li ids from
            // other parts of the page out; with no </ul>, the rest of the page is searched.
            int start = page.indexOf("id=\"mirrorList\"");
            if (start == -1) throw new IOException("no mirror list");
            int end = page.indexOf("</ul>", start);
            Matcher m = MIRROR.matcher(end == -1 ? page.substring(start) : page.substring(start, end));
            ArrayList<String> names = new ArrayList<>();
            while (m.find()) {
                String name = m.group(1);
                // Skips the autoselect entry and repeated ids, keeping page order.
                if (!"autoselect".equals(name) && !names.contains(name)) names.add(name);
            }
            if (names.isEmpty()) throw new IOException("no mirror list");
            // A query cancelled after the page arrived posts nothing.
            if (isInterrupted()) return;
            callback.obj = names.toArray(new String[0]);
            callback.sendToTarget();
        } catch (Exception e) {
            if (isInterrupted()) return;
            callback.obj = e;
            callback.sendToTarget();
        } finally {
            // The Message is released after run whether or not it was sent.
            this.callback = null;
        }
    }
}
