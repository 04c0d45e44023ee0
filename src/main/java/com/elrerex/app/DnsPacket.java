/*
 * Parses the first question of a raw DNS request and builds a fixed reply to it. parseQuery walks
 * the length-prefixed name labels after the 12-byte header. It returns a Query holding the
 * lowercased name, the type and the byte length of the question section. buildBlockedResponse then
 * copies that many question bytes from the same request into a one-answer reply. parseQuery
 * returns null for malformed or unsupported input.
 */
package com.elrerex.app;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class DnsPacket {
    private DnsPacket() {
    }

    /**
     * The array may be longer than length; only the first length bytes are read.
     */
    public static Query parseQuery(final byte[] packet, final int length) {
        if (length < 12) {
            return null;
        }

        final int questionCount = readUnsignedShort(packet, 4);
        if (questionCount < 1) {
            return null;
        }

        int offset = 12;
        final StringBuilder domain = new StringBuilder();
        while (offset < length) {
            // Lengths above 63 are rejected below, which also rejects compressed-name pointers,
            // whose top two bits are set.
            final int labelLength = packet[offset] & 0xff;
            offset++;
            if (labelLength == 0) {
                break;
            }
            if (labelLength > 63 || offset + labelLength > length) {
                return null;
            }
            if (domain.length() > 0) {
                domain.append('.');
            }
            domain.append(new String(packet, offset, labelLength, StandardCharsets.US_ASCII));
            offset += labelLength;
        }

        // Fails when the name has no zero terminator, when it leaves no room for type and class,
        // or when it is the root name. For "a.com" the name takes 7 bytes, offset ends at 19, and
        // questionLength is 19 + 4 - 12 = 11.
        if (offset + 4 > length || domain.length() == 0) {
            return null;
        }

        final int queryType = readUnsignedShort(packet, offset);
        final int queryClass = readUnsignedShort(packet, offset + 2);
        // Only the Internet class is accepted.
        if (queryClass != 1) {
            return null;
        }

        // Question length counts from the end of the 12-byte header through type and class.
        return new Query(domain.toString().toLowerCase(Locale.US), queryType, offset + 4 - 12);
    }

    /**
     * The request and query must come from the same parseQuery call, because the question is
     * copied from the request at offset 12. For an A query of "a.com" the buffer is 12 + 11 + 12 +
     * 4 = 39 bytes.
     */
    public static byte[] buildBlockedResponse(final byte[] request, final Query query) {
        final int answerLength = query.queryType == 28 ? 16 : 4;
        // The answer's fixed fields take 12 bytes: name pointer, type, class, TTL and length.
        final ByteBuffer buffer = ByteBuffer.allocate(12 + query.questionLength + 12 + answerLength);

        // The request ID is echoed so the client can match the reply to its question.
        buffer.put(request[0]);
        buffer.put(request[1]);
        // Response flags with no error code, then one question, one answer and no authority or
        // additional records.
        buffer.putShort((short) 0x8180);
        buffer.putShort((short) 1);
        buffer.putShort((short) 1);
        buffer.putShort((short) 0);
        buffer.putShort((short) 0);
        buffer.put(request, 12, query.questionLength);
        // A name pointer to offset 12, where the copied question name starts.
        buffer.putShort((short) 0xc00c);
        buffer.putShort((short) query.queryType);
        buffer.putShort((short) 1);
        // TTL of 60 seconds.
        buffer.putInt(60);
        buffer.putShort((short) answerLength);
        // Answer with an all-zero address so the blocked host is unreachable.
        for (int index = 0; index < answerLength; index++) {
            buffer.put((byte) 0);
        }

        return buffer.array();
    }

    private static int readUnsignedShort(final byte[] data, final int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    public static final class Query {
        public final String domain;
        public final int queryType;
        public final int questionLength;

        public Query(final String domain, final int queryType, final int questionLength) {
            this.domain = domain;
            this.queryType = queryType;
            this.questionLength = questionLength;
        }

        public boolean isAddressQuery() {
            return queryType == 1 || queryType == 28;
        }
    }
}
