/*
 * Downloads one byte range of a file over a raw HTTP/1.1 socket, or TLS for https, and writes it
 * into the target file or, for m3u tasks, into a per-index segment file under tmp. run() builds
 * the GET request with a Range header, reads the status line and headers byte by byte, then
 * branches on the status code. Redirects and Referer-stripped retries call run() again on the same
 * object, so the progress in di and the header object carry over. Progress goes into di after each
 * write, and the outcome is reported once through callback, while pause() only sets the flag that
 * the write loops poll.
 */
package moe.zendezo.thread;

import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import moe.zendezo.core.DownloadT;
import moe.zendezo.entity.Download;
import moe.zendezo.entity.DownloadItem;
import moe.zendezo.error.ErrorCodeException;
import moe.zendezo.error.MultiThreadRejectException;
import moe.zendezo.util.SslSocketUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载线程
 *
 */
public class DownloadFile extends Thread implements DownloadT{
	/**
	 * Extra request headers parsed from the download's JSON; every key is sent as its own header
	 * line, and a Referer key may be removed during a retry.
	 */
	private JSONObject header;
	//下载中断标志
	private volatile boolean cancel;
	//收到响应数据时发送的消息
    private Message msg;
    //对应的下载对象
    private Download download;
    //对应的线程信息
    private DownloadItem di;
	//http协议版本
    private String version;
	//http响应状态码
    private int code;
	//http响应状态信息
    private String message;
	//http响应头
	private HashMap<String,String> response;
    //回调接口
    private Callback callback;

    /**
     * Only stores state and parses headers; no network or file work happens until the thread runs.
     */
    public DownloadFile(Download download, DownloadItem di, Callback callback, Message msg) {
        this.di = di;
        this.download = download;
        this.msg = msg;
        this.callback = callback;
        this.setPriority(Thread.MAX_PRIORITY);

		String headerJson = download.getHeader();
		try {
			if(headerJson != null) {
				this.header = new JSONObject(headerJson);
			} else {
				this.header = new JSONObject();
			}
		}catch(JSONException e){

		}
	}
    
    /**
     * 获取线程信息
     */
    @Override
    public DownloadItem getItem() {
    	return di;
    }

	@Override
	public boolean isRunning() {
		// Stays true from construction until pause() sets cancel, whether or not run() has started
		// or finished.
		return !cancel;
	}

	@Override
	public void start(Message msg) {

	}

	@Override
	public void pause() {
		// The loops in run() check this flag between writes, so a pause takes effect after the
		// current block is written and before the next read.
		this.cancel = true;
	}

	@Override
	public void waitPause() {

	}

    @Override
    public String toString() {
        // Multi-line summary of the range: index, start, bytes finished and end.
        StringBuilder sb = new StringBuilder();
        sb.append("线程索引：").append(di.getIndex()).append('\n');
        sb.append("start：").append(di.getStart()).append('\n');
        sb.append("finished：").append(di.getFinished()).append('\n');
        sb.append("end：").append(di.getEnd()).append('\n');
        return sb.toString();
    }
    
