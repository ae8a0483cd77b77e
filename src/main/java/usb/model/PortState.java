package usb.model;

/**
 * The modem line status of one port: CTS, DSR, RI and DCD.
 */
public class PortState {
    public int index;
    public boolean cts;
    public boolean dsr;
    public boolean ri;
    public boolean dcd;

    public PortState(int index, boolean cts, boolean dsr, boolean ri, boolean dcd) {
        this.index = index;
        this.cts = cts;
        this.dsr = dsr;
        this.ri = ri;
        this.dcd = dcd;
    }
}
