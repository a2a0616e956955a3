/*
 * Finds DLNA media renderers off the UI thread and casts the intent's URL to one of them. onCreate
 * builds the screen in code and starts search, which multicasts one M-SEARCH, collects the
 * LOCATION header of each answer, reads each device description with describe and posts every
 * Renderer to the adapter on the UI thread. A tap hands the chosen Renderer to another background
 * task that sends SetAVTransportURI and then Play through Renderer.call. Both paths report on the
 * one message TextView, always through runOnUiThread.
 */
package browser;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import moe.app.Promise;
import moe.velsania.Settings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Casting screen, started with the media URL as its data. It searches for DLNA media renderers
 * (an SSDP M-SEARCH), lists them by name and sends the URL to the one tapped (AVTransport's
 * SetAVTransportURI, then Play).
 */
public class DlnaActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Where the search goes: SSDP's multicast group. The setting "dlna_address" (host:port) points
	 * it elsewhere.
	 */
	public static final String ADDRESS = "239.255.255.250:1900";
	/**
	 * The search target (ST) of the M-SEARCH, so only devices of this type are asked to answer.
	 */
	private static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
	/** How long answers to the search are awaited, in ms; the search asks for them within 2 s. */
	private static final int SEARCH_TIME = 3000;

	/**
	 * Changed only on the UI thread; each Renderer's toString gives its row text.
	 */
	private ArrayAdapter<Renderer> adapter;
	private TextView message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("投屏");
		// 16 dp in pixels, e.g. 32 px at a density of 2.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(padding, padding, padding, padding);
		TextView url = new TextView(this);
		// String.valueOf shows "null" when the intent carries no data.
		url.setText(String.valueOf(getIntent().getData()));
		url.setTextIsSelectable(true);
		ll.addView(url);
		message = new TextView(this);
		message.setText("正在查找投屏设备…");
		message.setPadding(0, padding, 0, 0);
		ll.addView(message);
		ListView list = new ListView(this);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<Renderer>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		ll.addView(list);
		setContentView(ll);

		// Read once here and handed to the search task as a final local.
		final String address = Settings.getString(getContentResolver(), "dlna_address", ADDRESS);
		Promise.async(new Runnable() {
			@Override
			public void run() {
				search(address);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Renderer renderer = adapter.getItem(position);
		final String url = getIntent().getDataString();
		message.setText("正在投屏到 " + renderer.name + "…");
		Promise.async(new Runnable() {
			@Override
			public void run() {
				try {
					// The URL goes inside XML, so it is HTML-encoded: an & in a query becomes
					// &amp;.
					renderer.call("SetAVTransportURI", "<InstanceID>0</InstanceID><CurrentURI>" + TextUtils.htmlEncode(url)
							+ "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>");
					// Sent only after SetAVTransportURI answered 200, since call throws otherwise;
					// a failure of either shows its message, e.g. "Play 500".
					renderer.call("Play", "<InstanceID>0</InstanceID><Speed>1</Speed>");
					show("已投屏到 " + renderer.name);
				} catch (IOException e) {
					show("投屏失败：" + e.getMessage());
				}
			}
		});
	}

	/**
	 * Sends the search and adds each renderer that answers within SEARCH_TIME, once per location.
	 */
	private void search(String address) {
		int colon = address.lastIndexOf(':');
		String request = "M-SEARCH * HTTP/1.1\r\n"
				+ "HOST: " + address + "\r\n"
				+ "MAN: \"ssdp:discover\"\r\n"
				+ "MX: 2\r\n"
				+ "ST: " + RENDERER + "\r\n\r\n";
		byte[] data = request.getBytes(StandardCharsets.UTF_8);
		// Locations already handled; a device that answers more than once is described only the
		// first time.
		Set<String> locations = new HashSet<>();
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(address.substring(0, colon)), Integer.parseInt(address.substring(colon + 1))));
			long end = System.currentTimeMillis() + SEARCH_TIME;
			// One buffer serves every receive; each answer becomes a String before the next
			// receive overwrites it, and an answer longer than 2048 bytes is cut off.
			byte[] buffer = new byte[2048];
			while (System.currentTimeMillis() < end) {
				// A timeout of 0 would mean waiting forever, so the remaining time is floored at 1
				// ms.
				socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					// Nothing more arrived before the deadline.
					break;
				}
				String location = header(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), "LOCATION");
				if (location == null || !locations.add(location))
					continue;
				// describe runs on this thread, so its HTTP time counts against the same deadline;
				// answers arriving meanwhile wait in the socket.
				final Renderer renderer = describe(location);
				if (renderer != null)
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapter.add(renderer);
						}
					});
			}
		} catch (IOException | RuntimeException e) {
			show("查找设备失败：" + e.getMessage());
			return;
		}
		// Posted after every adapter.add, and the UI thread runs posts in order, so isEmpty sees
		// every renderer found.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				message.setText(adapter.isEmpty() ? "未找到可投屏的设备" : "选择投屏设备");
			}
		});
	}

	private void show(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				message.setText(text);
			}
		});
	}

	/**
	 * The value of a header of an SSDP answer (name case-insensitive), or null.
	 */
	static String header(String answer, String name) {
		// colon > 0 skips lines with no colon or an empty name; only the first colon splits, so a
		// URL value with a port stays whole. The first matching line wins.
		for (String line : answer.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name))
				return line.substring(colon + 1).trim();
		}
		return null;
	}

	/**
	 * Reads the device description at location: the renderer, or null when it has no AVTransport
	 * service or can't be read.
	 */
	static Renderer describe(String location) {
		// Any failure (network, parsing, a bad URL) ends in null, so the device is simply not
		// listed.
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(location).openConnection();
			// Connecting and reading may each take up to SEARCH_TIME.
			conn.setConnectTimeout(SEARCH_TIME);
			conn.setReadTimeout(SEARCH_TIME);
			Document doc;
			try (InputStream in = conn.getInputStream()) {
				// The factory is not namespace-aware by default, so the lookups below match tag
				// names as written.
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} finally {
				conn.disconnect();
			}
			String base = text(doc.getDocumentElement(), "URLBase");
			NodeList services = doc.getElementsByTagName("service");
			for (int i = 0; i < services.getLength(); i++) {
				Element service = (Element) services.item(i);
				String type = text(service, "serviceType");
				if (type != null && type.contains(":AVTransport:")) {
					// getElementsByTagName searches all descendants in document order, so with
					// embedded devices the first friendlyName found is the outer one.
					String name = text(doc.getDocumentElement(), "friendlyName");
					// controlURL is resolved against URLBase when given, else against the
					// description's own URL, so a relative path lands on the same host and port.
					URL control = new URL(new URL(TextUtils.isEmpty(base) ? location : base), text(service, "controlURL"));
					return new Renderer(name == null ? location : name, control.toString(), type);
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	private static String text(Element parent, String tag) {
		NodeList list = parent.getElementsByTagName(tag);
		// The first match among all descendants, trimmed; null when the tag is missing.
		return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
	}

	/**
	 * One found renderer: display name, absolute control URL and the full AVTransport service
	 * type, which call uses as XML namespace and in SOAPACTION.
	 */
	static class Renderer {
		final String name;
		final String control;
		final String service;

		Renderer(String name, String control, String service) {
			this.name = name;
			this.control = control;
			this.service = service;
		}

		/**
		 * Calls a SOAP action of the renderer's AVTransport service; args are its XML arguments.
		 */
		void call(String action, String args) throws IOException {
			// args are inserted as given, so any text in them must already be XML-escaped.
			byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
					+ "<s:Body><u:" + action + " xmlns:u=\"" + service + "\">" + args + "</u:" + action + "></s:Body>"
					+ "</s:Envelope>").getBytes(StandardCharsets.UTF_8);
			HttpURLConnection conn = (HttpURLConnection) new URL(control).openConnection();
			try {
				conn.setConnectTimeout(SEARCH_TIME);
				conn.setReadTimeout(SEARCH_TIME);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
				// e.g. the service type, then "#Play", in quotes.
				conn.setRequestProperty("SOAPACTION", "\"" + service + "#" + action + "\"");
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body);
				}
				// Anything but 200, including a SOAP fault, becomes an IOException naming the
				// action and code.
				int code = conn.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK)
					throw new IOException(action + " " + code);
			} finally {
				conn.disconnect();
			}
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