    @Override
	public void run() {
        //声明要用的对象,操作完后在finally代码块中关闭资源
        Socket socket = null;
        RandomAccessFile file = null;
        FileChannel fc = null;
        MappedByteBuffer map = null;
        //定义缓冲区
        ByteBuffer b = ByteBuffer.allocate(128 * 1024);
		try {
			//检查文件路径
			String fileName = download.getPath();
            File targetFile = new File(fileName);
            File parent = targetFile.getParentFile();
            // Creates any missing directories so the RandomAccessFile open below does not fail.
            if(!parent.exists()) {
                parent.mkdirs();
            }
			//m3u分段写入tmp目录
            if (download.isM3u()) {
                // Each segment gets its own file named by the task name and segment index, for
                // example name.3 for index 3.
                File dir = new File(parent, "tmp");
                String name = download.getName() + "." + this.di.getIndex();
                targetFile = new File(dir, name);
            }
			//使用读写模式打开文件
            file = new RandomAccessFile(targetFile,"rwd");
            // In "rwd" mode each write reaches the file content synchronously; the channel starts
            // at position 0, and the 200 branch relies on that.
            fc = file.getChannel();
			//准备http请求
            StringBuilder request = new StringBuilder();
            request.append("GET ");
            //链接支持重定向
			String url = di.getUrl() != null ? di.getUrl() : download.getUrl();
			// A URL stored on di by an earlier redirect takes priority over the task URL.
			URL u = new URL(url);
			request.append(u.getPath());
            if(u.getQuery() != null) {
                request.append("?").append(u.getQuery());
            }
			request.append(" ").append("HTTP/1.1\r\n");
			request.append("Host: ").append(u.getHost()).append("\r\n");
			request.append("Connection: close\r\n");
			// Identity encoding keeps the body bytes equal to file bytes. The range resumes after
			// finished bytes: start 1000, finished 200 and end 1999 give bytes=1200-1999, and an
			// end of 0 or less gives the open range bytes=1200-.
			request.append("Accept-Encoding: identity\r\n");
            //请求下载的字节范围
			request.append("Range: ").append(String.format("bytes=%d-%s", di.getStart() + di.getFinished(), di.getEnd() <= 0 ? "" : di.getEnd() + "")).append("\r\n");
			if(header != null) {
                Iterator<String> it = header.keys();
				while(it.hasNext()) {
					String key = it.next();
					String value = header.getString(key);
					request.append(key).append(": ").append(value).append("\r\n");
				}
			}
			request.append("\r\n");
            if("https".equalsIgnoreCase(u.getProtocol())) {
                SSLSocket sslSocket = (SSLSocket) SslSocketUtils.getSSLSocketFactory().createSocket();
                sslSocket.setReceiveBufferSize(b.capacity());
                // A missing port falls back to 443, and the same rule gives 80 for plain HTTP
                // below.
                sslSocket.connect(new InetSocketAddress(u.getHost(),u.getPort() == -1 ? 443 : u.getPort()));
                sslSocket.startHandshake();
                socket = sslSocket;
                // The certificate must be for the host asked for.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(u.getHost(), sslSocket.getSession())) {
                    throw new SSLPeerUnverifiedException(u.getHost());
                }
            } else {
                socket = new Socket();
                socket.setReceiveBufferSize(b.capacity());
                socket.connect(new InetSocketAddress(u.getHost(),u.getPort() == -1 ? 80 : u.getPort()));
            }
			// Header text goes out in the platform default charset, followed by the blank line
			// added above.
			socket.getOutputStream().write(request.toString().getBytes());
			socket.getOutputStream().flush();
			// A pause during connection stops before any response is read.
			if(isCancel()) {
                return;
            }
			//清空后用于读取响应头的每一行
			request.setLength(0);
			// A re-run after a redirect or a retry reads a new status line and headers.
			response = null;
			// Clears state from an earlier pass, so parseHeader treats the first line as the
			// status line again.
			code = 0;
			//获取响应头
			ReadableByteChannel rbc = Channels.newChannel(socket.getInputStream());
			// Bytes are cast straight to chars, so header text is read one byte per char. Carriage
			// returns are dropped, each newline ends a line, and an empty line ends the headers.
			LOOP:while(rbc.read(b) > 0) {
				//可读
				b.flip();
				while(b.hasRemaining()) {
					byte c = b.get();
					if(c == '\r') {
						continue;
					}
					if(c == '\n') {
						if(request.length() == 0) {
							break LOOP;
						} else {
							if(response == null) {
								response = new HashMap<>();
							}
							parseHeader(request.toString(),response);
							request.setLength(0);
						}
					} else {
						request.append((char) c);
					}
				}
				// Keeps a header line that is split across two reads.
				b.compact();
			}
			//压缩缓冲区
			b.compact();
            // Compacting moves any body bytes read along with the headers to the buffer's start,
            // so the body loops write them first.
            if(isCancel()) {
                return;
            }
            //处理响应状态
            switch(code) {
				// A Location starting with // gets the current scheme, and one starting with /
				// gets the current scheme and authority. The new URL is saved on di, and run()
				// reruns with it.
				case 301: //永久重定向
				case 302: //临时重定向
				case 307: //临时重定向
				case 308: //永久重定向
                    String location = response.get("Location");
                    if(location.startsWith("//")) {
                        //说明重定向到未知的具体类型协议
                        location = u.toURI().getScheme() + ":" + location;
                    } else if(location.startsWith("/")) {
                        URI uri = u.toURI();
                        location = uri.getScheme() + "://" + uri.getAuthority() + location;
                    }
                    this.di.setUrl(location);
                    // The nested run() opens its own file and socket and sends the callback. This
                    // pass then returns without a callback, and its finally closes its own
                    // resources.
                    run();
                    return;
				case 403: //服务器禁止访问
				case 404: //没有资源
				case 471:
				case 474:
                    // Only the first failure with a Referer header retries, because the header is
                    // then gone. A second failure throws ErrorCodeException.
                    if (header.has("Referer")) {
                        header.remove("Referer");
                        run();
                        return;
                    } else {
						throw new ErrorCodeException(code);
					}
				case 200:
					if(msg != null) {
						msg.sendToTarget();
					}
					//重置进度
					this.di.setFinished(0);
					// A full body cannot fill a later segment of a multi-threaded task unless the
					// segment came from a redirect.
					if(di.getIndex() != 0 && download.getThread() > 1 && di.getUrl() == null) {
						//不支持断点续传
						throw new IllegalAccessException("任务不支持断点续传");
					}
					//判断传输编码
                    String type = response.get("Transfer-Encoding");
					// Without chunking, the body is copied until end of stream, and total counts
					// the bytes written.
					if(!"chunked".equals(type)) {
                        long total = 0;
                        // Bytes read with the headers are written too, even once the stream has ended.
                        while (rbc.read(b) > -1 || b.position() > 0) {
							//准备写入
							b.flip();
							while(b.hasRemaining()) {
								fc.write(b);
							}
							fc.force(false);
                            // After the loop drains the buffer, position equals the bytes just
                            // written, because flip() kept the position from before the writes.
                            total += b.position();
							this.di.setFinished(total, true);
							b.compact();
                            if(isCancel()) {
                                return;
                            }
						}
					} else {
						//可能采用分段传输
						int limit;
						int size;
						// Each outer pass reads a hex size line, and the inner loop copies exactly
						// that many bytes.
						while(rbc.read(b) != -1 || b.position() > 0) {
                            //可读
                            b.flip();
                            size = readChunkSize(b,request);
                            //分段大小为0表示传输结束
                            if(size == 0) {
                                break;
                            }
                            while (rbc.read(b) > -1 || b.position() > 0) {
                                b.flip();
                                limit = b.limit();
                                // Caps the readable window at the chunk's remaining size, so bytes
                                // of the next chunk are not written.
                                if(b.limit() > size) {
                                    b.limit(size);
                                }
                                while(b.hasRemaining()) {
                                    fc.write(b);
                                }
                                fc.force(false);
                                this.di.setFinished(this.di.getFinished() + b.position(),true);
                                size -= b.position();
                                // Restores the real limit, so compact() keeps the bytes after the
                                // chunk. These start with the chunk's trailing CRLF, which
                                // readChunkSize skips on the next pass.
                                b.limit(limit);
                                b.compact();
                                if(size == 0) {
                                    break;
                                }
                            }
						}
					}
					//更新end值
					this.di.setEnd(this.di.getStart() + this.di.getFinished() - 1);
					break;
				// The 503 response becomes MultiThreadRejectException for the caller to handle.
				case 503: //表示服务器拒绝多线程访问
					throw new MultiThreadRejectException();
				case 206: //部分内容响应成功
					if(msg != null) {
						msg.sendToTarget();
					}
					long start = di.getStart();
					long end = di.getEnd();
					//未指定结束位置时从Content-Range中读取
					if(end <= 0) {
						// Takes the range end from a header such as "bytes 1200-1999/5000", giving
						// end 1999. The end must not fall before the resume point, and it must be
						// below the total length unless the total is "*".
						String range = response.get("Content-Range");
						int slash = range.indexOf("/");
						end = Long.parseLong(range.substring(range.indexOf("-") + 1, slash).trim());
						String length = range.substring(slash + 1).trim();
						if(end < start + this.di.getFinished() - 1 || (!"*".equals(length) && end >= Long.parseLong(length))) {
							throw new IOException("Content-Range: " + range);
						}
						// Maps only the missing part of the range. With start 1000, finished 200
						// and end 1999, the map begins at offset 1200 and is 800 bytes long.
						this.di.setEnd(end);
					}
					//使用MappedByteBuffer映射文件中从当前位置到end的区域
					map = fc.map(FileChannel.MapMode.READ_WRITE, start + this.di.getFinished(), end + 1 - start - this.di.getFinished());
                    // Bytes read with the headers are written too, even once the stream has ended.
                    while (rbc.read(b) > -1 || b.position() > 0) {
						b.flip();
						while(b.hasRemaining()) {
							map.put(b);
						}
						map.force();
						this.di.setFinished(this.di.getFinished() + b.position(), true);
						//压缩
						b.compact();
						// Stops once start plus finished passes end by exactly 1, which means
						// every byte of the inclusive range has been written.
						if(this.di.getFinished() + this.di.getStart() == this.di.getEnd() + 1) {
							break;
						}
                        if(isCancel()) {
                            return;
                        }
					}
					break;
				default:
					throw new ErrorCodeException(code);
            }
            // A paused download gets neither callback, because its loops returned early.
            if(callback != null && !isCancel()) {
				callback.onSuccess(this);
            }
		} catch (java.lang.Exception e) {
            // Every failure ends here, including parse errors, so onError and onSuccess are never
            // both called in one pass.
            if(callback != null) {
                callback.onError(this,e);
            }
		} finally {
            //回收和释放文件句柄
            //通过反射获取cleaner释放映射内存
            if (map != null) {
                // Reads the buffer's "cleaner" field by reflection and calls clean() to drop the
                // mapping now. Any failure is only printed, and the channel and file are still
                // closed.
                try {
                    Field cleanerField = map.getClass().getDeclaredField("cleaner");
                    cleanerField.setAccessible(true);
                    Object cleaner = cleanerField.get(map);
                    cleaner.getClass().getMethod("clean").invoke(cleaner);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }

            if(fc != null) {
                try {
                    fc.close();
                } catch (IOException e) {}
            }
			if(file != null) {
				try {
					file.close();
				} catch (IOException e) {}
			}
			//下载中断或者完成就关闭socket
			if(socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {}
            }
		}
	}

