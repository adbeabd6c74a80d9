/*
 * Drives a card reader over a serial port, reading one card code per session. open() applies the
 * static port, baud and power settings, powers a rail and starts ReadThread, but the thread only
 * polls the input once start() sets startFlag. The thread accepts a frame that begins with 0x02,
 * turns it into a hex or decimal code and sends it to the Handler as a Message. It then calls
 * close(), which powers the rail off. If no valid frame arrives within ten seconds of start(), it
 * sends an empty string and closes instead.
 */
package it.ies.appmanager.hardware;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.pda.serialport.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Lf125KManager {
    private static final String TAG = "LF125_MANAGER";
    /**
     * Port, Hex, BaudRate, Power and LF are public static settings read when open() and close()
     * run. Changing Power between the two calls powers off a different rail from the one powered
     * on.
     */
    public static int Port = 12;
    public static boolean Hex = true;
    public static int BaudRate = 9600;
    public static int Power = 0;
    public static int LF = 1004;
    /**
     * The port, stream, thread and handler are static, so every instance shares them and a later
     * open() replaces them.
     */
    private static SerialPort mSerialPort;
    private static InputStream mInputStream;
    private static ReadThread mReadThread;
    private static Handler handler;
    /**
     * runFlag keeps the read loop alive, while startFlag decides whether an iteration reads input
     * or only resets the timeout clock.
     */
    private boolean runFlag = true;
    private boolean startFlag = false;

    /**
     * Returns false on SecurityException or IOException, and the read thread is started only after
     * the port, power and stream are all set up.
     */
    public boolean open(Handler dataHandler) {
        startFlag = false;
        runFlag = true;
        handler = dataHandler;
        try {
            mSerialPort = new SerialPort();
            mSerialPort = new SerialPort(Port, BaudRate, 0);

            // A Power value outside 0 to 4 matches no case, so no rail is powered.
            switch (Power) {
                case 0:
                    mSerialPort.power3v3on();
                    mSerialPort.psam_poweron();
                    break;
                case 1:
                    mSerialPort.power_5Von();
                    break;
                case 2:
                    mSerialPort.scaner_poweron();
                    break;
                case 3:
                    mSerialPort.psam_poweron();
                    break;
                case 4:
                    mSerialPort.rfid_poweron();
                    break;
            }

            mInputStream = mSerialPort.getInputStream();

            mReadThread = new ReadThread();
            mReadThread.start();


        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void setHandler(Handler dataHandler) {
        handler = dataHandler;
    }

    /**
     * While startFlag is false the read thread keeps resetting lStartTime, so the next start()
     * begins a fresh ten-second timeout.
     */
    public void pause() {
        startFlag = false;
    }

    public void start() {
        // discard any pending bytes before reading starts
        if (mInputStream != null) {
            byte[] buffer = new byte[4906];
            try {
                // This is a single read of what is available now, so any bytes beyond the buffer
                // size stay in the stream.
                if (mInputStream.available() > 0) mInputStream.read(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        startFlag = true;
    }


    /**
     * Called by the read thread itself after a card or a timeout. Returns false only when closing
     * the stream fails, and then the port and power are left as they are.
     */
    public boolean close() {
        Log.e("125K", String.format("close Port %s / Power %s", Port, Power));
        if (mReadThread != null) {
            startFlag = false;
            runFlag = false;
            mReadThread.interrupt();
        }

        try {
            if (mInputStream != null) mInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        if (mSerialPort != null)
            mSerialPort.close(Port);

        if (mSerialPort == null) {
            return true;
        }
        switch (Power) {
            case 0:
                mSerialPort.power_3v3off();
                mSerialPort.psam_poweroff();
                break;
            case 1:
                mSerialPort.power_5Voff();
                break;
            case 2:
                mSerialPort.scaner_poweroff();
                break;
            case 3:
                mSerialPort.psam_poweroff();
                break;
            case 4:
                mSerialPort.rfid_poweroff();
                break;
        }

        return true;
    }


    // return the 10 ASCII hex characters of the card code
    private String handleData2hex(byte[] databyte) {
        byte[] bytenew = new byte[10];

        if (databyte == null) return null;
        // A frame must begin with 0x02 and hold at least 11 bytes. Bytes 1 to 10 become the code,
        // so the characters 0100ABCDEF give "0100ABCDEF".
        if (databyte[0] != 0x02) return null;

        if (databyte.length > 10) {
            System.arraycopy(databyte, 1, bytenew, 0, 10);
        } else {
            return null;
        }
        //Make the code a hex string
        String strnew = new String(bytenew, StandardCharsets.US_ASCII);

        return strnew;
    }


    // return the decimal form of the card code, zero-padded
    private static String handleData(byte[] databyte) {
        byte[] bytenew = new byte[6];

        if (databyte == null) return null;
        if (databyte[0] != 0x02) return null;

        if (databyte.length > 10) {
            // Bytes 5 to 10 are parsed as hex. ABCDEF gives 11259375, which has eight digits and
            // is padded to "0011259375". Six hex digits give at most eight decimal digits, and
            // results shorter than five digits stay unpadded, so 00000F gives "15".
            System.arraycopy(databyte, 5, bytenew, 0, 6);
        } else {
            return null;
        }

        String strnew = new String(bytenew);

        String strnew1 = "";
        // These six bytes must be hex digits, else the frame gives no code.
        try {
            strnew1 = strnew1 + Integer.parseInt(strnew, 16);
        } catch (NumberFormatException e) {
            return null;
        }
        String temp_data = strnew1;

        // complete the code with 0
        if (temp_data.length() == 9) {
            temp_data = "0" + temp_data;
        } else if (temp_data.length() == 8) {
            temp_data = "00" + temp_data;
        } else if (temp_data.length() == 7) {
            temp_data = "000" + temp_data;
        } else if (temp_data.length() == 6) {
            temp_data = "0000" + temp_data;
        } else if (temp_data.length() == 5) {
            temp_data = "00000" + temp_data;
        }

        return temp_data;
    }

    private static byte[] read() {
        try {
            // The 10 ms sleep lets the rest of a frame arrive before everything available is read.
            // Reads of three bytes or fewer are dropped and give null.
            if (mInputStream.available() > 0) {
                Thread.sleep(10);
                int size = mInputStream.available();
                byte[] buffer = new byte[size];
                mInputStream.read(buffer);

                if (size > 3) return buffer;
            }
            Thread.sleep(10);

        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each of the ten code bytes must appear in num. The loop in ReadThread calls this only after
     * handleData2hex has returned non-null, which guarantees at least 11 bytes.
     */
    private static boolean checkByte(byte[] databyte) {

        byte[] bytenew = new byte[10];
        System.arraycopy(databyte, 1, bytenew, 0, 10);
        byte[] num = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 64, 65, 66, 67, 68, 69, 70};

        for (int i = 0; i < 10; i++) {
            if (!bsContainB(bytenew[i], num)) {
                return false;
            }
        }

        return true;
    }

    private static boolean bsContainB(byte b, byte[] bs) {
        for (byte element : bs) {
            if (b == element) return true;
        }
        return false;
    }

    private class ReadThread extends Thread {
        byte[] buffer;
        byte[] idBytes = new byte[4];
        byte[] respBytes;
        /**
         * Timing starts when the thread is built and restarts on every idle iteration, so the
         * timeout counts from when reading begins.
         */
        long lStartTime = System.currentTimeMillis();

        @Override
        public void run() {
            super.run();
            while (runFlag) {
                buffer = new byte[128];

                if (startFlag) {
                    if (mInputStream == null) return;

                    respBytes = read();
                    if (respBytes != null) {

                        String card = handleData2hex(respBytes);
                        String num10 = handleData(respBytes);

                        // The && order keeps checkByte from running on a short frame. When Hex is
                        // false, a frame whose decimal parse fails is ignored and polling
                        // continues.
                        if (card != null && checkByte(respBytes) && (Hex || num10 != null)) {
                            startFlag = false;
                            if (Hex) {
                                sendMSG(card);
                            } else {
                                sendMSG(num10);
                            }
                            // close() clears runFlag, so the loop ends after this iteration.
                            Lf125KManager.this.close();
                        }
                    }

                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    //If 10 second is passed, it closes the lf
                    long lDuration = System.currentTimeMillis() - lStartTime;
                    // After ten seconds an empty string is sent so the receiver can tell that no
                    // card was read.
                    if (lDuration > 1000 * 10) {
                        Log.d(TAG, "LF TIMEOUT");
                        sendMSG("");
                        startFlag = false;
                        Lf125KManager.this.close();

                    }

                } else {
                    lStartTime = System.currentTimeMillis();
                }

            }
        }

        /**
         * The code goes into the Bundle under the key "data", and the Message carries LF as its
         * what value. It is sent to whichever Handler was set last.
         */
        private void sendMSG(String data) {
            final Bundle bundle = new Bundle();
            bundle.putString("data", data);
            Message msg = new Message();
            msg.what = LF;
            msg.setData(bundle);
            handler.sendMessage(msg);

        }


    }
}
