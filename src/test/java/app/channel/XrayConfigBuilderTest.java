package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XrayConfigBuilderTest {
    private static final String LINK = "trojan://pw@t.example:443";

    private static JSONObject cfg(String raw, String routing, String dns, String profile) throws Exception {
        return new JSONObject(XrayConfigBuilder.parseShareLink(raw, routing, dns, profile));
    }

    private static JSONObject proxy(String raw) throws Exception {
        return (JSONObject) at(cfg(raw, null, null, null), "outbounds.0");
    }

    /** Walks a dotted path of object keys and array indexes. */
    private static Object at(Object o, String path) throws Exception {
        for (String k : path.split("\\.")) {
            o = o instanceof JSONArray ? ((JSONArray) o).get(Integer.parseInt(k)) : ((JSONObject) o).get(k);
        }
        return o;
    }

    private static boolean has(Object o, String path, String key) throws Exception {
        return ((JSONObject) at(o, path)).has(key);
    }

    private static int len(Object o, String path) throws Exception {
        return ((JSONArray) at(o, path)).length();
    }

    private static String b64(String s) {
        return Base64.getEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String failure(String raw) {
        try {
            XrayConfigBuilder.parseShareLink(raw, null, null, null);
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("no error for " + raw);
        return null;
    }

    @Test
    public void vlessLinks() throws Exception {
        JSONObject p = proxy("vless://uid@v.example:8443?type=ws&security=reality&pbk=AB%20CD&sid=AbC,def"
            + "&host=h.example&path=/p&fp=#n");
        assertEquals("vless", p.get("protocol"));
        assertEquals(8443, at(p, "settings.vnext.0.port"));
        assertEquals("none", at(p, "settings.vnext.0.users.0.encryption"));
        assertFalse(has(p, "settings.vnext.0.users.0", "flow"));
        JSONObject r = (JSONObject) at(p, "streamSettings.realitySettings");
        assertEquals("h.example|ABCD|abc|chrome|/", r.get("serverName") + "|" + r.get("publicKey") + "|"
            + r.get("shortId") + "|" + r.get("fingerprint") + "|" + r.get("spiderX"));
        assertEquals("/p", at(p, "streamSettings.wsSettings.path"));
        assertEquals("h.example", at(p, "streamSettings.wsSettings.headers.Host"));

        p = proxy("VLESS://uid@v.example?security=tls&sni=s.example&alpn=h2,%20http/1.1,&flow=xtls-rprx-vision"
            + "&allowInsecure=1&encryption=&headerType=http&path=/a,%20/b");
        assertEquals(443, at(p, "settings.vnext.0.port"));
        assertEquals("xtls-rprx-vision", at(p, "settings.vnext.0.users.0.flow"));
        assertEquals("tcp", at(p, "streamSettings.network"));
        assertEquals("s.example", at(p, "streamSettings.tlsSettings.serverName"));
        assertEquals(true, at(p, "streamSettings.tlsSettings.allowInsecure"));
        assertEquals("[\"h2\",\"http\\/1.1\"]", at(p, "streamSettings.tlsSettings.alpn").toString());
        assertEquals("/b", at(p, "streamSettings.tcpSettings.header.request.path.1"));

        assertEquals("reality: pbk required", failure("vless://uid@v.example?security=reality"));
    }

    @Test
    public void vmessLink() throws Exception {
        String json = "{'add':'vm.example','port':'x','id':'uid','aid':'2','net':'gun','tls':'TLS','path':'svc',"
            + "'scy':'','alpn':'h2'}";
        JSONObject p = proxy("vmess://" + b64(json) + "#name");
        assertEquals(443, at(p, "settings.vnext.0.port"));
        assertEquals(2, at(p, "settings.vnext.0.users.0.alterId"));
        assertEquals("auto", at(p, "settings.vnext.0.users.0.security"));
        assertEquals("grpc", at(p, "streamSettings.network"));
        assertEquals("svc", at(p, "streamSettings.grpcSettings.serviceName"));
        assertEquals("vm.example", at(p, "streamSettings.tlsSettings.serverName"));
        assertEquals("h2", at(p, "streamSettings.tlsSettings.alpn.0"));

        // A link in the URL-safe alphabet ('-' and '_') that the standard decoder does not reject.
        String urlSafe = Base64.getUrlEncoder().withoutPadding().encodeToString(
            "{'ps':'DE ~ Frankfurt ??>>!','add':'u.example','port':'8443','id':'uid'}".getBytes(StandardCharsets.UTF_8));
        assertEquals("u.example", at(proxy("vmess://" + urlSafe), "settings.vnext.0.address"));
    }

    @Test
    public void trojanLink() throws Exception {
        JSONObject p = proxy("trojan://pa%20ss@t.example:8443?type=httpupgrade&path=/up&allowInsecure=1");
        assertEquals("pa ss", at(p, "settings.servers.0.password"));
        assertEquals(8443, at(p, "settings.servers.0.port"));
        assertEquals(true, at(p, "streamSettings.tlsSettings.allowInsecure"));
        assertEquals("/up", at(p, "streamSettings.httpupgradeSettings.path"));
        assertEquals("t.example", at(p, "streamSettings.httpupgradeSettings.host"));
    }

    private static String ss(String link) throws Exception {
        JSONObject p = proxy(link);
        assertFalse(p.has("streamSettings"));
        JSONObject s = (JSONObject) at(p, "settings.servers.0");
        return s.get("method") + "|" + s.get("password") + "|" + s.get("address") + "|" + s.get("port");
    }

    @Test
    public void shadowsocksForms() throws Exception {
        assertEquals("aes-256-gcm|pw|::1|8388", ss("ss://" + b64("aes-256-gcm:pw") + "@[::1]:8388/?plugin=x#tag"));
        assertEquals("aes-128-gcm|pa:ss|h.example|1234", ss("ss://aes-128-gcm:pa%3Ass@h.example:1234"));
        assertEquals("chacha20-ietf-poly1305|p:w|ss.example|443",
            ss("ss://" + b64("chacha20-ietf-poly1305:p:w@ss.example:443") + "#legacy"));
        assertEquals("ss: missing port", failure("ss://aes:pw@h.example"));
    }

    @Test
    public void hysteria2Links() throws Exception {
        JSONObject p = proxy("hy2://a%20uth@[2001:db8::1]:20000-30000,443/?sni=s.example&insecure=yes"
            + "&pinSHA256=AB:CD&obfs=gecko&obfs-password=pw#n");
        assertEquals("hysteria", p.get("protocol"));
        assertEquals("2001:db8::1", at(p, "settings.address"));
        assertEquals(20000, at(p, "settings.port"));
        assertEquals("a uth", at(p, "streamSettings.hysteriaSettings.auth"));
        assertEquals("s.example", at(p, "streamSettings.tlsSettings.serverName"));
        assertEquals(true, at(p, "streamSettings.tlsSettings.allowInsecure"));
        assertEquals("ABCD", at(p, "streamSettings.tlsSettings.pinnedPeerCertSha256"));
        assertEquals("pw", at(p, "streamSettings.finalmask.udp.0.settings.password"));
        assertEquals("512-1200", at(p, "streamSettings.finalmask.udp.0.settings.packetSize"));
        assertEquals("20000-30000,443", at(p, "streamSettings.finalmask.quicParams.udpHop.ports"));

        p = proxy("HYSTERIA2://secret@h.example:8443");
        assertEquals(8443, at(p, "settings.port"));
        assertFalse(has(p, "streamSettings", "finalmask"));
        assertEquals("h.example", at(p, "streamSettings.tlsSettings.serverName"));
        assertEquals("hysteria2: missing auth", failure("hysteria2://h.example:443"));
    }

    @Test
    public void outboundJson() throws Exception {
        JSONObject p = proxy("{'protocol':'VLESS','_profileOrdinal':3,'streamSettings':{'security':'REALITY',"
            + "'realitySettings':{'serverNames':['r.example'],'publicKey':' k k ','shortId':'AB'}}}");
        assertEquals("proxy", p.get("tag"));
        assertFalse(p.has("_profileOrdinal"));
        assertFalse(has(p, "streamSettings.realitySettings", "serverNames"));
        assertEquals("r.example", at(p, "streamSettings.realitySettings.serverName"));
        assertEquals("kk", at(p, "streamSettings.realitySettings.publicKey"));
        assertEquals("ab", at(p, "streamSettings.realitySettings.shortId"));

        assertEquals("out1", at(cfg("{'tag':'out1','protocol':'trojan'}", null, null, null), "routing.rules.0.outboundTag"));
        assertEquals("outbound protocol not usable as remote: freedom", failure("{'protocol':'Freedom'}"));
    }

    @Test
    public void unsupportedTextQuotesPreview() {
        String link = "socks5://user:pass@127.0.0.1:1080/a-path-long-enough-to-be-cut-off";
        String msg = failure("  \uFEFF" + link);
        assertTrue(msg, msg.startsWith("Unsupported server format"));
        assertTrue(msg, msg.endsWith(": " + link.substring(0, 48) + "…"));
    }

    @Test
    public void compactRoutingAndDns() throws Exception {
        JSONObject c = cfg(LINK, null, "  ", null);
        assertEquals(2, len(c, "outbounds"));
        assertFalse(c.has("dns"));
        assertEquals("AsIs", at(c, "routing.domainStrategy"));
        assertEquals(2, len(c, "routing.rules"));
        assertFalse(cfg(LINK, null, "nope", null).has("dns"));
        assertEquals("localhost", at(cfg(LINK, null, "{'servers':['localhost']}", null), "dns.servers.0"));

        c = cfg(LINK, "{'domainStrategy':'IPIfNonMatch','rules':[{'inboundTag':['socks','x','tun-in'],"
            + "'domain':['geosite:ads'],'outboundTag':'block'},'keep',{'inboundTag':['tun-in'],'domain':[],"
            + "'outboundTag':'direct'}]}", null, null);
        assertEquals("IPIfNonMatch", at(c, "routing.domainStrategy"));
        assertEquals(4, len(c, "routing.rules"));
        assertEquals("[\"app-socks\"]", at(c, "routing.rules.0.inboundTag").toString());
        assertEquals("[\"tun-in\",\"app-socks\",\"x\"]", at(c, "routing.rules.1.inboundTag").toString());
        assertEquals("keep", at(c, "routing.rules.2"));

        c = cfg(LINK, "{'rules':[{'inboundTag':['app-socks'],'ip':'','balancerTag':'b'},"
            + "{'inboundTag':['tun-in'],'port':'443','outboundTag':'direct'}]}", null, null);
        assertEquals(2, len(c, "outbounds"));
        assertEquals(3, len(c, "routing.rules"));
        assertEquals("tcp,udp", at(c, "routing.rules.2.network"));
    }

    @Test
    public void subscriptionProfileMerge() throws Exception {
        String seed = "{'inbounds':[{'tag':'x'},{'sniffing':{'enabled':false}}],'outbounds':[{'tag':'direct'},"
            + "{'tag':'proxy','protocol':'vmess'},{'tag':'block'}],'routing':{'rules':[{'inboundTag':['tun-in'],"
            + "'outboundTag':'block'}]},'dns':{'servers':['localhost']},'policy':{},'api':{}}";
        JSONObject c = cfg(LINK, "{'domainStrategy':'X'}", "{'servers':['other']}", seed);
        assertEquals(false, at(c, "inbounds.0.sniffing.enabled"));
        assertEquals(3, len(c, "outbounds"));
        assertEquals("trojan", at(c, "outbounds.1.protocol"));
        assertFalse(has(c, "routing", "domainStrategy"));
        assertEquals(2, len(c, "routing.rules"));
        assertEquals("localhost", at(c, "dns.servers.0"));
        assertTrue(c.has("policy"));
        assertFalse(c.has("api"));

        c = cfg(LINK, "{'rules':[{'inboundTag':['tun-in'],'domain':['geosite:ads'],'outboundTag':'block'}]}",
            "{'servers':['localhost']}", "{'outbounds':[{'tag':'direct'},7]}");
        assertEquals(3, len(c, "outbounds"));
        assertEquals("proxy", at(c, "outbounds.1.tag"));
        assertEquals("block", at(c, "outbounds.2.tag"));
        assertEquals(2, len(c, "inbounds.0.sniffing.destOverride"));
        assertTrue(c.has("dns"));
        assertEquals(3, len(c, "routing.rules"));
    }

    @Test
    public void subscriptionFallbacks() throws Exception {
        JSONObject c = cfg(LINK, null, "bad", "{'inbounds':[{'sniffing':{}}]}");
        assertEquals(true, at(c, "inbounds.0.sniffing.enabled"));
        assertEquals(2, len(c, "outbounds"));
        assertFalse(c.has("dns"));
        assertEquals("AsIs", at(c, "routing.domainStrategy"));
        // A profile that is not JSON falls back to the compact config.
        c = cfg(LINK, null, null, "not json");
        assertEquals("direct", at(c, "outbounds.1.tag"));
        assertEquals(2, len(c, "routing.rules"));
    }
}
