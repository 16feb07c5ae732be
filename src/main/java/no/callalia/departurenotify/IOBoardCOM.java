/*
 * Holds one serial port for the NMEA device, opened when getInstance is first called, so readers
 * can share it. The port is opened read-write at 38400 baud, 8 data bits, 1 stop bit and no
 * parity. If opening fails, the error is printed and getSerialPort returns null.
 */
package no.callalia.departurenotify;

import purejavacomm.CommPortIdentifier;
import purejavacomm.SerialPort;

public class IOBoardCOM {

    private static IOBoardCOM theInstance;

    public static IOBoardCOM getInstance() {

        if (theInstance == null) {
            theInstance = new IOBoardCOM();
        }
        return theInstance;

    }

    private SerialPort sPort;

    private IOBoardCOM() {
        initCOM();
    }

    /**
     * Returns the same port object on every call; it is never reopened after a failure.
     */
    public SerialPort getSerialPort() {

        return sPort;
        
    }

    private void initCOM() {
        try {

            CommPortIdentifier comPort = CommPortIdentifier.getPortIdentifier(Context.SELECTED_NMEA_SERIAL_PORT);
            sPort = (SerialPort) comPort.open("Read-Write", 2000);
            sPort.setSerialPortParams(38400, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
