package com.elrerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elrerex.app.host.LoopbackTunnel;

import org.junit.Test;

public class DnsPacketTest {
    private static DnsPacket.Query parse(byte[] dns) {
        return DnsPacket.parseQuery(dns, dns.length);
    }

    @Test
    public void parseQueryReadsTheFirstQuestionInLowerCase() {
        DnsPacket.Query query = parse(LoopbackTunnel.dnsQuery("WWW.Example.COM", 28));
        assertEquals("www.example.com", query.domain);
        assertEquals(28, query.queryType);
        assertEquals(17 + 4, query.questionLength);
    }

    @Test
    public void parseQueryRejectsWhatItCannotRead() {
        assertNull(DnsPacket.parseQuery(new byte[11], 11));
        byte[] noQuestion = LoopbackTunnel.dnsQuery("example.com", 1);
        noQuestion[5] = 0;
        assertNull(parse(noQuestion));
        byte[] pointer = LoopbackTunnel.dnsQuery("example.com", 1);
        pointer[12] = (byte) 0xc0;
        assertNull(parse(pointer));
        byte[] chaosClass = LoopbackTunnel.dnsQuery("example.com", 1);
        chaosClass[chaosClass.length - 1] = 3;
        assertNull(parse(chaosClass));
        byte[] root = {0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1};
        assertNull(parse(root));
    }
}
