/*
 * Stand-in for ComBean of the tp.xmaihh.serialport library (see SerialHelper): the bytes of one
 * read from the port.
 */
package tp.xmaihh.serialport.bean;

public class ComBean {

    public byte[] bRec;

    /**
     * sPort is ignored here, unlike the library's ComBean, which keeps the port name and a receive
     * time.
     */
    public ComBean(String sPort, byte[] buffer, int size) {
        bRec = new byte[size];
        System.arraycopy(buffer, 0, bRec, 0, size);
    }
}
