/*
 * Stand-in for the platform's hex dump encoder (com.ibm.misc.HexDumpEncoder), which this JDK does not have.
 * A hex dump of the bytes: an offset, sixteen bytes in hex, and the printable characters of each line.
 */
package com.ibm.misc;

public class HexDumpEncoder {

    public String encode(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (int off = 0; off < data.length; off += 16) {
            sb.append(String.format("%04X: ", off));
            StringBuffer text = new StringBuffer();
            for (int i = off; i < off + 16; i++) {
                if (i < data.length) {
                    sb.append(String.format("%02X ", data[i] & 0xFF));
                    char c = (char) (data[i] & 0xFF);
                    text.append(c >= 0x20 && c < 0x7F ? c : '.');
                } else {
                    sb.append("   ");
                }
            }
            sb.append(' ').append(text).append(System.lineSeparator());
        }
        return sb.toString();
    }
}
