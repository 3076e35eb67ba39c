/*
 * Parses a JSON array of device configs into Apb objects, each holding network settings, an audio
 * mode and a sorted array of Channel entries. getApbsFromJson reads each element's "config" object
 * and collects channel names by slot keys "0" to "15". It records absent slots in the static
 * missingChannels map keyed by ip address, then builds the Channel array and passes it to the
 * constructor. containsChannel reads that same shared map later, so its answer depends on the most
 * recent parse of that address. findApbByIp and findAudioMode are standalone lookups, and
 * compare/compareTo order devices by base channel.
 */
package com.fendador.afaudiolib.dal;

import com.fendador.afaudiolib.bll.helpers.LG;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One parsed device entry, built from a JSON config. Ordering, equality and hashCode all use
 * waioBaseChannel only, so two devices with the same base channel compare as 0 and are equal.
 */
public class Apb implements Comparable<Apb>, Comparator<Apb> {

    /**
     * Log tag passed to every LG call in this class.
     */
    public static final String TAG = "Apb";

    /**
     * Numeric modes kept in audioMode; findAudioMode only ever yields the mono or stereo value,
     * never WAIOMODE_NOMODE.
     */
    public static final int WAIOMODE_NOMODE = 0;
    public static final int WAIOMODE_MONO = 1;
    public static final int WAIOMODE_STEREO = 2;

    /**
     * Only the mono string is tested (case-insensitively); any other waioMode, including the
     * stereo string, null or empty, maps to stereo.
     */
    public static final String WAIO_MODE_MONO = "mono";
    public static final String WAIO_MODE_STEREO = "stereo";

    /**
     * Matched exactly and case-sensitively against the trimmed "useragent" value; a value
     * differing only in case does not mark the device as express.
     */
    public static final String EXPRESS_USER_AGENT = "AFl";

    // PROPERTIES
    public String UTC;
    public String gateway;
    public String ipaddress;
    public String mac;
    public String netmask;
    public String proxyaddress;
    public String waioSerialNumber;
    public String waioMode;

    public int proxyport;
    public int waioBaseChannel;
    public int waioDataPort;
    public int waioControlPort;
    /**
     * Stored as 1 or 0, converted from the constructor's boolean.
     */
    public int dhcp;
    /**
     * Sorted ascending by absolute channel number; containsChannel treats the first and last
     * entries as the inclusive range bounds.
     */
    public Channel[] waioChannels;
    public boolean isExpressDevice;

    // CUSTOM APB PROPERTIES 
    public String name;
    public int apbIndex = 0; // Starting index of the apb in the system
    /**
     * Overwritten in the constructor by findAudioMode, so this default only shows before
     * construction finishes.
     */
    public int audioMode = WAIOMODE_STEREO; // default is stereo mode

    public boolean isExpressDevice() {
        return isExpressDevice;
    }

    /**
     * Keyed by ipaddress and shared by every instance. Each parse of a device replaces its
     * entry, so a slot that has since been named is no longer missing.
     */
    protected static HashMap<String, ArrayList<Integer>> missingChannels = new HashMap<>();

    /**
     * audioMode is derived from waioMode here rather than passed in, and the channels array is
     * stored as given.
     */
    public Apb(String UTC, String gateway, String ipaddress, String mac, String netmask,
                    String proxyaddress, String waioSerialNumber, String waioMode, int proxyport, int waioBaseChannel,
                    int waioDataPort, int waioControlPort, boolean dhcp, Channel[] channels, boolean isExpressDevice) {

        this.UTC                = UTC;
        this.gateway            = gateway;
        this.ipaddress          = ipaddress;
        this.mac                = mac;
        this.netmask            = netmask;
        this.proxyaddress       = proxyaddress;
        this.waioSerialNumber   = waioSerialNumber;
        this.waioMode           = waioMode;
        this.audioMode          = findAudioMode(this.waioMode);
        this.proxyport          = proxyport;
        this.waioBaseChannel    = waioBaseChannel;
        this.waioDataPort       = waioDataPort;
        this.waioControlPort    = waioControlPort;
        this.dhcp               = dhcp ? 1 : 0;
        this.waioChannels       = channels;
        this.isExpressDevice    = isExpressDevice;
    }

