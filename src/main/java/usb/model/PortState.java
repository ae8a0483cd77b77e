package usb.model;

/**
 * Flags tracked per port index; the constructor sets all five fields from its arguments.
 */
public class PortState {
    public int index;
    public boolean enabled;
    public boolean reversed;
    public boolean active;
    public boolean open;

    public PortState(int index, boolean enabled, boolean reversed, boolean active, boolean open) {
        this.index = index;
        this.enabled = enabled;
        this.reversed = reversed;
        this.active = active;
        this.open = open;
    }
}
