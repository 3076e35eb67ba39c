package com.fendador.afaudiolib.dal;

import java.util.Comparator;

/**
 * Ordering, equals and hashCode use only the absolute channel number.
 */
public class Channel implements Comparator<Channel>, Comparable<Channel> { 

    public final int baseChannel;
    public final boolean isMissing;

    public int channel; // includes offset from the base channel
    public int apbChannel; // always zero based
    public String name;
    public Integer nameInt;
    public int apbIndex = 0; // Starting index of the parent apb in the system

    public Channel(int apbChannel, int absChannel /* includes offset from the base channel */, String name /* the name of the channel from the device/APB */) {
        this.isMissing = false;
        this.channel = absChannel;
        this.apbChannel = apbChannel;
        this.name = name;
        // The base is recovered from the absolute channel minus the slot, e.g. 35 - 3 = 32.
        this.baseChannel = this.channel - this.apbChannel;
        if (name !=null && !name.isEmpty()) {
            try {
                // nameInt stays null for empty or non-numeric names, such as a name with
                // surrounding spaces.
                this.nameInt = Integer.valueOf(name);
            } catch (NumberFormatException e) {
                this.nameInt = null;
            }
        }
    }

    /**
     * For a missing channel the name is forced to null and the base to -1. nameInt is still
     * computed from the name argument, which the factory passes as null.
     */
    public Channel(int apbChannel, int channel, String name, boolean isMissing /* no naming data from the device */) {
        this.isMissing = isMissing;
        this.channel = channel;
        this.apbChannel = apbChannel;
        this.name = isMissing ? null : name;
        this.baseChannel = isMissing ? -1 : this.channel - this.apbChannel;
        if (name !=null && !name.isEmpty()) {
            try {
                this.nameInt = Integer.valueOf(name);
            } catch (NumberFormatException e) {
                this.nameInt = null;
            }
        }
    }

    /**
     * Used for slots the device reported no entry for.
     */
    public static Channel missingChannelFactory(int apbChannel, int channel) {
        return new Channel(apbChannel, channel, null, true);
    }

    // ============ Comparator interface methods ===========
    @Override
    public int compare(Channel self, Channel other) {
        // Ascending order
        if (self.channel == other.channel) {
            return 0;
        } else if (self.channel > other.channel) {
            return 1;
        } else {
            return -1;
        }
    }

    @Override 
    public boolean equals(Object other) {
        if (other == null || !(other instanceof Channel)) return false; 

        Channel otherChannel = (Channel)other;
        return otherChannel.channel == this.channel;
    }

    @Override
    public int hashCode() {
        return this.channel;
    }

    @Override 
    public String toString() {
        StringBuilder str = new StringBuilder("Channel{"); 
        str.append("channel=");
        str.append(this.channel);
        str.append(", ");
        str.append("name='"); str.append(this.name); str.append('\''); 
        str.append('}');
        return str.toString(); 
    }

    @Override
    public int compareTo(Channel otherChannel) { 
        return this.compare(this, otherChannel); 
    } 
    // ^^^^^^^ Comparable interface methods ^^^^^^^^^^

    public String getNameOrChannel() {

        // falls back to channel + 1 when there is no name
        String displayName = String.valueOf(this.channel + 1);

        if (name != null && !name.isEmpty()) {
            displayName = name.trim();
        }

        return displayName;
    }
}
