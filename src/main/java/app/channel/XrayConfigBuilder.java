/*
 * Turns a proxy share link or a raw outbound JSON object into a complete xray configuration
 * string. parseShareLink picks a parser by prefix; each link parser builds one outbound tagged
 * "proxy" from shared helpers for stream, TLS, REALITY and transport settings, runs
 * normalizeRealitySettings on it, and hands it to buildConfig. buildConfig either merges the
 * outbound into a subscription profile or assembles a compact config with a tun inbound, a local
 * socks inbound, direct and optional block outbounds, optional DNS and routing. Caller routing
 * JSON goes through applyRoutingRules, which rebinds socks/http inbound rules and adds app-socks
 * and tun-in rules only when missing. No mutable state is shared between calls.
 */
package app.channel;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Build xray config from URI or full outbound JSON. */
public abstract class XrayConfigBuilder {

    /**
     * Keys that hasInboundRule treats as not narrowing a rule's match; any other key with a
     * non-empty value stops a rule from counting as a plain inbound-to-outbound binding.
     */
    public static final Set<String> ruleKeys = SetsKt.setOf(new String[]{
        "type",
        "inboundTag",
        "outboundTag",
        "balancerTag",
        "network"});

    /**
     * Inbound tags that applyRoutingRules treats as the caller's proxy inbounds; a rule naming
     * either of them is rebound to tun-in and app-socks.
     */
    public static final Set<String> proxyProtocols = SetsKt.setOf(new String[]{"socks", "http"});

    public static String parseShareLink(
        String raw,
        String routingConfig,
        String dnsConfig,
        String subscriptionConfig) throws JSONException {
        String link = StringsKt.removePrefix(StringsKt.trim(raw).toString(), "\uFEFF");
        if (StringsKt.startsWith(link, "{", false)) {
            return parseOutboundJson(link, subscriptionConfig, routingConfig, dnsConfig);
        }
        if (StringsKt.startsWith(link, "vless://", true)) {
            return parseVless(link, subscriptionConfig, routingConfig, dnsConfig);
        }
        if (StringsKt.startsWith(link, "vmess://", true)) {
            return parseVmess(link, subscriptionConfig, routingConfig, dnsConfig);
        }
        if (StringsKt.startsWith(link, "trojan://", true)) {
            return parseTrojan(link, subscriptionConfig, routingConfig, dnsConfig);
        }
        if (StringsKt.startsWith(link, "ss://", true)) {
            return parseShadowsocks(link, subscriptionConfig, routingConfig, dnsConfig);
        }
        if (StringsKt.startsWith(link, "hysteria2://", true)
            || StringsKt.startsWith(link, "hy2://", true)) {
            return parseHysteria2(link, subscriptionConfig, routingConfig, dnsConfig);
        }
        // The message shows at most 48 characters of the input followed by an ellipsis; a
        // 20-character input is shown whole.
        int previewLen = Math.min(48, link.length());
        String preview = link.substring(0, previewLen);
        throw new IllegalArgumentException(
            "Unsupported server format (use vless/vmess/trojan/ss/hysteria2 link or outbound JSON): "
                + preview
                + "…");
    }

    private static String parseVless(
        String link,
        String subscriptionConfig,
        String routingConfig,
        String dnsConfig) throws JSONException {
        Uri uri = Uri.parse(link);
        String userInfo = uri.getUserInfo();
        if (userInfo == null) throw new IllegalStateException("vless: missing uuid");
        String id = Uri.decode(userInfo);
        String host = uri.getHost();
        if (host == null) throw new IllegalStateException("vless: missing host");
        int port = uri.getPort() != -1 ? uri.getPort() : 443;
        LinkedHashMap<String, String> q = queryParams(uri);

        // Blank or missing values fall back to defaults: type tcp, security none, encryption none.
        // For example "?security=TLS" becomes "tls" through the lowercasing, while encryption
        // keeps its case.
        String typeRaw = q.get("type");
        String type = typeRaw != null ? typeRaw.toLowerCase(Locale.ROOT) : null;
        if (type == null) type = "";
        if (type.length() == 0) type = "tcp";
        String securityRaw = q.get("security");
        String security = securityRaw != null ? securityRaw.toLowerCase(Locale.ROOT) : null;
        if (security == null) security = "";
        if (security.length() == 0) security = "none";
        String encryptionRaw = q.get("encryption");
        String encryption = encryptionRaw != null ? (encryptionRaw.length() != 0 ? encryptionRaw : null) : null;
        if (encryption == null) encryption = "none";
        // flow is written into the user only when non-empty, so an empty "flow=" leaves the key
        // out entirely.
        String flowRaw = q.get("flow");
        if (flowRaw != null && flowRaw.length() == 0) flowRaw = null;
        String flow = flowRaw != null ? flowRaw : "";

        // Aliases such as "websocket" or "gun" become ws or grpc here, before the stream is built
        // and before applyTransportSettings reads the network back from it.
        String network = normalizeNetwork(type);

        JSONObject stream = new JSONObject();
        stream.put("network", network);
        stream.put("security", security);

        if (security.equals("tls")) {
            // The server name is the first non-blank of sni, servername or peer, falling back to
            // the URI host; fingerprint defaults to chrome.
            String tlsSni = firstNonBlankParam(q, CollectionsKt.listOf(new String[]{"sni", "servername", "peer"}));
            String sni = tlsSni != null ? tlsSni : host;

            String fpRaw = q.get("fp");
            if (fpRaw != null && fpRaw.length() == 0) fpRaw = null;
            String fp = fpRaw != null ? fpRaw : "chrome";

            // Only "1" or "true" in any case enable allowInsecure; because keys are lowercased, a
            // link written with allowInsecure=1 matches here too.
            String allowRaw = q.get("allowinsecure");
            boolean allow =
                (allowRaw != null && allowRaw.equalsIgnoreCase("1"))
                    || (q.get("allowinsecure") != null
                        && q.get("allowinsecure").equalsIgnoreCase("true"));

            JSONObject tls = new JSONObject();
            tls.put("serverName", sni);
            tls.put("fingerprint", fp);
            tls.put("allowInsecure", allow);

            // alpn is a comma list: "h2, http/1.1," becomes ["h2","http/1.1"] after trimming each
            // part and dropping blanks. With no alpn key nothing is written.
            String alpnRaw = q.get("alpn");
            if (alpnRaw != null && alpnRaw.length() > 0) {
                List<String> parts = StringsKt.split(alpnRaw, new String[]{","}, false, 0);
                List<String> trimmed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(parts, 10));
                for (String s : parts) {
                    trimmed.add(StringsKt.trim(s).toString());
                }
                List<String> nonBlank = new ArrayList<>();
                for (String s : trimmed) {
                    if (s.length() > 0) nonBlank.add(s);
                }
                tls.put("alpn", new JSONArray(nonBlank));
            }
            stream.put("tlsSettings", tls);
        } else if (security.equals("reality")) {
            stream.put("realitySettings", buildRealitySettings(q, host));
        } else {
            stream.put("tlsSettings", new JSONObject());
        }

        // Must run after network and security are set, since it reads the network from the stream
        // object to decide which transport block to add.
        applyTransportSettings(stream, q, host);

        JSONObject user = new JSONObject();
        user.put("id", id);
        user.put("encryption", encryption);
        if (flow.length() > 0) user.put("flow", flow);

        // The outbound uses a vnext server list with a single user; its tag "proxy" is also what
        // buildConfig receives as the proxy tag.
        JSONObject outTemplate = new JSONObject();
        outTemplate.put("tag", "proxy");
        outTemplate.put("protocol", "vless");
        JSONObject servers = new JSONObject();
        JSONArray vnext = new JSONArray();
        JSONObject vnextItem = new JSONObject();
        vnextItem.put("address", host);
        vnextItem.put("port", port);
        vnextItem.put("users", new JSONArray().put(user));
        vnext.put(vnextItem);
        servers.put("vnext", vnext);
        outTemplate.put("settings", servers);
        outTemplate.put("streamSettings", stream);
        // For any security other than reality this returns without changes; for reality it tidies
        // the settings built above.
        normalizeRealitySettings(outTemplate);

