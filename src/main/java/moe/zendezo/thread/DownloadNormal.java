/*
 * Downloads one segment of a file over HTTP on its own thread, writing bytes at the segment's
 * offset in the target file and recording progress in the DownloadItem as it goes. run opens the
 * file and builds a ranged request from the item's start, finished and end values plus the task's
 * JSON headers. It then branches on the status code: a 200 rewrites from offset zero through a
 * file channel, a 206 fills a memory-mapped region, redirects and some refusals rerun the whole
 * method, and other codes end in the callback's onError. cancel sets a volatile flag that run
 * checks after the response arrives and after each chunk.
 */
package moe.zendezo.thread;

import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import moe.zendezo.core.DownloadT;
import moe.zendezo.entity.Download;
import moe.zendezo.entity.DownloadItem;
import moe.zendezo.error.ErrorCodeException;
import moe.zendezo.error.MultiThreadRejectException;
import moe.zendezo.util.SslSocketUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadNormal extends Thread implements DownloadT
{
    private DownloadT.Callback callback;
    
    /**
     * Volatile because cancel() is called from another thread while run() polls this flag inside
     * its read loops.
     */
    private volatile boolean cancel;
    private DownloadItem  di;
    private Download      download;
    private JSONObject    header;
    private Message       msg;
    
    /**
     * A header string that is not valid JSON is ignored, leaving header null so no custom headers
     * are sent.
     */
    public DownloadNormal(Download download, DownloadItem di, DownloadT.Callback callback, Message msg)
    {
        this.di = di;
        this.download = download;
        this.msg = msg;
        this.callback = callback;
        setPriority(Thread.MAX_PRIORITY);
        String headerJson = download.getHeader();
        if (headerJson != null)
        {
            try
            {
                header = new JSONObject(headerJson);
            } catch (JSONException e)
            {
            }
        }
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("线程索引：").append(di.getIndex()).append('\n');
        sb.append("start：").append(di.getStart()).append('\n');
        sb.append("finished：").append(di.getFinished()).append('\n');
        sb.append("end：").append(di.getEnd()).append('\n');
        return sb.toString();
    }
    
    @Override
    public void run()
    {
        HttpURLConnection conn = null;
        RandomAccessFile raf = null;
        FileChannel channel = null;
        ReadableByteChannel rbc = null;
        MappedByteBuffer mbb = null;
        // One 64 KiB buffer serves every read; compact() after each write leaves it empty for the
        // next chunk.
        ByteBuffer buf = ByteBuffer.allocate(1024 * 64);
        try
        {
            File file = new File(download.getPath());
            File parent = file.getParentFile();
            if (!parent.exists())
            {
                parent.mkdirs();
            }
            // Mode "rwd" makes each write to the file's content synchronous with the storage
            // device.
            raf = new RandomAccessFile(file, "rwd");
            channel = raf.getChannel();
            // A URL stored on the item by an earlier redirect takes precedence over the task's
            // URL.
            URL url = new URL(di.getUrl() != null ? di.getUrl() : download.getUrl());
            conn = (HttpURLConnection) url.openConnection();
            if (conn instanceof HttpsURLConnection)
            {
                ((HttpsURLConnection) conn).setSSLSocketFactory(SslSocketUtils.getSSLSocketFactory());
            }
            // Redirects are turned off here so the 3xx cases below can store the new URL on the
            // item and retry.
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(30000);
            // 处理header
            if (header != null)
            {
                Iterator<String> it = header.keys();
                while (it.hasNext())
                {
                    String key = it.next();
                    String value = header.getString(key);
                    if (TextUtils.isEmpty(value))
                    {
                        continue;
                    }
                    // With sequencing on, the segment index is appended to the agent, e.g. "UA"
                    // for index 2 becomes "UA2".
                    if ("User-Agent".equalsIgnoreCase(key) && download.isUseSeq())
                    {
                        value = value + di.getIndex();
                    }
                    conn.setRequestProperty(key, value);
                    // The Referer value is also sent as Origin; the match here is case-sensitive,
                    // unlike User-Agent.
                    if ("Referer".equals(key))
                    {
                        conn.setRequestProperty("Origin", value);
                    }
                }
            }
            conn.setRequestProperty("Connection", "close");
            // Identity encoding keeps the received byte counts equal to file offsets, which the
            // progress arithmetic relies on.
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Accept", "*/*");
            // Resumes after already-written bytes: start 1000, finished 500, end 1999 gives
            // "bytes=1500-1999"; an end of 0 or less gives the open-ended "bytes=1500-".
            conn.setRequestProperty("Range", String.format("bytes=%d-%s", di.getStart() + di.getFinished(), di.getEnd() <= 0 ? "" : di.getEnd() + ""));
            int code = conn.getResponseCode();
            // Cancellation during the blocking connect is honoured before any bytes are written.
            if (isCancel())
            {
                return;
            }
            switch (code)
            {
                case 200:
                    // msg is sent at most once, on the first usable response; whether it exists is
                    // also passed to onError.
                    if (msg != null)
                    {
                        msg.sendToTarget();
                    }
                    // A 200 carries the whole body, so progress resets and writing restarts at the
                    // file's beginning.
                    di.setFinished(0);
                    channel.position(0);
                    if (di.getIndex() != 0 && download.getThread() > 1 && di.getUrl() == null)
                    {
                        // 服务器忽略Range，非首个分段无法续传
                        throw new IllegalAccessException("任务不支持断点续传");
                    }
                    rbc = Channels.newChannel(conn.getInputStream());
                    // After flip and a full write, buf.position() equals the bytes just read, e.g.
                    // 65536, which is added to finished before compact clears the buffer.
                    while (rbc.read(buf) > -1)
                    {
                        buf.flip();
                        while (buf.hasRemaining())
                        {
                            channel.write(buf);
                        }
                        channel.force(false);
                        di.setFinished(di.getFinished() + buf.position(), true);
                        buf.compact();
                        if (isCancel())
                        {
                            return;
                        }
                    }
                    // With no range from the server, the end becomes the last byte written, e.g.
                    // 1,048,576 bytes gives 1,048,575.
                    di.setEnd(di.getFinished() - 1);
                    break;
                case 206: // 部分内容
                {
                    if (msg != null)
                    {
                        msg.sendToTarget();
                    }
                    if (di.getEnd() <= 0)
                    {
                        String contentRange = conn.getHeaderField("Content-Range");
                        // Takes the last-byte number from Content-Range, e.g. "bytes 0-499/1234"
                        // yields 499.
                        long end = Long.parseLong(contentRange.substring(contentRange.indexOf("-") + 1, contentRange.indexOf("/")));
                        di.setEnd(end);
                    }
                    // Maps only the bytes still missing: start 0, finished 100, end 499 maps
                    // offset 100 with length 400, so mbb position 0 is file offset 100.
                    mbb = channel.map(FileChannel.MapMode.READ_WRITE, di.getStart() + di.getFinished(), di.getEnd() + 1 - di.getStart() - di.getFinished());
                    rbc = Channels.newChannel(conn.getInputStream());
                    while (rbc.read(buf) > -1)
                    {
                        buf.flip();
                        while (buf.hasRemaining())
                        {
                            mbb.put(buf);
                        }
                        // force() flushes the mapped pages before progress is recorded.
                        mbb.force();
                        di.setFinished(di.getFinished() + buf.position(), true);
                        buf.compact();
                        if (isCancel())
                        {
                            return;
                        }
                    }
                }
                break;
                case 301:
                case 302: // 重定向
                case 307:
                case 308:
                {
                    String location = conn.getHeaderField("Location");
                    // A protocol-relative "//host/x" gets the current scheme; a path "/x" gets
                    // scheme and authority; anything else is used unchanged.
                    if (location.startsWith("//"))
                    {
                        location = conn.getURL().toURI().getScheme() + ":" + location;
                    }
                    else if (location.startsWith("/"))
                    {
                        URI u = conn.getURL().toURI();
                        location = u.getScheme() + "://" + u.getAuthority() + location;
                    }
                    di.setUrl(location);
                    // The recursive run() opens its own connection and file; this call's finally
                    // block then releases its own resources.
                    run();
                    return;
                }
                case 403:
                case 471:
                    // The first refusal retries without Referer; the retry has no Referer, so a
                    // second refusal throws.
                    if (header != null && header.has("Referer"))
                    {
                        header.remove("Referer");
                        run();
                        return;
                    }
                    else
                    {
                        throw new ErrorCodeException(code);
                    }
                case 404:
                case 474:
                    if (header != null && header.has("Referer"))
                    {
                        header.remove("Referer");
                        run();
                        return;
                    }
                    else
                    {
                        throw new ErrorCodeException(code);
                    }
                case 503:
                    // 服务器拒绝多线程下载
                    throw new MultiThreadRejectException();
                default:
                    throw new ErrorCodeException(code);
            }
            // Success is reported only when the transfer finished without cancellation.
            if (callback != null && !isCancel())
                callback.onSuccess(di);
        } catch (ErrorCodeException e)
        {
            // Code-based failures report whether msg was present, letting the callback tell a
            // failure before any data from one after.
            if (callback != null)
                callback.onError(e, msg != null, di);
        } catch (MultiThreadRejectException e)
        {
            if (callback != null)
                callback.onError(e, msg != null, di);
        } catch (Exception e)
        {
            if (callback != null)
                callback.onError(di, e);
        } finally
        {
            // Releases the file mapping through its private cleaner field; any failure is only
            // printed.
            if (mbb != null)
            {
                try
                {
                    Field cleanerField = mbb.getClass().getDeclaredField("cleaner");
                    cleanerField.setAccessible(true);
                    Object cleaner = cleanerField.get(mbb);
                    cleaner.getClass().getMethod("clean").invoke(cleaner);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            if (channel != null)
            {
                try
                {
                    channel.close();
                } catch (IOException e)
                {
                }
            }
            if (rbc != null)
            {
                try
                {
                    rbc.close();
                } catch (IOException e)
                {
                }
            }
            if (raf != null)
            {
                try
                {
                    raf.close();
                } catch (IOException e)
                {
                }
            }
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }
    
    public boolean isCancel()
    {
        return cancel;
    }
    
    @Override
    public void cancel()
    {
        cancel = true;
    }
    
}