    /**
     * Example: with base channel 32 and sorted channels 32..47, channel 40 is in range at slot
     * offset 8; it is reported only if 8 is not in this address's missing list.
     */
    public boolean containsChannel(int channel) {
        boolean result = false;

        if (waioChannels != null && waioChannels.length > 0) {
            // Taking the bounds from the ends relies on waioChannels being sorted, as
            // getApbsFromJson does before construction.
            int baseChIndx = waioChannels[0].channel;
            int endChIndx = waioChannels[waioChannels.length - 1].channel;

            result = (channel >= baseChIndx && channel <= endChIndx);

            // we return this apb as containing the channel only if: 
            //    NOT a missing channel
            // ....OR if there is no missing channel data available
            ArrayList<Integer> aMissingChannels = missingChannels.get(ipaddress);
            // The list holds slot offsets 0..15, so the absolute channel is turned back into an
            // offset by subtracting waioBaseChannel; devices sharing an ipaddress share the list.
            if (aMissingChannels != null && !aMissingChannels.isEmpty()) {
                result = (result && !aMissingChannels.contains(channel - waioBaseChannel));
            }
        }
        return result;
    }

    public int getAudioMode() {
        return audioMode;
    }

    /**
     * Returns null, not an empty array, when the input is not a JSON array, is empty, or yields no
     * device; an element that fails is skipped and the rest still parse.
     */
    public static Apb[] getApbsFromJson(String json) {
        ArrayList<Apb> apbsArrayList = new ArrayList<>();
        Apb[] apbsResult = null;

        // Malformed JSON gives null here, which skips straight to returning null.
        JSONArray array = getValidJsonArray(json);
        if (array != null && array.length() > 0) {
            for (int x = 0, len = array.length(); x < len; x++) {
                JSONObject apb = null;
                try {
                    // Null elements and elements without a "config" key are skipped without
                    // logging.
                    if (!array.isNull(x)) {
                        apb = array.getJSONObject(x);
                        JSONObject config = null;
                        if (apb != null && apb.has("config"))
                            config = apb.getJSONObject("config");

                        if (config != null) {

                            // COPY RAW JSON PROPS (NAMED/MAPPED EXACTLY THE SAME AS IN THE JSON APB CONFIG LIST)
                            String UTC              = config.getString("UTC");
                            // Every getString/getInt on these required keys throws JSONException
                            // when the key is absent, which abandons only this element at the
                            // catch below; only useragent and dhcp are optional.
                            String gateway          = config.getString("gateway");
                            String ipaddress        = config.getString("ipaddress");
                            String mac              = config.getString("mac");
                            String netmask          = config.getString("netmask");
                            String proxyaddress     = config.getString("proxyaddress");
                            String waioMode         = config.getString("waioMode");
                            String waioSerialNumber = config.getString("waioSerialNumber");
                            boolean isExpress       = false;
                            // The device counts as express only when the trimmed useragent equals
                            // EXPRESS_USER_AGENT, so surrounding whitespace is tolerated.
                            if (config.has("useragent"))
                                isExpress       = config.getString("useragent").trim().equals(Apb.EXPRESS_USER_AGENT);
                            boolean dhcp            = false;
                            // Only the integer 1 enables dhcp; 0, 2 or any other number leave it
                            // false.
                            if (config.has("dhcp"))
                                dhcp                    = (1 == config.getInt("dhcp"));
                            int proxyport           = config.getInt("proxyport");
                            int waioBaseChannel     = config.getInt("waioBaseChannel");
                            int waioDataPort        = config.getInt("waioDataPort");
                            int waioControlPort     = config.getInt("waioControlPort");

                            // COPY CHANNEL DATA
                            JSONObject waioChannelsObj = config.getJSONObject("waioChannels");
                            // org.json's getJSONObject throws when "waioChannels" is absent, so
                            // such a config is dropped at the catch rather than producing a device
                            // without channels.
                            if (waioChannelsObj != null) {
                                    final int MAX_CHANNELS_PER_APB = 16;
                                    HashMap<Integer, String> channelNames = new HashMap<>(MAX_CHANNELS_PER_APB);
                                    // Clearing first lets the loop rebuild this address's list
                                    // from scratch; if all 16 slots are present, no entry remains
                                    // and containsChannel falls back to the plain range check.
                                    missingChannels.remove(ipaddress);

                                    // FOR EVERY CHANNEL
                                    for (int aChannelIdx = 0; aChannelIdx < MAX_CHANNELS_PER_APB; aChannelIdx++) {
                                        String channelIndxStr = String.valueOf(aChannelIdx);

                                        // USE THE JSON CHANNEL ENTRY, IF IT EXISTS
                                        if (!waioChannelsObj.has(channelIndxStr)) {
                                            // Nulling the key routes this slot to the missing
                                            // branch below.
                                            channelIndxStr = null;
                                        }

                                        // IF WE FOUND THE CHANNEL ENTRY, HAVE THE CORRECT CHANNEL INDEX, 
                                        // AND NO EXISTING CHANNEL NAME STORED - THEN ADD THE CHANNEL ENTRY
                                        if (channelIndxStr != null) {
                                            String name = null;
                                            // If getString throws, the error is logged and the
                                            // slot still gets an empty name, so it counts as named
                                            // rather than missing.
                                            try {
                                                name = waioChannelsObj.getString(channelIndxStr);
                                            } catch (JSONException e) {
                                                LG.Error(TAG, "Failed to get channel name:", e);
                                            }
                                            // Null or empty becomes "", otherwise the name is
                                            // trimmed, so a whitespace-only name also ends up
                                            // empty.
                                            if (name == null || name.isEmpty()) {
                                                name = "";
                                            } else {
                                                name = name.trim();
                                            }
                                            if (!channelNames.containsKey(aChannelIdx)) {
                                                channelNames.put(aChannelIdx, name);
                                            }
                                        }

                                        // FALLBACK - IF THE CHANNEL IS MISSING IN THE JSON DATA 
                                        // TRACK IT AS A MISSING CHANNEL FOR THIS APB
                                        else {
                                            // The list is created on the first missing slot and
                                            // stored back each time; indexes are appended in
                                            // ascending slot order.
                                            ArrayList<Integer> aMissingChannels = missingChannels.get(ipaddress);
                                            if (aMissingChannels == null) {
                                                aMissingChannels = new ArrayList<>();
                                            }
                                            aMissingChannels.add(aChannelIdx);
                                            missingChannels.put(ipaddress, aMissingChannels);
                                        }
                                    }

                                    // IF WE HAVE AT LEAST ONE CHANNEL NAME - CREATE THE CHANNEL LIST ENTRIES
                                    Channel[] channels = null;
                                    // If no slot has a name entry, channels stays null, and a
                                    // non-express device gets an empty channel list below.
                                    if (!channelNames.isEmpty()) {
                                        // The array always has all 16 slots, so slots without a
                                        // name become placeholders instead of being dropped.
                                        channels = new Channel[MAX_CHANNELS_PER_APB];

                                        // FOR ALL CHANNELS ON THE APB
                                        for (int i = 0; i < MAX_CHANNELS_PER_APB; i++) {
                                            // Absolute channel is base plus slot, e.g. base 32 and
                                            // slot 3 give channel 35.
                                            int channel = waioBaseChannel + i;
                                            String name = (channelNames.get(i) != null) ? channelNames.get(i) : ""; // the default channel name is the empty string
                                            boolean hasChannelData = channelNames.get(i) != null;
                                            if (hasChannelData) {
                                                channels[i] = new Channel(i, channel, name);
                                            } 
                                            
                                            // MISSING CHANNEL DATA, CREATE A MOCK CHANNEL FOR NOW
                                            else {
                                                ArrayList<Integer> aMissingChannels = missingChannels.get(ipaddress);
                                                // A slot is null here only if it is neither named
                                                // nor recorded as missing. That cannot happen,
                                                // since every slot takes one branch above.
                                                if (aMissingChannels != null && aMissingChannels.contains(i)) {
                                                    // The placeholder has isMissing true, a null name
                                                    // and baseChannel -1.
                                                    channels[i] = Channel.missingChannelFactory(i, channel);
                                                }
                                            }
                                        }
                                    }

                                    // create fallback dummy channel if express device is missing channels
                                    if (isExpress) {
                                        // An express device with no named slot gets a single
                                        // channel at slot 0 with absolute channel 1 and an empty
                                        // name, regardless of waioBaseChannel.
                                        if (channels == null || channels.length == 0) {
                                            Channel fallbackChannel = new Channel(0, 1, "");
                                            channels = new Channel[1];
                                            channels[0] = fallbackChannel;
                                        }
                                        // Before sorting, channels[0] is slot 0; if slot 0 was
                                        // missing its placeholder has a null name, which becomes
                                        // "" here while isMissing stays true.
                                        if (channels[0].name == null || channels[0].name.isEmpty())
                                            channels[0].name = "";
                                    }

                                    // SORT THE CHANNEL LIST
                                    List<Channel> channelsList = new ArrayList<Channel>(channels != null ? Arrays.asList(channels) : Collections.<Channel>emptyList());
                                    // Sorting by absolute channel gives containsChannel its
                                    // bounds, and a null channels array becomes an empty one, so a
                                    // non-express device with no names gets length 0 rather than
                                    // null.
                                    Collections.sort(channelsList);
                                    channels = channelsList.toArray(new Channel[channelsList.size()]);

                                    // ADD ANOTHER ENTRY TO THE APB LIST
                                    apbsArrayList.add(new Apb(UTC, gateway, ipaddress, mac, netmask, proxyaddress, 
                                                                waioSerialNumber, waioMode, proxyport, waioBaseChannel, 
                                                                waioDataPort, waioControlPort, dhcp, channels, isExpress));
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Only JSONException is caught; the loop moves on to the next element.
                    LG.Warn(TAG, "FAILED TO PARSE APB:", e);
                }
            }

            // An all-failed or all-skipped array leaves apbsResult null instead of an empty array.
            if (!apbsArrayList.isEmpty()) {
                int totalSize = apbsArrayList.size();
                apbsResult = apbsArrayList.toArray(new Apb[totalSize]);
                LG.Debug(TAG, "PARSED APB JSON SUCCESS: TOTAL: %d", totalSize);
            }
        }

        return apbsResult;
    }

    /**
     * Returns null when the text cannot be parsed as a JSON array, e.g. a JSON object or plain
     * text.
     */
    protected static JSONArray getValidJsonArray(String json) {
        JSONArray result = null;
        try {
            result = new JSONArray(json);
        } catch (JSONException e) {
            LG.Warn(TAG, "FAILED TO GET JSON ARRAY:", e);
            result = null;
        }
        return result;
    }
    
    /**
     * Linear scan with exact string match; the first device in array order wins when addresses
     * repeat, and null comes back when nothing matches or either input is null or empty.
     */
    public static Apb findApbByIp(String bindIP, final Apb[] apbs) {
        Apb apb = null;
        if (bindIP != null && apbs != null && apbs.length > 0) {
            for (Apb tmpApb : apbs) {
                if (tmpApb.ipaddress != null && tmpApb.ipaddress.equals(bindIP)) {
                    apb = tmpApb;
                    break;
                }
            }
        }
        return apb;
    }

    /**
     * Example: "MONO" gives WAIOMODE_MONO; "stereo", "" or null give WAIOMODE_STEREO.
     */
    public static int findAudioMode(String audioModeStr) {
        return (audioModeStr != null && audioModeStr.equalsIgnoreCase(WAIO_MODE_MONO)) ? WAIOMODE_MONO : WAIOMODE_STEREO;
    }

    @Override
    public int compareTo(Apb another) { 
        // A null argument returns -1, placing this device before null.
        int result = -1;
        if (another == null) {
            return result;
        }
        result = this.compare(this, another);
        return result; 
    } 

    // Comparator interface methods
    @Override
    public int compare(Apb self, Apb other) {
        // Starts at -1 so a smaller base channel, or a null on either side, yields -1 without a
        // further branch.
        int result = -1; 
        if (self == null || other == null) {
            return result;
        }

        // Ascending order
        if (self.waioBaseChannel == other.waioBaseChannel) {
            result = 0;
        } else if (self.waioBaseChannel >= other.waioBaseChannel) {
            result = 1;
        }

        return result;
    }

    @Override 
    public boolean equals(Object other) {
        if (other == null || !(other instanceof Apb)) return false; 

        Apb otherApb = (Apb)other;
        // Matches hashCode below, so devices with the same base channel collapse to one entry in
        // hash-based collections.
        return otherApb.waioBaseChannel == this.waioBaseChannel;
    }

    @Override
    public int hashCode() {
        return this.waioBaseChannel;
    }

    @Override
    public String toString() {
        // isExpressDevice and proxy-free fields such as dhcp appear as stored numbers; a null
        // waioChannels prints as "null" through Arrays.toString.
        return "Apb{" +
                "UTC='" + UTC + '\'' +
                ", dhcp=" + dhcp +
                ", gateway='" + gateway + '\'' +
                ", ipaddress='" + ipaddress + '\'' +
                ", mac='" + mac + '\'' +
                ", name='" + name + '\'' +
                ", netmask='" + netmask + '\'' +
                ", proxyaddress='" + proxyaddress + '\'' +
                ", proxyport=" + proxyport +
                ", waioBaseChannel=" + waioBaseChannel +
                ", waioDataPort=" + waioDataPort +
                ", waioControlPort=" + waioControlPort +
                ", waioMode='" + waioMode + '\'' +
                ", waioSerialNumber='" + waioSerialNumber + '\'' +
                ", waioChannels=" + Arrays.toString(waioChannels) +
                ", apbIndex=" + apbIndex +
                ", audioMode=" + audioMode +
                '}';
    }
}
