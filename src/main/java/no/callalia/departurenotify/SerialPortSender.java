/*
 * Sends newline-terminated, '#'-separated signal strings out of a serial port. dispatchSignal
 * starts a background thread that runs run, while dispatchSignalAndWait sends on the calling
 * thread. One shared instance holds the port name, the pending signal and the portInUse flag;
 * while the flag is set, a new send is refused and logged, and the flag is cleared after each send
 * attempt. With Context.CENTRALIZED_COM the port is borrowed from IOBoardCOM and left open;
 * otherwise the named port is opened at 2400 baud and closed afterwards, also after a failure.
 */
package no.callalia.departurenotify;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import purejavacomm.CommPortIdentifier;
import purejavacomm.PortInUseException;
import purejavacomm.SerialPort;

/**
 * 
 * This class is responsible for handling the sending of data to serial ports
 * 
 */
public class SerialPortSender implements Runnable {
    private String selectedPort;
    private String currentSignal;
    private static SerialPortSender theInstance;
    /**
     * Set while a send is running; both dispatch methods check and set it in one step and drop the
     * signal rather than queue it.
     */
    private final AtomicBoolean portInUse = new AtomicBoolean(false);
    /**
     * Singleton method. Use this to prevent unsafe access of serial port, or
     * fails to send data - e.g. PortInUseException
     * 
     * @return the shared instance
     */
    public static SerialPortSender getInstance() {
        // The instance is created on first use, and every caller shares its flag and fields.
        if (theInstance == null) {
            theInstance = new SerialPortSender();
        }
        return theInstance;
    }

    /**
     * Constructor
     */
    private SerialPortSender() {

    }

    /**
     * Method used to dispatch signal to given port
     * 
     * @param port
     * @param signal
     */
    public void dispatchSignal(String port, String signal) {
        if (portInUse.compareAndSet(false, true)) {
            // Port and signal are kept in fields because run takes no arguments; the flag is set
            // before the new thread starts, so a second dispatch meanwhile is refused.
            selectedPort = port;
            currentSignal = signal + "\n";
            Thread t = new Thread(this);
            t.start();
        } else {
            System.out.println(new Date(System.currentTimeMillis()).toString()
                    + ": Port is in use, will not send signal -> " + signal);
        }
    }

    /**
     * Mainmethod used for testing purpose
     * 
     * @param args
     */
    public static void main(String[] args) {
        // "signal" has no '#', so the split in run yields a single piece, which is always skipped;
        // this call opens COM1 but writes nothing.
        System.out.println(SerialPortSender.getInstance().portInUse);
        SerialPortSender.getInstance().dispatchSignal("COM1", "signal");

    }
    
    public void dispatchSignalAndWait(String port, String signal) {
        // The flag is set before the port is opened, so a concurrent dispatch sees the port as
        // busy for the whole synchronous send.
        if (portInUse.compareAndSet(false, true)) {
            selectedPort = port;
            currentSignal = signal + "\n";
            SerialPort sPort = null;
            try {
                if(Context.CENTRALIZED_COM){
                    // The shared port from IOBoardCOM comes already configured and must stay open,
                    // which is why the close below checks the same flag.
                    sPort = IOBoardCOM.getInstance().getSerialPort();
                }
                else {
                    CommPortIdentifier comPort = CommPortIdentifier.getPortIdentifier(selectedPort);
                    // Waits up to 2000 ms for the port to become free, then sets 2400 baud, 8 data
                    // bits, 1 stop bit and no parity.
                    sPort = (SerialPort) comPort.open("Write", 2000);
                    sPort.setSerialPortParams(2400, SerialPort.DATABITS_8,
                            SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                }
                // The piece after the last '#' is never sent. For example, "A#B#" becomes
                // "A#B#\n", splits into "A", "B" and "\n", and writes "\rA\rA\rA\rA" and then
                // "\rB\rB\rB\rB"; a signal with no '#' sends nothing.
                String[] arrayToSend = currentSignal.split("#");
                for(int i = 0; i <arrayToSend.length;i++){
                    if(i == arrayToSend.length-1)
                        break;
                    
                    
                    // Each piece is sent four times, each copy starting with a carriage return.
                    StringBuilder sb = new StringBuilder();
                    String s = "\r" + arrayToSend[i];
                    sb.append(s);
                    sb.append(s);
                    sb.append(s);
                    sb.append(s);
                    String toSend = sb.toString();
                    
                    // A 50 ms pause comes before every write, spacing out the pieces on the line.
                    Thread.sleep(50);
                    sPort.getOutputStream().write(toSend.getBytes());
                    sPort.getOutputStream().flush();
                }
            } catch (Exception e) {
                // If the open fails because another owner holds the port, a short message is
                // logged; any other failure prints a stack trace. In both cases the flag is
                // cleared below.
                if (e instanceof PortInUseException) {
                    System.err.println(new Date(System.currentTimeMillis())
                            .toString()
                            + ": PortInUseException -> Unable to send data string "
                            + currentSignal + "");
                } else {
                    e.printStackTrace();
                }
            } finally {
                if (sPort != null && !Context.CENTRALIZED_COM) {
                    sPort.close();
                }
            }
            portInUse.set(false);
        }
        else{
            System.out.println(new Date(System.currentTimeMillis()).toString()
                    + ": Port is in use, will not send signal -> " + signal);
        }
    }

    /**
     * Method that handles the actual sending of data
     */
    @Override
    public void run() {
        // Runs on the thread that dispatchSignal started, using the port and signal stored there;
        // its sending steps are the same as in dispatchSignalAndWait.
        portInUse.set(true);
        SerialPort sPort = null;
        try {
            if(Context.CENTRALIZED_COM){
                sPort = IOBoardCOM.getInstance().getSerialPort();
            }
            else {
                CommPortIdentifier comPort = CommPortIdentifier.getPortIdentifier(selectedPort);
                sPort = (SerialPort) comPort.open("Write", 2000);
                sPort.setSerialPortParams(2400, SerialPort.DATABITS_8,
                        SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            }
            String[] arrayToSend = currentSignal.split("#");
            for(int i = 0; i <arrayToSend.length;i++){
                if(i == arrayToSend.length-1)
                    break;
                
                
                StringBuilder sb = new StringBuilder();
                String s = "\r" + arrayToSend[i];
                sb.append(s);
                sb.append(s);
                sb.append(s);
                sb.append(s);
                String toSend = sb.toString();
                
                Thread.sleep(50);
                sPort.getOutputStream().write(toSend.getBytes());
                sPort.getOutputStream().flush();
            }
        } catch (Exception e) {
            if (e instanceof PortInUseException) {
                System.err.println(new Date(System.currentTimeMillis())
                        .toString()
                        + ": PortInUseException -> Unable to send data string "
                        + currentSignal + "");
            } else {
                e.printStackTrace();
            }
        } finally {
            if (sPort != null && !Context.CENTRALIZED_COM) {
                sPort.close();
            }
        }
        // The flag is cleared after a completed send or a caught exception, so later dispatches
        // are accepted again.
        portInUse.set(false);
    }

    public boolean isPortInUse() {
        return portInUse.get();
    }

}
