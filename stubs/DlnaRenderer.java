/*
 * Runs two parts side by side: the SSDP loop in main blocks on receive forever, while the
 * HttpServer answers description and control requests on its own thread. Both print request lines,
 * so print is synchronized to keep each line whole.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in DLNA media renderer (a TV is a device), for browser.DlnaActivity on this machine:
 *
 *     java stubs/DlnaRenderer.java [port]
 *
 * It answers SSDP searches for a MediaRenderer on UDP port (default 1900, also joining the group
 * 239.255.255.250 when the network allows it; 0 picks a free port), serves its device description
 * and takes AVTransport's SetAVTransportURI and Play over HTTP on 127.0.0.1. It prints
 * "ssdp PORT" when ready, then one line for each request it got: "M-SEARCH", "SetAVTransportURI URL"
 * and "Play".
 */
public class DlnaRenderer {
    static final String SERVICE = "urn:schemas-upnp-org:service:AVTransport:1";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1900;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/description.xml", DlnaRenderer::description);
        http.createContext("/AVTransport/control", DlnaRenderer::control);
        http.start();
        String location = "http://127.0.0.1:" + http.getAddress().getPort() + "/description.xml";

        MulticastSocket ssdp = new MulticastSocket(port);
        try {
            ssdp.joinGroup(new InetSocketAddress(InetAddress.getByName("239.255.255.250"), 0), null);
        } catch (IOException e) {
            // no multicast here: only searches sent straight to the port are answered
        }
        print("ssdp " + ssdp.getLocalPort());
        byte[] buffer = new byte[2048];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            ssdp.receive(packet);
            String search = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            if (!search.startsWith("M-SEARCH") || !(search.contains("ssdp:all") || search.contains("MediaRenderer")))
                continue;
            print("M-SEARCH");
            byte[] answer = ("HTTP/1.1 200 OK\r\n"
                    + "CACHE-CONTROL: max-age=1800\r\n"
                    + "EXT:\r\n"
                    + "LOCATION: " + location + "\r\n"
                    + "SERVER: stub UPnP/1.0 DlnaRenderer/1.0\r\n"
                    + "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n"
                    + "USN: uuid:stand-in-renderer::urn:schemas-upnp-org:device:MediaRenderer:1\r\n"
                    + "\r\n").getBytes(StandardCharsets.UTF_8);
            ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
        }
    }

    static void description(HttpExchange exchange) throws IOException {
        reply(exchange, "<?xml version=\"1.0\"?>"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                + "<friendlyName>Stand-in renderer</friendlyName>"
                + "<UDN>uuid:stand-in-renderer</UDN>"
                + "<serviceList><service>"
                + "<serviceType>" + SERVICE + "</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>"
                + "<SCPDURL>/AVTransport/scpd.xml</SCPDURL>"
                + "<controlURL>/AVTransport/control</controlURL>"
                + "<eventSubURL>/AVTransport/event</eventSubURL>"
                + "</service></serviceList>"
                + "</device></root>");
    }

    static void control(HttpExchange exchange) throws IOException {
        String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPACTION"));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        action = action.substring(action.indexOf('#') + 1).replace("\"", "");
        // Any SOAP action, even an unknown one, gets an empty success response, whereas a UPnP
        // AVTransport service answers an action it does not support with a SOAP fault.
        if (action.equals("SetAVTransportURI")) {
            Matcher m = Pattern.compile("<CurrentURI>(.*?)</CurrentURI>", Pattern.DOTALL).matcher(body);
            print(action + " " + (m.find() ? unescape(m.group(1)) : ""));
        } else {
            print(action);
        }
        reply(exchange, "<?xml version=\"1.0\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + "Response xmlns:u=\"" + SERVICE + "\"/></s:Body></s:Envelope>");
    }

    static void reply(HttpExchange exchange, String xml) throws IOException {
        byte[] data = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&#39;", "'").replace("&amp;", "&");
    }

    static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