        return buildConfig(outTemplate, "proxy", routingConfig, dnsConfig, subscriptionConfig);
    }

    private static String parseTrojan(
        String link,
        String subscriptionConfig,
        String routingConfig,
        String dnsConfig) throws JSONException {
        Uri uri = Uri.parse(link);
        String userInfo = uri.getUserInfo();
        if (userInfo == null) throw new IllegalStateException("trojan: missing password");
        String password = Uri.decode(userInfo);
        if (password == null) throw new IllegalStateException("trojan: missing password");
        String host = uri.getHost();
        if (host == null) throw new IllegalStateException("trojan: missing host");
        int port = uri.getPort() != -1 ? uri.getPort() : 443;
        LinkedHashMap<String, String> q = queryParams(uri);

        String typeRaw = q.get("type");
        String type = typeRaw != null ? typeRaw.toLowerCase(Locale.ROOT) : null;
        if (type == null) type = "";
        if (type.length() == 0) type = "tcp";
        // The server name is resolved before security is known so it is ready for the tls branch;
        // the reality branch does its own lookup, which also considers the host parameter.
        String sni = firstNonBlankParam(q, CollectionsKt.listOf(new String[]{"sni", "servername", "peer"}));
        if (sni == null) sni = host;
        boolean allow =
            (q.get("allowinsecure") != null && q.get("allowinsecure").equalsIgnoreCase("1"))
                || (q.get("allowinsecure") != null && q.get("allowinsecure").equalsIgnoreCase("true"))
                || (q.get("allowInsecure") != null && q.get("allowInsecure").equalsIgnoreCase("1"))
                || (q.get("allowInsecure") != null && q.get("allowInsecure").equalsIgnoreCase("true"));

        String fpRaw = q.get("fp");
        if (fpRaw != null && fpRaw.length() == 0) fpRaw = null;
        String fp = fpRaw != null ? fpRaw : "chrome";

        // An explicit security=none keeps the stream unencrypted with an empty tlsSettings; only
        // an absent or empty value means tls.
        String typeSecRaw = q.get("security");
        String typeSec = typeSecRaw != null ? typeSecRaw.toLowerCase(Locale.ROOT) : null;
        if (typeSec == null) typeSec = "";
        if (typeSec.length() == 0) typeSec = "tls";

        String network = normalizeNetwork(type);

        JSONObject stream = new JSONObject();
        stream.put("network", network);
        stream.put("security", typeSec);

        if (typeSec.equals("tls")) {
            JSONObject tls = new JSONObject();
            tls.put("serverName", sni);
            tls.put("fingerprint", fp);
            tls.put("allowInsecure", allow);
            stream.put("tlsSettings", tls);
        } else if (typeSec.equals("reality")) {
            stream.put("realitySettings", buildRealitySettings(q, host));
        } else {
            stream.put("tlsSettings", new JSONObject());
        }

        applyTransportSettings(stream, q, host);

        JSONObject outTemplate = new JSONObject();
        outTemplate.put("tag", "proxy");
        outTemplate.put("protocol", "trojan");
        JSONObject settings = new JSONObject();
        JSONArray servers = new JSONArray();
        JSONObject server = new JSONObject();
        server.put("address", host);
        server.put("port", port);
        server.put("password", password);
        servers.put(server);
        settings.put("servers", servers);
        outTemplate.put("settings", settings);
        outTemplate.put("streamSettings", stream);
        normalizeRealitySettings(outTemplate);

        return buildConfig(outTemplate, "proxy", routingConfig, dnsConfig, subscriptionConfig);
    }

    /**
     * Parses both Shadowsocks link forms. With an '@', the part before the last '@' is
     * method:password, either plain after percent-decoding or base64 when it has no colon, and the
     * rest is host:port. Without an '@', the whole remainder is base64 of
     * method:password@host:port. No streamSettings are produced, so normalizeRealitySettings below
     * returns at once.
     */
    private static String parseShadowsocks(
        String link,
        String subscriptionConfig,
        String routingConfig,
        String dnsConfig) throws JSONException {
        String norm = StringsKt.trim(link).toString();
        int schemeEnd = StringsKt.indexOf(norm, "://", 0, false);
        if (schemeEnd < 0 || !norm.substring(0, schemeEnd).equalsIgnoreCase("ss")) {
            throw new IllegalArgumentException("ss: not an ss:// URI");
        }
        // The fragment is cut first, then any query, then one trailing slash:
        // "host:8388/?plugin=x#Name" ends as "host:8388".
        String remainder = norm.substring(schemeEnd + 3);
        int hash = StringsKt.indexOf(remainder, '#', 0, false);
        if (hash >= 0) {
            remainder = remainder.substring(0, hash);
        }
        int query = StringsKt.indexOf(remainder, '?', 0, false);
        if (query >= 0) {
            remainder = remainder.substring(0, query);
        }
        remainder = StringsKt.trim(remainder).toString();
        remainder = trimTrailingSlash(remainder);
        if (remainder.length() <= 0) {
            throw new IllegalArgumentException("ss: empty URI");
        }

        String method;
        String password;
        String host;
        int port;
        // The last '@' is used so that an '@' inside a plain password stays in the userinfo.
        int at = StringsKt.lastIndexOf(remainder, '@', StringsKt.getLastIndex(remainder), false);
        if (at >= 0) {
            String userInfo = remainder.substring(0, at);
            // A percent-decoding failure is swallowed and the raw userinfo kept.
            try {
                String decoded = Uri.decode(userInfo);
                if (decoded != null) userInfo = decoded;
            } catch (Exception ignored) {
            }
            String hostPort = remainder.substring(at + 1);
            if (userInfo.length() <= 0) {
                throw new IllegalArgumentException("ss: missing userinfo");
            }
            // A colon decides the form: "aes-256-gcm:pw" is used as is, while a token without a
            // colon is base64-decoded before parseUserInfo splits it.
            String methodPass =
                StringsKt.indexOf(userInfo, ':', 0, false) >= 0
                    ? userInfo
                    : decodeBase64(userInfo);
            Pair mp = parseUserInfo(methodPass);
            Pair hp = parseHostPort(hostPort);
            method = (String) mp.getFirst();
            password = (String) mp.getSecond();
            host = (String) hp.getFirst();
            port = ((Number) hp.getSecond()).intValue();
        } else {
            // i <= 0 rejects both a decoded string with no '@' and one starting with '@', which
            // would leave method:password empty.
            String decoded = decodeBase64(remainder);
            int i = StringsKt.lastIndexOf(decoded, '@', StringsKt.getLastIndex(decoded), false);
            if (i <= 0) {
                throw new IllegalArgumentException("ss: invalid legacy URI");
            }
            String mp = decoded.substring(0, i);
            String hp = decoded.substring(i + 1);
            Pair m = parseUserInfo(mp);
            Pair h = parseHostPort(hp);
            method = (String) m.getFirst();
            password = (String) m.getSecond();
            host = (String) h.getFirst();
            port = ((Number) h.getSecond()).intValue();
        }

        String serverHost = host;
        String m = method;
        String pw = password;

        JSONObject outTemplate = new JSONObject();
        outTemplate.put("tag", "proxy");
        outTemplate.put("protocol", "shadowsocks");
        JSONObject settings = new JSONObject();
        JSONArray servers = new JSONArray();
        JSONObject server = new JSONObject();
        server.put("address", serverHost);
        server.put("port", port);
        server.put("method", m);
        server.put("password", pw);
        servers.put(server);
        settings.put("servers", servers);
        outTemplate.put("settings", settings);
        normalizeRealitySettings(outTemplate);

        return buildConfig(outTemplate, "proxy", routingConfig, dnsConfig, subscriptionConfig);
    }

    private static String parseVmess(
        String link,
        String subscriptionConfig,
        String routingConfig,
        String dnsConfig) throws JSONException {
        String base64Part = StringsKt.removePrefix(link, "vmess://");
        // Padding is added before decoding, and URL-safe characters are mapped to the standard
        // alphabet, which would otherwise skip them. If the standard alphabet throws, the URL-safe
        // alphabet is tried, and a failure there propagates.
        String core = padBase64(StringsKt.substringBefore(base64Part, "#", base64Part));
        String jsonText;
        try {
            jsonText = new String(Base64.decode(core.replace('-', '+').replace('_', '/'), Base64.DEFAULT), Charsets.UTF_8);
        } catch (Exception e) {
            jsonText = new String(Base64.decode(core, Base64.URL_SAFE), Charsets.UTF_8);
        }
        // JSONException propagates when the decoded text is not a JSON object.
        JSONObject v = new JSONObject(jsonText);

        String addr = v.optString("add");
        if (addr.length() == 0) throw new IllegalStateException("vmess: missing add");
        String portStr = v.optString("port");
        Integer portInt = StringsKt.toIntOrNull(portStr);
        int port = portInt != null ? portInt : 443;
        String id = v.optString("id");
        if (id.length() == 0) throw new IllegalStateException("vmess: missing id");
        String aidStr = v.optString("aid");
        Integer aidInt = StringsKt.toIntOrNull(aidStr);
        int aid = aidInt != null ? aidInt : 0;
        // net defaults to tcp and is normalised, so "websocket" becomes ws.
        String netRaw = v.optString("net", "tcp");
        String netNorm = netRaw.toLowerCase(Locale.ROOT);
        String network = normalizeNetwork(netNorm);
        boolean tls = StringsKt.equals(v.optString("tls", ""), "tls", true);
        // The server name falls back from sni to the host field and then to the server address.
        String sni = v.optString("sni");
        if (sni == null || sni.length() == 0) {
            sni = v.optString("host");
            if (sni == null || sni.length() == 0) sni = addr;
        }
        String fp = v.optString("fp");
        if (fp == null || fp.length() == 0) fp = "chrome";
        boolean allowInsecure =
            "1".equals(v.optString("allowInsecure"))
                || StringsKt.equals(v.optString("allowInsecure"), "true", true);

        JSONObject stream = new JSONObject();
        stream.put("network", network);
        stream.put("security", tls ? "tls" : "none");
        if (tls) {
            JSONObject tlsObj = new JSONObject();
            tlsObj.put("serverName", sni);
            tlsObj.put("fingerprint", fp);
            tlsObj.put("allowInsecure", allowInsecure);
            String alpn = v.optString("alpn");
            if (alpn != null && alpn.length() > 0) {
                List<String> parts = StringsKt.split(alpn, new String[]{","}, false, 0);
                List<String> trimmed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(parts, 10));
                for (String s : parts) {
                    trimmed.add(StringsKt.trim(s).toString());
                }
                List<String> nonBlank = new ArrayList<>();
                for (String s : trimmed) {
                    if (s.length() > 0) nonBlank.add(s);
                }
                tlsObj.put("alpn", new JSONArray(nonBlank));
            }
            stream.put("tlsSettings", tlsObj);
        } else {
            stream.put("tlsSettings", new JSONObject());
        }

        // The vmess fields are remapped into the lowercase query-style keys that
        // applyTransportSettings reads: path also feeds seed and servicename, and type feeds both
        // headertype and mode, so one JSON serves any transport. For servicename a non-empty path
        // is preferred over serviceName. Blank values are left out so the transport defaults
        // apply.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        putIfNotBlank(params, "path", v.optString("path"));
        putIfNotBlank(params, "host", v.optString("host"));
        putIfNotBlank(params, "headertype", v.optString("type"));
        putIfNotBlank(params, "seed", v.optString("path"));
        String pathValue = v.optString("path");
        putIfNotBlank(params, "servicename", pathValue != null && pathValue.length() > 0 ? pathValue : v.optString("serviceName"));
        putIfNotBlank(params, "mode", v.optString("type"));
        putIfNotBlank(params, "authority", v.optString("authority"));

        applyTransportSettings(stream, params, addr);

        JSONObject user = new JSONObject();
        user.put("id", id);
        user.put("alterId", aid);
        // An empty scy becomes auto for the user's security field.
        String securityField = v.optString("scy");
        user.put("security", (securityField == null || securityField.length() == 0) ? "auto" : securityField);

        JSONObject outTemplate = new JSONObject();
        outTemplate.put("tag", "proxy");
        outTemplate.put("protocol", "vmess");
        JSONObject settings = new JSONObject();
        JSONArray vnext = new JSONArray();
        JSONObject vnextItem = new JSONObject();
        vnextItem.put("address", addr);
        vnextItem.put("port", port);
        vnextItem.put("users", new JSONArray().put(user));
        vnext.put(vnextItem);
        settings.put("vnext", vnext);
        outTemplate.put("settings", settings);
        outTemplate.put("streamSettings", stream);
        normalizeRealitySettings(outTemplate);

        return buildConfig(outTemplate, "proxy", routingConfig, dnsConfig, subscriptionConfig);
    }

    private static String parseHysteria2(
        String link,
        String subscriptionConfig,
        String routingConfig,
        String dnsConfig) throws JSONException {
        String norm = StringsKt.trim(link).toString();
        int hash = StringsKt.indexOf(norm, '#', 0, false);
        if (hash >= 0) {
            norm = norm.substring(0, hash);
        }
        // When the case-insensitive flag bit is set, Java's UNICODE_CASE flag (0x40) is added as
        // well, so the scheme match ignores case.
        int caseFlags = RegexOption.IGNORE_CASE.getValue();
        // Groups: 1 is the userinfo before '@', 2 a bracketed IPv6 literal or a plain host, 3 the
        // port spec after ':', 4 the query after an optional '/' and the '?'.
        Pattern pattern =
            Pattern.compile(
                "^(?:hysteria2|hy2)://(?:([^@/?#]*)@)?(\\[[^\\]]+\\]|[^:/?#]+)(?::([^/?#]+))?(?:/?[?]([^#]*))?",
                (caseFlags & 2) != 0 ? caseFlags | 0x40 : caseFlags);
        Matcher m = pattern.matcher(norm);
        Matcher hit = m.find(0) ? m : null;
        if (hit == null) {
            throw new IllegalStateException("hysteria2: invalid URI");
        }
        String authTok = hit.group(1);
        if (authTok == null) authTok = "";
        if (authTok.length() == 0) {
            throw new IllegalStateException("hysteria2: missing auth");
        }
        String auth = Uri.decode(authTok);
        String hostRaw = hit.group(2);
        if (hostRaw == null) hostRaw = "";
        String host = hostRaw;
        // Brackets are stripped from IPv6 literals, so "[::1]" is stored as "::1".
        if (StringsKt.startsWith(host, "[", false) && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        if (host.length() == 0) {
            throw new IllegalStateException("hysteria2: missing host");
        }
        String portSpec = hit.group(3);
        portSpec = StringsKt.trim(portSpec != null ? portSpec : "").toString();
        String queryStr = hit.group(4);
        if (queryStr == null) queryStr = "";

        // The query is split by hand: keys are percent-decoded and lowercased, values
        // percent-decoded, and a pair without '=' gets an empty value. A repeated key keeps its
        // last value.
        LinkedHashMap<String, String> q = new LinkedHashMap<>();
        if (queryStr.length() > 0) {
            for (String pair : (List<String>) StringsKt.split(queryStr, new String[]{"&"}, false, 0)) {
                if (pair.length() == 0) continue;
                int idx = StringsKt.indexOf(pair, '=', 0, false);
                String key = idx < 0 ? pair : pair.substring(0, idx);
                String value = idx < 0 ? "" : pair.substring(idx + 1);
                q.put(Uri.decode(key).toLowerCase(Locale.ROOT), Uri.decode(value));
            }
        }

        // Example: port spec "20000-30000,40000" gives first entry "20000-30000", then base port
        // 20000. An empty or non-numeric spec gives 443.
        String firstPort =
            (String) CollectionsKt.firstOrNull(StringsKt.split(portSpec, new String[]{","}, false, 0));
        firstPort = firstPort != null ? StringsKt.trim(firstPort).toString() : null;
        String basePortStr =
            (String) CollectionsKt.firstOrNull(StringsKt.split(firstPort != null ? firstPort : "", new String[]{"-"}, false, 0));
        basePortStr = basePortStr != null ? StringsKt.trim(basePortStr).toString() : null;
        Integer basePortInt = basePortStr != null ? StringsKt.toIntOrNull(basePortStr) : null;
        int basePort = basePortInt != null ? basePortInt : 443;

        // By operator precedence this reads: contains ',' OR (contains '-' AND the whole spec is
        // not a plain integer). "443" gives false; "20000-30000" and "443,8443" give true.
        boolean isMport = StringsKt.contains(portSpec, ",", false) || StringsKt.contains(portSpec, "-", false) && StringsKt.toIntOrNull(portSpec) == null;

        String auth2 = auth;

        String sniRaw = q.get("sni");
        String sni = sniRaw != null ? (sniRaw.length() > 0 ? sniRaw : null) : null;
        if (sni == null) sni = host;

        // Either insecure or allowinsecure set to 1, true or yes enables allowInsecure.
        boolean insecure =
            isTruthy(q.get("insecure")) || isTruthy(q.get("allowinsecure"));

        String fpRaw = q.get("fp");
        String fp = fpRaw != null ? (fpRaw.length() > 0 ? fpRaw : null) : null;
        if (fp == null) fp = "chrome";

        // Colons and all whitespace are removed from the pin, so "AB:CD EF" becomes "ABCDEF"; an
        // empty result leaves the field out.
        String pinRaw = q.get("pinsha256");
        String pin = null;
        if (pinRaw != null) {
            String trimmed = StringsKt.trim(pinRaw).toString();
            String removed = StringsKt.replace(trimmed, ":", "", false);
            Pattern whitespace = Pattern.compile("\\s");
            pin = whitespace.matcher(removed).replaceAll("");
            if (pin.length() <= 0) pin = null;
        }
        String echRaw = q.get("ech");
        String ech =
            echRaw != null
                ? StringsKt.trim(echRaw).toString()
                : null;
        if (ech != null && ech.length() <= 0) ech = null;

        JSONObject tlsSettings = new JSONObject();
        tlsSettings.put("serverName", sni);
        tlsSettings.put("fingerprint", fp);
        tlsSettings.put("allowInsecure", insecure);
        if (pin != null) tlsSettings.put("pinnedPeerCertSha256", pin);
        if (ech != null) tlsSettings.put("echConfigList", ech);

        JSONObject hysteriaSettings = new JSONObject();
        hysteriaSettings.put("version", 2);
        hysteriaSettings.put("auth", auth2);

        JSONObject stream = new JSONObject();
        stream.put("network", "hysteria");
        stream.put("security", "tls");
        stream.put("tlsSettings", tlsSettings);
        stream.put("hysteriaSettings", hysteriaSettings);

        // obfs-password is checked before obfspassword. Salamander is used for obfs salamander or
        // gecko, or whenever a password is present even without an obfs type; gecko also sets
        // packetSize.
        String obfsTypeRaw = q.get("obfs");
        String obfsType = obfsTypeRaw != null ? obfsTypeRaw.toLowerCase(Locale.ROOT) : "";
        String obfsPassword = q.get("obfs-password");
        if (obfsPassword == null) obfsPassword = q.get("obfspassword");
        boolean wantsSalamander =
            obfsType.equals("salamander")
                || obfsType.equals("gecko")
                || (obfsPassword != null && obfsPassword.length() != 0);
        if (wantsSalamander) {
            JSONObject salamanderSettings = new JSONObject();
            if (obfsPassword != null && obfsPassword.length() != 0) {
                salamanderSettings.put("password", obfsPassword);
            }
            if (obfsType.equals("gecko")) {
                salamanderSettings.put("packetSize", "512-1200");
            }
            JSONObject mask = new JSONObject();
            mask.put(
                "udp",
                new JSONArray()
                    .put(
                        new JSONObject().put("type", "salamander").put("settings", salamanderSettings)));
            stream.put("finalmask", mask);
        }

        // Port hopping reuses a finalmask already created for salamander and adds
        // quicParams.udpHop with the whole port spec and an interval of 30, so both features share
        // one object.
        if (isMport) {
            JSONObject finalmask = stream.optJSONObject("finalmask");
            if (finalmask == null) finalmask = new JSONObject();
            JSONObject quic = finalmask.optJSONObject("quicParams");
            if (quic == null) quic = new JSONObject();
            JSONObject hop =
                new JSONObject()
                    .put("ports", portSpec)
                    .put("interval", 30);
            quic.put("udpHop", hop);
            finalmask.put("quicParams", quic);
            stream.put("finalmask", finalmask);
        }

        JSONObject xrayOutbound = new JSONObject();
        xrayOutbound.put("tag", "proxy");
        xrayOutbound.put("protocol", "hysteria");
        // The outbound settings carry only version 2, the address and the base port; the auth
        // lives in hysteriaSettings on the stream.
        xrayOutbound.put("settings", new JSONObject().put("version", 2).put("address", host).put("port", basePort));
        xrayOutbound.put("streamSettings", stream);
        normalizeRealitySettings(xrayOutbound);

        return buildConfig(xrayOutbound, "proxy", routingConfig, dnsConfig, subscriptionConfig);
    }

    /**
     * Accepts a full outbound object and drops its _profileOrdinal key. A missing protocol throws
     * IllegalArgumentException, as does any protocol in the local-only set after lowercasing. A
     * missing tag becomes "proxy"; an existing tag is kept and passed on as the proxy tag, so
     * routing targets it.
     */
    private static String parseOutboundJson(
        String raw,
        String subscriptionConfig,
        String routingConfig,
        String dnsConfig) throws JSONException {
        JSONObject obj = new JSONObject(raw);
        obj.remove("_profileOrdinal");
        String protocolRaw = obj.optString("protocol");
        String protocol = protocolRaw.toLowerCase(Locale.ROOT);
        if (protocol.length() <= 0) {
            throw new IllegalArgumentException("outbound JSON: missing protocol");
        }
        if (SetsKt.setOf(new String[]{"freedom", "blackhole", "dns", "direct", "block", "selector", "urltest"})
            .contains(protocol)) {
            throw new IllegalArgumentException("outbound protocol not usable as remote: " + protocol);
        }
        String tag = obj.optString("tag");
        if (tag.length() == 0) {
            obj.put("tag", "proxy");
            tag = "proxy";
        } else {
            tag = obj.getString("tag");
        }
        normalizeRealitySettings(obj);
        return buildConfig(obj, tag, routingConfig, dnsConfig, subscriptionConfig);
    }

    /**
     * With a non-blank subscription profile the result comes from mergeSubscriptionProfile; any
     * exception there is logged and the compact path below is used instead. The compact config has
     * the tun and app-socks inbounds, the proxy and direct outbounds and, when routing sends
     * traffic to "block", a blackhole outbound. Without routing JSON, defaultRouting sends all
     * traffic to the proxy tag.
     */
    public static String buildConfig(
        JSONObject proxyOutbound,
        String proxyTag,
        String routingConfig,
        String dnsConfig,
        String subscriptionConfig) throws JSONException {
        if (subscriptionConfig != null && !StringsKt.isBlank(subscriptionConfig)) {
            try {
                // A fresh object is used so that a half-filled result from a failed merge is
                // discarded.
                JSONObject out = new JSONObject();
                out.put("log", new JSONObject().put("loglevel", "warning"));
                mergeSubscriptionProfile(
                    out, proxyOutbound, proxyTag, subscriptionConfig, routingConfig, dnsConfig);
                return out.toString();
            } catch (Exception e) {
                Log.e("ProxyRouting", "subscription profile merge failed, using compact config", e);
            }
        }

        JSONArray outbounds = new JSONArray();
        outbounds.put(proxyOutbound);
        outbounds.put(directOutbound());
        // Called after the proxy and direct outbounds are added so the block check sees every
        // existing tag.
        ensureBlockOutbound(outbounds, routingConfig);

        JSONObject obj = new JSONObject();
        obj.put("log", new JSONObject().put("loglevel", "warning"));
        obj.put("inbounds", new JSONArray().put(tunInbound(defaultSniffing())).put(socksInbound()));
        obj.put("outbounds", outbounds);
        // DNS JSON that fails to parse is dropped silently and the config is built without a dns
        // section.
        if (dnsConfig != null && !StringsKt.isBlank(dnsConfig)) {
            try {
                obj.put("dns", new JSONObject(dnsConfig));
            } catch (Exception ignored) {
            }
        }
        if (routingConfig != null && !StringsKt.isBlank(routingConfig)) {
            // Malformed routing JSON is not caught here; its JSONException propagates to the
            // caller.
            applyRoutingRules(obj, routingConfig, proxyTag);
        } else {
            obj.put("routing", defaultRouting(proxyTag));
        }
        return obj.toString();
    }

    /** Builds a full config from a subscription profile with the proxy outbound merged in. */
    public static void mergeSubscriptionProfile(
        JSONObject out,
        JSONObject proxyOutbound,
        String proxyTag,
        String subscriptionConfig,
        String routingConfig,
        String dnsConfig) throws JSONException {
        // The profile must parse as a JSON object; a JSONException here reaches buildConfig, which
        // then falls back to the compact config.
        JSONObject seed = new JSONObject(subscriptionConfig);

        // Sniffing is copied from the first profile inbound with a non-empty sniffing object; the
        // profile's inbounds themselves are not kept, as the tun and app-socks inbounds replace
        // them. Without such an inbound defaultSniffing is used.
        JSONObject sniffing = null;
        JSONArray seedInbounds = seed.optJSONArray("inbounds");
        if (seedInbounds != null) {
            for (int i = 0; i < seedInbounds.length(); i++) {
                JSONObject ib = seedInbounds.optJSONObject(i);
                if (ib == null) continue;
                JSONObject sn = ib.optJSONObject("sniffing");
                if (sn != null && sn.length() > 0) {
                    sniffing = new JSONObject(sn.toString());
                    break;
                }
            }
        }

        JSONArray inbounds = new JSONArray();
        inbounds.put(tunInbound(sniffing != null ? sniffing : defaultSniffing()));
        inbounds.put(socksInbound());
        out.put("inbounds", inbounds);

        // The outbound's own tag wins over proxyTag; the copy gets that tag written back so the
        // outbound and the routing rules agree.
        String tag = proxyOutbound.optString("tag");
        if (tag == null || tag.length() == 0) tag = proxyTag;

        JSONObject normalizedProxy = new JSONObject(proxyOutbound.toString());
        normalizedProxy.put("tag", tag);
        normalizeRealitySettings(normalizedProxy);

        // Routing embedded in the profile takes precedence over routingConfig; the chosen JSON
        // also drives the block-outbound check and the routing section.
        String effectiveRouting = null;
        if (seed.has("routing")) {
            effectiveRouting = seed.getJSONObject("routing").toString();
        } else if (routingConfig != null && !StringsKt.isBlank(routingConfig)) {
            effectiveRouting = routingConfig;
        }

        // A profile outbound whose tag equals the proxy tag is replaced in place by the proxy,
        // keeping its position: [direct, proxy, block] keeps that order with the new proxy in the
        // middle. If none matches the proxy is appended last. Non-object entries are dropped, and
        // no direct outbound is added in this branch.
        if (seed.has("outbounds")) {
            JSONArray mergedOutbounds = new JSONArray();
            JSONArray seedOutbounds = seed.getJSONArray("outbounds");
            boolean replaced = false;
            for (int i = 0; i < seedOutbounds.length(); i++) {
                JSONObject ob = seedOutbounds.optJSONObject(i);
                if (ob == null) continue;
                String obTag = ob.optString("tag");
                if (obTag.equals(tag)) {
                    mergedOutbounds.put(normalizedProxy);
                    replaced = true;
                } else {
                    mergedOutbounds.put(new JSONObject(ob.toString()));
                }
            }
            if (!replaced) mergedOutbounds.put(normalizedProxy);
            ensureBlockOutbound(mergedOutbounds, effectiveRouting);
            out.put("outbounds", mergedOutbounds);
        } else {
            JSONArray outbounds = new JSONArray();
            outbounds.put(normalizedProxy);
            outbounds.put(directOutbound());
            ensureBlockOutbound(outbounds, effectiveRouting);
            out.put("outbounds", outbounds);
        }

        // Profile DNS wins over dnsConfig; a malformed dnsConfig is ignored.
        if (seed.has("dns")) {
            out.put("dns", seed.get("dns"));
        } else if (dnsConfig != null && !StringsKt.isBlank(dnsConfig)) {
            try {
                out.put("dns", new JSONObject(dnsConfig));
            } catch (Exception ignored) {
            }
        }

        if (effectiveRouting != null) {
            applyRoutingRules(out, effectiveRouting, tag);
        } else {
            out.put("routing", defaultRouting(tag));
        }

        // These top-level sections are copied from the profile unchanged when present; other
        // profile keys, such as log, are not copied.
        List<String> extraKeys = CollectionsKt.listOf(new String[]{"policy", "fakedns", "reverse", "metrics", "burstObservatory", "observatory", "transport"});
        for (String key : extraKeys) {
            if (seed.has(key)) out.put(key, seed.get(key));
        }
    }

    /**
     * Every key of routingJson except rules is copied as is, rules are deep-copied with socks/http
     * inbound bindings rewritten, and the result replaces out's routing. An app-socks rule to
     * proxyTag is placed first unless a plain app-socks rule already exists, and a tun-in
     * catch-all for tcp,udp is placed last unless a plain tun-in rule exists. Malformed
     * routingJson throws JSONException.
     */
    public static void applyRoutingRules(JSONObject out, String routingJson, String proxyTag) throws JSONException {
        JSONObject rules = new JSONObject(routingJson);
        JSONObject routing = new JSONObject();
        Iterator<String> keys = rules.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!Intrinsics.areEqual(key, "rules")) {
                routing.put(key, rules.get(key));
            }
        }

        List<String> tunAndSocks = CollectionsKt.listOf(new String[]{"tun-in", "app-socks"});
        JSONArray sourceRules = new JSONArray();
        if (rules.has("rules")) {
            JSONArray arr = rules.getJSONArray("rules");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject rule = arr.optJSONObject(i);
                // Non-object entries are kept unchanged at their position.
                if (rule == null) {
                    sourceRules.put(arr.get(i));
                    continue;
                }
                JSONObject clone = new JSONObject(rule.toString());
                if (!tunAndSocks.isEmpty()) {
                    JSONArray inTags = clone.optJSONArray("inboundTag");
                    if (inTags != null) {
                        List<String> list = new ArrayList<>();
                        for (int j = 0; j < inTags.length(); j++) {
                            String tagItem = inTags.optString(j);
                            list.add(tagItem != null ? tagItem : "");
                        }
                        if (!list.isEmpty()) {
                            // Rules bound to a socks/http inbound are rebound to the tun and app-socks inbounds.
                            boolean hasProxyTag = false;
                            for (String t : list) {
                                if (proxyProtocols.contains(t)) {
                                    hasProxyTag = true;
                                    break;
                                }
                            }
                            // Example: ["socks","lan","tun-in"] becomes
                            // ["tun-in","app-socks","lan"]: proxy tags and existing tun/app tags
                            // are dropped, the two fixed tags go first and the rest follow in
                            // order. A list without socks or http is left untouched.
                            if (hasProxyTag) {
                                List<String> filtered = new ArrayList<>();
                                for (String t : list) {
                                    if (!proxyProtocols.contains(t) && !tunAndSocks.contains(t)) {
                                        filtered.add(t);
                                    }
                                }
                                JSONArray replaced = new JSONArray();
                                for (String t : tunAndSocks) replaced.put(t);
                                for (String t : filtered) replaced.put(t);
                                clone.put("inboundTag", replaced);
                            }
                        }
                    }
                }
                sourceRules.put(clone);
            }
        }

        // Order matters because xray uses the first matching rule: the added app-socks rule
        // precedes user rules, and the tun-in catch-all follows them so user rules can still match
        // tun traffic first.
        JSONArray routingRules = new JSONArray();
        boolean hasApp = hasInboundRule(sourceRules, "app-socks");
        boolean hasTun = hasInboundRule(sourceRules, "tun-in");
        if (!hasApp) {
            routingRules.put(routingRule(proxyTag));
        }
        for (int i = 0; i < sourceRules.length(); i++) {
            routingRules.put(sourceRules.get(i));
        }
        if (!hasTun) {
            JSONObject tunRule = new JSONObject();
            tunRule.put("type", "field");
            tunRule.put("inboundTag", new JSONArray().put("tun-in"));
            tunRule.put("network", "tcp,udp");
            tunRule.put("outboundTag", proxyTag);
            routingRules.put(tunRule);
        }
        routing.put("rules", routingRules);
        out.put("routing", routing);
    }

    public static JSONObject socksInbound() throws JSONException {
        JSONObject socks = new JSONObject();
        socks.put("tag", "app-socks");
        socks.put("listen", "127.0.0.1");
        socks.put("port", 10809);
        socks.put("protocol", "socks");
        JSONObject settings = new JSONObject();
        settings.put("auth", "noauth");
        settings.put("udp", true);
        socks.put("settings", settings);
        JSONObject sniffing = new JSONObject();
        sniffing.put("enabled", true);
        sniffing.put("destOverride", new JSONArray().put("http").put("tls").put("quic"));
        socks.put("sniffing", sniffing);
        return socks;
    }

    /**
     * TUN inbound tagged tun-in on interface tun0 with MTU 1500 and the gvisor stack. An empty
     * sniffing object leaves the sniffing key out altogether.
     */
    public static JSONObject tunInbound(JSONObject sniffing) throws JSONException {
        JSONObject tun = new JSONObject();
        tun.put("tag", "tun-in");
        tun.put("port", 0);
        tun.put("protocol", "tun");
        JSONObject settings = new JSONObject();
        settings.put("name", "tun0");
        settings.put("MTU", 1500);
        settings.put("stack", "gvisor");
        tun.put("settings", settings);
        if (sniffing.length() > 0) {
            tun.put("sniffing", sniffing);
        }
        return tun;
    }

    /**
     * Freedom outbound tagged direct whose domainStrategy resolves domains to IPv4 only.
     */
    public static JSONObject directOutbound() throws JSONException {
        JSONObject direct = new JSONObject();
        direct.put("tag", "direct");
        direct.put("protocol", "freedom");
        JSONObject freedomSettings = new JSONObject();
        freedomSettings.put("domainStrategy", "UseIPv4");
        direct.put("settings", freedomSettings);
        return direct;
    }

    /**
     * Used when no routing JSON is given: app-socks traffic and then all tcp and udp traffic go to
     * proxyTag, so everything is proxied.
     */
    public static JSONObject defaultRouting(String proxyTag) throws JSONException {
        JSONObject routing = new JSONObject();
        routing.put("domainStrategy", "AsIs");
        JSONArray rules = new JSONArray();
        rules.put(routingRule(proxyTag));
        JSONObject tcpUdp = new JSONObject();
        tcpUdp.put("type", "field");
        tcpUdp.put("network", "tcp,udp");
        tcpUdp.put("outboundTag", proxyTag);
        rules.put(tcpUdp);
        routing.put("rules", rules);
        return routing;
    }

    /**
     * Sniffs http and tls to override destinations; used for the tun inbound unless a profile
     * supplies its own sniffing.
     */
    public static JSONObject defaultSniffing() throws JSONException {
        JSONObject sniffing = new JSONObject();
        sniffing.put("enabled", true);
        sniffing.put("destOverride", new JSONArray().put("http").put("tls"));
        return sniffing;
    }

    /**
     * The rule that applyRoutingRules and defaultRouting put first, binding the app-socks inbound
     * to the proxy.
     */
    public static JSONObject routingRule(String proxyTag) throws JSONException {
        JSONObject rule = new JSONObject();
        rule.put("type", "field");
        rule.put("inboundTag", new JSONArray().put("app-socks"));
        rule.put("outboundTag", proxyTag);
        return rule;
    }

    /**
     * True only for a rule that lists the inbound tag, has no other narrowing condition, and names
     * a non-blank outboundTag or balancerTag. Keys outside ruleKeys are ignored when their value
     * is null, an empty array, a blank string or false. Example:
     * {"inboundTag":["tun-in"],"outboundTag":"proxy"} counts for tun-in; adding "domain":["x"]
     * makes it not count, since it then matches only part of the traffic.
     */
    public static boolean hasInboundRule(JSONArray rules, String inboundTag) {
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            if (rule == null) continue;
            JSONArray inbounds = rule.optJSONArray("inboundTag");
            if (inbounds == null) continue;
            boolean contains = false;
            for (int j = 0; j < inbounds.length(); j++) {
                if (Intrinsics.areEqual(inbounds.optString(j), inboundTag)) {
                    contains = true;
                    break;
                }
            }
            if (!contains) continue;
            Iterator<String> keys = rule.keys();
            boolean onlyInbound = true;
            while (keys.hasNext()) {
                String key = keys.next();
                if (!ruleKeys.contains(key)) {
                    Object value = rule.opt(key);
                    if (value != null
                        && !(value instanceof JSONArray && ((JSONArray) value).length() == 0)
                        && !(value instanceof String && StringsKt.isBlank((CharSequence) value))
                        && !(value instanceof Boolean && !(Boolean) value)) {
                        onlyInbound = false;
                        break;
                    }
                }
            }
            if (!onlyInbound) continue;
            String outbound = StringsKt.trim(rule.optString("outboundTag")).toString();
            String balancer = StringsKt.trim(rule.optString("balancerTag")).toString();
            if (outbound.length() > 0 || balancer.length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trims and lowercases, then accepts 1, true or yes; null or anything else is false, so " YES
     * " is true and "on" is false.
     */
    public static boolean isTruthy(String value) {
        String v = value != null ? StringsKt.trim(value).toString() : null;
        if (v == null) v = "";
        String lower = v.toLowerCase(Locale.ROOT);
        return lower.equals("1") || lower.equals("true") || lower.equals("yes");
    }

    /**
     * Adds a blackhole outbound tagged block only when the routing JSON has a rule whose
     * outboundTag is "block" and no outbound already uses that tag, so such a rule has an outbound
     * to reach. Blank routing, routing without a rules array, or any exception leaves outbounds
     * unchanged.
     */
    public static void ensureBlockOutbound(JSONArray outbounds, String routingConfig)
        throws JSONException {
        if (routingConfig == null || StringsKt.isBlank(routingConfig)) return;
        try {
            JSONObject rules = new JSONObject(routingConfig);
            JSONArray rawRules = rules.optJSONArray("rules");
            if (rawRules == null) return;
            boolean hasBlockRule = false;
            for (int i = 0; i < rawRules.length(); i++) {
                JSONObject r = rawRules.optJSONObject(i);
                if (r == null) continue;
                if (Intrinsics.areEqual(r.optString("outboundTag"), "block")) {
                    hasBlockRule = true;
                    break;
                }
            }
            if (!hasBlockRule) return;
            boolean hasBlockOutbound = false;
            for (int i = 0; i < outbounds.length(); i++) {
                JSONObject ob = outbounds.optJSONObject(i);
                if (ob == null) continue;
                if (Intrinsics.areEqual(ob.optString("tag"), "block")) {
                    hasBlockOutbound = true;
                    break;
                }
            }
            if (hasBlockOutbound) return;
            JSONObject block = new JSONObject();
            block.put("tag", "block");
            block.put("protocol", "blackhole");
            block.put("settings", new JSONObject());
            outbounds.put(block);
        } catch (Exception ignored) {
        }
    }

    /**
     * publicKey is required (pbk or publickey), else IllegalStateException; serverName comes from
     * sni, servername, peer or host, then fallbackHost. shortId defaults to empty, fingerprint to
     * chrome, spiderX to "/", and dest is written only when non-blank after trimming.
     */
    public static JSONObject buildRealitySettings(LinkedHashMap<String, String> q, String fallbackHost) throws JSONException {
        String sni = firstNonBlankParam(q, CollectionsKt.listOf(new String[]{"sni", "servername", "peer", "host"}));
        if (sni == null) sni = fallbackHost;
        String pbk = firstNonBlankParam(q, CollectionsKt.listOf(new String[]{"pbk", "publickey"}));
        if (pbk == null) throw new IllegalStateException("reality: pbk required");
        String sid = firstNonBlankParam(q, CollectionsKt.listOf(new String[]{"sid", "shortid"}));
        String sidStr = sid != null ? (sid.length() != 0 ? sid : null) : null;
        if (sidStr == null) sidStr = "";

        String fpRaw = q.get("fp");
        if (fpRaw != null && fpRaw.length() == 0) fpRaw = null;
        String fp = fpRaw != null ? fpRaw : "chrome";

        String spxRaw = q.get("spx");
        if (spxRaw != null && spxRaw.length() == 0) spxRaw = null;
        String spx = spxRaw != null ? spxRaw : "/";

        JSONObject reality = new JSONObject();
        reality.put("show", false);
        reality.put("serverName", sni);
        reality.put("fingerprint", fp);
        reality.put("publicKey", pbk);
        reality.put("shortId", sidStr);
        reality.put("spiderX", spx);

        String destRaw = q.get("dest");
        String destTrimmed =
            destRaw != null
                ? StringsKt.trim(destRaw).toString()
                : null;
        if (destTrimmed != null) {
            if (destTrimmed.length() <= 0) destTrimmed = null;
        }
        if (destTrimmed != null) reality.put("dest", destTrimmed);
        return reality;
    }

    /**
     * Adds the transport block for the stream's network, reading lowercase query-style keys. Most
     * values are trimmed, but ws, grpc and hysteria read raw values. Unknown networks get no
     * block. For any non-empty network, a non-blank fm value that parses as JSON then becomes
     * finalmask, replacing any earlier one; unparsable values are ignored.
     */
    public static void applyTransportSettings(
        JSONObject stream,
        LinkedHashMap<String, String> q,
        String fallbackHost) throws JSONException {
        String network = stream.optString("network");
        String networkNorm = StringsKt.trim(network != null ? network : "").toString().toLowerCase(Locale.ROOT);
        // An empty network leaves the stream untouched, fm included.
        if (networkNorm.length() == 0) return;

        String pathRaw = q.get("path");
        String path = StringsKt.trim(pathRaw != null ? pathRaw : "").toString();

        String hostRaw = q.get("host");
        String host = StringsKt.trim(hostRaw != null ? hostRaw : "").toString();

        String headerTypeRaw = q.get("headertype");
        String headerType = StringsKt.trim(headerTypeRaw != null ? headerTypeRaw : "").toString();

        String seedRaw = q.get("seed");
        String seed = StringsKt.trim(seedRaw != null ? seedRaw : "").toString();

        String modeRaw = q.get("mode");
        String mode = StringsKt.trim(modeRaw != null ? modeRaw : "").toString();

        switch (networkNorm) {
            // ws: path defaults to "/" and the Host header to fallbackHost when the params are
            // missing or empty.
            case "ws": {
                String pathStr = q.get("path");
                String wsPath = pathStr != null && pathStr.length() != 0 ? pathStr : "/";
                String hostStr = q.get("host");
                String wsHost = hostStr != null && hostStr.length() != 0 ? hostStr : fallbackHost;
                JSONObject ws = new JSONObject();
                ws.put("path", wsPath);
                ws.put("headers", new JSONObject().put("Host", wsHost));
                stream.put("wsSettings", ws);
                break;
            }
            // grpc: serviceName defaults to an empty string.
            case "grpc": {
                String svcStr = q.get("servicename");
                String serviceName = svcStr != null && svcStr.length() != 0 ? svcStr : "";
                JSONObject grpc = new JSONObject().put("serviceName", serviceName);
                stream.put("grpcSettings", grpc);
                break;
            }
            case "httpupgrade": {
                JSONObject hu = new JSONObject();
                hu.put("path", path.length() != 0 ? path : "/");
                hu.put("host", host.length() != 0 ? host : fallbackHost);
                stream.put("httpupgradeSettings", hu);
                break;
            }
            case "kcp": {
                JSONObject kcp = new JSONObject();
                if (headerType.length() > 0) {
                    kcp.put("header", new JSONObject().put("type", headerType));
                }
                // The seed falls back to path, which is why vmess feeds its path into both keys.
                String seedValue = seed.length() != 0 ? seed : path;
                if (seedValue.length() > 0) kcp.put("seed", seedValue);
                stream.put("kcpSettings", kcp);
                break;
            }
            // tcp and raw get a header block only for headertype http; path and host are comma
            // lists, so "/a, /b" becomes ["/a","/b"]. The block key follows the network:
            // rawSettings for raw, tcpSettings for tcp.
            case "tcp":
            case "raw": {
                if (Intrinsics.areEqual(headerType, "http")) {
                    JSONObject request = new JSONObject();
                    if (path.length() > 0) {
                        List<String> pathParts = StringsKt.split(path, new String[]{","}, false, 0);
                        List<String> pathList = new ArrayList<>();
                        for (String s : pathParts) pathList.add(StringsKt.trim(s).toString());
                        List<String> nonBlank = new ArrayList<>();
                        for (String s : pathList) if (s.length() > 0) nonBlank.add(s);
                        request.put("path", new JSONArray(nonBlank));
                    }
                    if (host.length() > 0) {
                        JSONObject headers = new JSONObject();
                        List<String> hostParts = StringsKt.split(host, new String[]{","}, false, 0);
                        List<String> hostList = new ArrayList<>();
                        for (String s : hostParts) hostList.add(StringsKt.trim(s).toString());
                        List<String> nonBlank2 = new ArrayList<>();
                        for (String s : hostList) if (s.length() > 0) nonBlank2.add(s);
                        headers.put("Host", new JSONArray(nonBlank2));
                        request.put("headers", headers);
                    }
                    JSONObject tcp = new JSONObject()
                        .put("header", new JSONObject().put("type", "http").put("request", request));
                    stream.put(networkNorm.equals("raw") ? "rawSettings" : "tcpSettings", tcp);
                }
                break;
            }
            // xhttp and splithttp share one block: host is optional, path defaults to "/", mode is
            // copied when present, and extra is added only if it parses as a JSON object.
            case "xhttp":
            case "splithttp": {
                JSONObject xhttp = new JSONObject();
                if (host.length() > 0) {
                    xhttp.put("host", host);
                }
                xhttp.put("path", path.length() != 0 ? path : "/");
                if (mode.length() > 0) xhttp.put("mode", mode);
                String extraRaw = q.get("extra");
                String extra = StringsKt.trim(extraRaw != null ? extraRaw : "").toString();
                if (extra.length() > 0) {
                    try {
                        xhttp.put("extra", new JSONObject(extra));
                    } catch (Exception e) {
                        // malformed extra JSON is ignored
                    }
                }
                if (networkNorm.equals("splithttp")) {
                    stream.put("splithttpSettings", xhttp);
                } else {
                    stream.put("xhttpSettings", xhttp);
                }
                break;
            }
            // version is stored as a number when it parses, else as the original string, so "2"
            // becomes 2.
            case "hysteria": {
                JSONObject hysteria = new JSONObject();
                String versionStr = q.get("version");
                if (versionStr != null && versionStr.length() > 0) {
                    Integer version = StringsKt.toIntOrNull(versionStr);
                    hysteria.put("version", version != null ? version : versionStr);
                }
                String authStr = q.get("auth");
                String auth = authStr != null && authStr.length() > 0 ? authStr : null;
                if (auth != null) hysteria.put("auth", auth);
                stream.put("hysteriaSettings", hysteria);
                break;
            }
        }

        String fmRaw = q.get("fm");
        String fmRawFinal = fmRaw != null ? fmRaw : "";
        String fmTrimmed = StringsKt.trim(fmRawFinal).toString();
        if (fmTrimmed.length() > 0) {
            try {
                stream.put("finalmask", new JSONObject(fmTrimmed));
            } catch (Exception e) {
                // malformed finalmask JSON is ignored
            }
        }
    }

    /**
     * Returns the first value, in key order, that is non-empty after trimming, already trimmed;
     * null when none. Example: sni=" " and peer="x" gives "x".
     */
    public static String firstNonBlankParam(LinkedHashMap<String, String> q, List<String> keys) {
        for (String k : keys) {
            String v = q.get(k);
            if (v != null) v = StringsKt.trim(v).toString();
            if (v != null && v.length() != 0) return v;
        }
        return null;
    }

    /**
     * Copies query params into an ordered map with lowercased names. Uri returns the first value
     * for a repeated name; names differing only in case collapse to one entry, the later one
     * winning. Missing values become empty strings.
     */
    public static LinkedHashMap<String, String> queryParams(Uri uri) {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        for (String key : uri.getQueryParameterNames()) {
            String name = key.toLowerCase(Locale.ROOT);
            String value = uri.getQueryParameter(key);
            out.put(name, value != null ? value : "");
        }
        return out;
    }

    /**
     * Maps aliases to xray network names: websocket to ws, gun to grpc, mkcp to kcp, hysteria2 and
     * hy2 to hysteria. Known names pass through, unknown names pass through lowercased, and blank
     * input becomes tcp.
     */
    public static String normalizeNetwork(String network) {
        String n = StringsKt.trim(network).toString().toLowerCase(Locale.ROOT);
        switch (n) {
            case "ws":
            case "websocket":
                return "ws";
            case "grpc":
            case "gun":
                return "grpc";
            case "kcp":
            case "mkcp":
                return "kcp";
            case "tcp":
                return "tcp";
            case "raw":
                return "raw";
            case "httpupgrade":
                return "httpupgrade";
            case "xhttp":
                return "xhttp";
            case "splithttp":
                return "splithttp";
            case "hysteria2":
            case "hy2":
                return "hysteria";
            case "hysteria":
                return "hysteria";
            default:
                return n.length() == 0 ? "tcp" : n;
        }
    }

    /**
     * Tidies REALITY settings in place, only when security is reality ignoring case and
     * realitySettings exists. serverName falls back to the first serverNames entry, and
     * serverNames is always removed. Whitespace is stripped from publicKey; shortId is lowercased
     * and cut to its first comma entry ("AB12, cd34" becomes "ab12") and always written, even
     * empty. fingerprint, spiderX and dest are trimmed and written back only when non-empty.
     */
    public static void normalizeRealitySettings(JSONObject outbound) throws JSONException {
        JSONObject stream = outbound.optJSONObject("streamSettings");
        if (stream == null) return;
        String security = stream.optString("security", "");
        if (!StringsKt.equals(security, "reality", true)) return;
        JSONObject reality = stream.optJSONObject("realitySettings");
        if (reality == null) return;

        String serverName = StringsKt.trim(reality.optString("serverName")).toString();
        if (serverName.length() == 0) {
            JSONArray serverNames = reality.optJSONArray("serverNames");
            if (serverNames != null && serverNames.length() > 0) {
                String first = serverNames.optString(0);
                serverName = StringsKt.trim(first != null ? first : "").toString();
            }
        }
        if (serverName.length() > 0) reality.put("serverName", serverName);
        reality.remove("serverNames");

        String publicKeyRaw = StringsKt.trim(reality.optString("publicKey")).toString();
        Pattern whitespace = Pattern.compile("\\s");
        String publicKey = whitespace.matcher(publicKeyRaw).replaceAll("");
        if (publicKey.length() > 0) reality.put("publicKey", publicKey);

        String shortId = StringsKt.trim(reality.optString("shortId")).toString().toLowerCase(Locale.ROOT);
        if (StringsKt.contains(shortId, ",", false)) {
            shortId = StringsKt.trim(StringsKt.substringBefore(shortId, ",", shortId)).toString().toLowerCase(Locale.ROOT);
        }
        reality.put("shortId", shortId);

        String fingerprint = StringsKt.trim(reality.optString("fingerprint")).toString();
        if (fingerprint.length() <= 0) fingerprint = null;
        if (fingerprint != null) reality.put("fingerprint", fingerprint);

        String spiderX = StringsKt.trim(reality.optString("spiderX")).toString();
        if (spiderX.length() <= 0) spiderX = null;
        if (spiderX != null) reality.put("spiderX", spiderX);

        String dest = StringsKt.trim(reality.optString("dest")).toString();
        String destNorm = dest.length() > 0 ? dest : null;
        if (destNorm != null) reality.put("dest", destNorm);
    }

    /**
     * Whitespace is removed and padding added, then the URL-safe alphabet is tried with '+' and
     * '/' mapped to it; if that throws, the standard alphabet is tried with the reverse mapping,
     * and a failure there propagates. The bytes are read as UTF-8.
     */
    public static String decodeBase64(String raw) {
        String s = StringsKt.trim(raw).toString();
        Pattern whitespace = Pattern.compile("\\s");
        s = whitespace.matcher(s).replaceAll("");
        s = padBase64(s);
        try {
            String normalized = StringsKt.replace(StringsKt.replace(s, "+", "-", false), "/", "_", false);
            return new String(Base64.decode(normalized, Base64.URL_SAFE), Charsets.UTF_8);
        } catch (Exception e) {
            String normalized = StringsKt.replace(StringsKt.replace(s, "-", "+", false), "_", "/", false);
            return new String(Base64.decode(normalized, Base64.DEFAULT), Charsets.UTF_8);
        }
    }

    /**
     * Splits at the first colon, so passwords may contain colons: "aes-256-gcm:pa:ss" gives
     * ("aes-256-gcm","pa:ss"). The method is trimmed and the password kept as is; an empty side or
     * a leading colon throws IllegalArgumentException.
     */
    public static Pair parseUserInfo(String text) {
        int idx = StringsKt.indexOf(text, ':', 0, false);
        if (idx <= 0) {
            throw new IllegalArgumentException("ss: missing method:password");
        }
        String left = text.substring(0, idx);
        idx += 1;
        String right = text.substring(idx);
        String m = StringsKt.trim(left).toString();
        String p = right;
        if (m.length() <= 0 || p.length() <= 0) {
            throw new IllegalArgumentException("ss: missing method:password");
        }
        return new Pair(m, p);
    }

    /**
     * Parses host:port, with IPv6 in brackets: "[::1]:8388" gives ("::1", 8388); otherwise the
     * last colon splits, so "h:8388" gives ("h", 8388). The port must parse as a positive integer;
     * an empty host, "[]" or a missing port throws IllegalArgumentException.
     */
    public static Pair parseHostPort(String text) {
        String trimmed = StringsKt.trim(text).toString();
        if (trimmed.length() <= 0) {
            throw new IllegalArgumentException("ss: missing host");
        }
        if (StringsKt.startsWith(trimmed, "[", false)) {
            int end = StringsKt.indexOf(trimmed, ']', 0, false);
            // end < 2 covers both a missing ']' (-1) and an empty "[]" (1).
            if (end < 2) {
                throw new IllegalArgumentException("ss: invalid IPv6 host");
            }
            String hostName = trimmed.substring(1, end);
            String rest = trimmed.substring(end + 1);
            if (!StringsKt.startsWith(rest, ":", false)) {
                throw new IllegalArgumentException("ss: missing port");
            }
            String portStr = rest.substring(1);
            Integer port = StringsKt.toIntOrNull(portStr);
            if (hostName.length() <= 0 || port == null || port <= 0) {
                throw new IllegalArgumentException("ss: missing host or port");
            }
            return new Pair(hostName, port);
        }
        int colon = StringsKt.lastIndexOf(trimmed, ':', StringsKt.getLastIndex(trimmed), false);
        if (colon <= 0) {
            throw new IllegalArgumentException("ss: missing port");
        }
        String hostName = StringsKt.trim(trimmed.substring(0, colon)).toString();
        String portStr = trimmed.substring(colon + 1);
        Integer port = StringsKt.toIntOrNull(portStr);
        if (hostName.length() <= 0 || port == null || port <= 0) {
            throw new IllegalArgumentException("ss: missing host or port");
        }
        return new Pair(hostName, port);
    }

    /**
     * Appends '=' until the length is a multiple of four: 10 characters get two, 9 get three, and
     * 8 are returned unchanged.
     */
    public static String padBase64(String input) {
        int mod = input.length() % 4;
        if (mod == 0) return input;
        int pad = 4 - mod;
        StringBuilder sb = new StringBuilder(input);
        for (int i = 0; i < pad; i++) sb.append('=');
        return sb.toString();
    }

    /**
     * Stores the trimmed value only when non-empty, so later lookups see an absent key instead of
     * a blank one.
     */
    public static final void putIfNotBlank(LinkedHashMap<String, String> map, String key, String value) {
        String trimmed = value != null ? StringsKt.trim(value).toString() : null;
        String v = trimmed != null ? trimmed : "";
        if (v.length() > 0) {
            map.put(key, v);
        }
    }

    /**
     * Removes a single trailing slash only: "h:1//" becomes "h:1/".
     */
    private static String trimTrailingSlash(String s) {
        if (s.endsWith("/")) {
            return s.substring(0, s.length() - 1);
        }
        return s;
    }
}
