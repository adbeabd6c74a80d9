/*
 * Stand-in for SerialHelper of the tp.xmaihh.serialport library, because its native serial
 * driver cannot run here: open() opens the named device path as a file (a pseudo-terminal or a
 * plain file stands in for the port, the baud rate is not applied), a reader thread hands the
 * bytes read from it to onDataReceived, and sendTxt writes to the same path.
 */
package tp.xmaihh.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;

import tp.xmaihh.serialport.bean.ComBean;

public abstract class SerialHelper {

    private final String sPort;
    private FileInputStream inputStream;
    private FileOutputStream outputStream;
    private volatile boolean isOpen;

    public SerialHelper(String sPort, int iBaudRate) {
        this.sPort = sPort;
    }

    public void open() throws IOException, SecurityException, InvalidParameterException {
        File device = new File(sPort);
        inputStream = new FileInputStream(device);
        outputStream = new FileOutputStream(device, true);
        isOpen = true;
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[512];
            try {
                while (isOpen) {
                    int size = inputStream.read(buffer);
                    if (size > 0) {
                        onDataReceived(new ComBean(sPort, buffer, size));
                    } else if (size < 0) {
                        // end of a plain file: wait for more bytes, as a port with no data does
                        Thread.sleep(50);
                    }
                }
            } catch (IOException | InterruptedException e) {
                isOpen = false;
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    public void close() {
        isOpen = false;
        try {
            if (inputStream != null) inputStream.close();
            if (outputStream != null) outputStream.close();
        } catch (IOException ignored) {
        }
    }

    // The library's periodic send loop: callers never give it data, so there is nothing to start or stop.
    public void startSend() {
    }

    public void stopSend() {
    }

    public void sendTxt(String sTxt) throws IOException {
        outputStream.write(sTxt.getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
    }

    protected abstract void onDataReceived(ComBean comBean);
}
