package shared.voip;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One SIP message (RFC 3261): the start line, the headers in their order and the body.
 * The engine builds its requests and responses with it and parses what the socket receives.
 */
public class SipMessage {
    public String startLine = "";
    public List<String[]> headers = new ArrayList<String[]>();
    public String body = "";

    /** Long names of the compact header forms. */
    private static final String[][] COMPACT = {{"v", "Via"}, {"f", "From"}, {"t", "To"}, {"i", "Call-ID"}, {"m", "Contact"}, {"l", "Content-Length"}, {"c", "Content-Type"}};

    public static SipMessage parse(String text) {
        SipMessage msg = new SipMessage();
        int split = text.indexOf("\r\n\r\n");
        String head = split < 0 ? text : text.substring(0, split);
        msg.body = split < 0 ? "" : text.substring(split + 4);
        String[] lines = head.split("\r\n");
        msg.startLine = lines[0].trim();
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            if ((line.startsWith(" ") || line.startsWith("\t")) && !msg.headers.isEmpty()) {
                String[] last = msg.headers.get(msg.headers.size() - 1);
                last[1] = last[1] + " " + line.trim();
                continue;
            }
            int colon = line.indexOf(':');
            if (colon < 1) continue;
            String name = line.substring(0, colon).trim();
            for (String[] form : COMPACT) if (form[0].equalsIgnoreCase(name)) name = form[1];
            msg.headers.add(new String[]{name, line.substring(colon + 1).trim()});
        }
        return msg;
    }

    public boolean isRequest() {
        return !startLine.startsWith("SIP/2.0");
    }

    /** The request's method, or for a response the method of its CSeq. */
    public String getMethod() {
        if (isRequest()) return startLine.split(" ")[0];
        String[] cseq = getHeader("CSeq").split("\\s+");
        return cseq.length > 1 ? cseq[1] : "";
    }

    public int getCode() {
        try {
            return Integer.parseInt(startLine.split(" ")[1]);
        } catch (Throwable e) {
            return 0;
        }
    }

    /** The reason phrase of a response. */
    public String getReason() {
        String[] parts = startLine.split(" ", 3);
        return parts.length > 2 ? parts[2] : "";
    }

    /** The first value of the header, "" when absent. */
    public String getHeader(String name) {
        for (String[] header : headers) if (header[0].equalsIgnoreCase(name)) return header[1];
        return "";
    }

    public List<String> getHeaders(String name) {
        List<String> values = new ArrayList<String>();
        for (String[] header : headers) if (header[0].equalsIgnoreCase(name)) values.add(header[1]);
        return values;
    }

    public SipMessage addHeader(String name, String value) {
        headers.add(new String[]{name, value});
        return this;
    }

    /** Replaces every value of the header by one value. */
    public SipMessage setHeader(String name, String value) {
        removeHeader(name);
        return addHeader(name, value);
    }

    public void removeHeader(String name) {
        for (int i = headers.size() - 1; i >= 0; i--) if (headers.get(i)[0].equalsIgnoreCase(name)) headers.remove(i);
    }

    /** A parameter of a header value: tag, branch, expires, or a digest field such as nonce (quotes removed); "" when absent. */
    public static String getParam(String value, String name) {
        Matcher m = Pattern.compile("(?:^|[;,\\s])" + Pattern.quote(name) + "\\s*=\\s*(\"([^\"]*)\"|[^;,\\s]*)", Pattern.CASE_INSENSITIVE).matcher(value);
        if (!m.find()) return "";
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    /** The SIP URI inside a From, To or Contact value ("<sip:a@b>;tag=x" gives "sip:a@b"). */
    public static String getUri(String value) {
        int lt = value.indexOf('<');
        if (lt >= 0) return value.substring(lt + 1, value.indexOf('>', lt));
        int semi = value.indexOf(';');
        return (semi < 0 ? value : value.substring(0, semi)).trim();
    }

    /** A response to this request, with its Via, From, To, Call-ID and CSeq. */
    public SipMessage createResponse(int code, String reason) {
        SipMessage resp = new SipMessage();
        resp.startLine = "SIP/2.0 " + code + " " + reason;
        for (String[] header : headers) {
            if (header[0].equalsIgnoreCase("Via") || header[0].equalsIgnoreCase("From") || header[0].equalsIgnoreCase("To")
                    || header[0].equalsIgnoreCase("Call-ID") || header[0].equalsIgnoreCase("CSeq") || header[0].equalsIgnoreCase("Record-Route")) {
                resp.addHeader(header[0], header[1]);
            }
        }
        return resp;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(startLine).append("\r\n");
        for (String[] header : headers) {
            if (!header[0].equalsIgnoreCase("Content-Length")) sb.append(header[0]).append(": ").append(header[1]).append("\r\n");
        }
        sb.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n");
        return sb.append(body).toString();
    }
}
