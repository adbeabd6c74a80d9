/*
 * Stand-in for the Tools class of the cn.pda.serialport vendor library, because the library is not
 * published in any repository: byte/hex conversion used by the UHF drivers.
 */
package cn.pda.serialport;

public class Tools {
    public static String Bytes2HexString(byte[] b, int size) {
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < size; i++)
            ret.append(String.format("%02X", b[i] & 0xFF));
        return ret.toString();
    }
}