    private void parseHeader(String line,Map<String,String> map) {
        // The first line stored becomes the status line under a null key. "HTTP/1.1 206 Partial
        // Content" gives version HTTP/1.1, code 206 and message Partial Content.
        if(map.isEmpty()) {
            map.put(null,line);
            int off = line.indexOf(" ");
            if(off != -1) {
                version = line.substring(0,off);
                String status = line.substring(off + 1).trim();
                off = status.indexOf(" ");
                if(off != -1) {
                    code = Integer.parseInt(status.substring(0,off));
                    message = status.substring(off + 1).trim();
                } else {
                    code = Integer.parseInt(status);
                }
            }
        } else {
            // Keys are stored exactly as sent, so lookups such as "Location" match that spelling
            // only. Lines without a colon are ignored.
            int off = line.indexOf(":");
            if(off != -1) {
                map.put(line.substring(0,off),line.substring(off + 1).trim());
            }
        }
    }

    /**
     * Expects the buffer in read mode and leaves it compacted, in write mode, for the next read.
     */
    private int readChunkSize(ByteBuffer buffer,StringBuilder line) {
        line.setLength(0);
        while(buffer.hasRemaining()) {
            byte b = buffer.get();
            // The byte after each carriage return is taken to be its newline. Empty lines are
            // skipped, so a leftover CRLF from the previous chunk does not end the size line.
            if(b == '\r') {
                //跳过\n
                buffer.get();
                if(line.length() > 0) {
                    break;
                }
            } else {
                line.append((char)b);
            }
        }
		//压缩
		buffer.compact();
		// Parses the size in base 16, so "1a" gives 26, and "0" ends the chunked transfer.
		return Integer.parseInt(line.toString(),16);
    }

    /**
     * The same volatile flag that pause() sets and isRunning() inverts.
     */
    public boolean isCancel() {
		return cancel;
	}
}
