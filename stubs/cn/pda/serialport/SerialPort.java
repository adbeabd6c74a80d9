/*
 * Stand-in for the SerialPort class of the cn.pda.serialport vendor library (serial ports and power
 * lines of the handhelds), because the library and its native part cannot be had. The power
 * switches do nothing; an open port's input stream gives, at each read, the frame that the module
 * keeps sending while a card is in its field, i.e. the bytes a caller has put in cardInField
 * (null = no card).
 */
package cn.pda.serialport;

import java.io.IOException;
import java.io.InputStream;

public class SerialPort {
    public static volatile byte[] cardInField;

    private volatile boolean open;

    public SerialPort() {
    }

    /**
     * Opens no device: port, baud rate and flags are ignored, and the port simply counts as open
     * from here on.
     */
    public SerialPort(int port, int baudrate, int flags) throws SecurityException, IOException {
        open = true;
    }

    public InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int available() {
                byte[] frame = cardInField;
                return open && frame != null ? frame.length : 0;
            }

            @Override
            public int read(byte[] buffer, int off, int len) {
                byte[] frame = cardInField;
                if (!open || frame == null)
                    return 0;
                int n = Math.min(len, frame.length);
                System.arraycopy(frame, 0, buffer, off, n);
                return n;
            }

            @Override
            public int read() {
                return -1;
            }

            @Override
            public void close() {
                open = false;
            }
        };
    }

    public void close(int port) {
        open = false;
    }

    public void power3v3on() {
    }

    public void power_3v3off() {
    }

    public void psam_poweron() {
    }

    public void psam_poweroff() {
    }

    public void power_5Von() {
    }

    public void power_5Voff() {
    }

    public void scaner_poweron() {
    }

    public void scaner_poweroff() {
    }

    public void rfid_poweron() {
    }

    public void rfid_poweroff() {
    }
}
