package com.fendador.afaudiolib.bll.colleagues;

import android.support.annotation.NonNull;

import com.fendador.afaudiolib.bll.event.ChannelsReceivedEvent;
import com.fendador.afaudiolib.bll.helpers.LG;
import com.fendador.afaudiolib.dal.Apb;
import com.fendador.afaudiolib.dal.Channel;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds channel lookups from an array of APBs: which APB serves a channel, which host lists which
 * channels, and the merged set of channel ranges. Several of its fields are static, so a second
 * instance overwrites the active index, count and express flag seen by the first.
 */
public class ChannelController
{
    public static final String TAG = ChannelController.class.getSimpleName();

    protected final Apb[] mApbs;

    protected static int msActiveApbIdx;
    protected static int msApbCount = 0;
    protected static boolean mIsExpressDevice = false;

    protected HashMap<Integer /* channel */, Integer /* apbIdx */> mChannelApbMap = new HashMap<>();
    protected RangeSet<Integer> mChannelRangeSet = TreeRangeSet.create();
    protected HashMap<String /* host */, List<Integer> /* hostChannels */> mHostChannelMap = new HashMap<>();
    protected List<Channel> mAllChannels = new ArrayList<>();

    /** Ctor */
    public ChannelController(@NonNull Apb[] apbs)
    {
        this.mApbs = apbs;
        // Set before loading so loadFromApbs can compare the number of APBs that added a range
        // against every APB passed in.
        msApbCount = mApbs.length;

        loadFromApbs();
    }

    /** Get string representation. */
    @Override
    public String toString()
    {
        return "ChannelManager{ apbCount="+msApbCount+", mChannelRangeSet="+mChannelRangeSet+", mHostChannelMap="+mHostChannelMap+"}";
    }

    /** Is Express Device. */
    public boolean isExpressDevice()
    {
        return mIsExpressDevice;
    }

    /** Active APB index. */
    public int getActiveApbIndex()
    {
        return msActiveApbIdx;
    }

    /** Get the active APB. */
    public Apb getActiveApb()
    {
        Apb apb = null;
        // The index is static and set without checks, so bounds are tested here; an out-of-range
        // index gives null rather than an exception.
        if ((mApbs != null) && (msActiveApbIdx >= 0) && (msActiveApbIdx < mApbs.length))
        {
            apb = mApbs[msActiveApbIdx];
        }
        return apb;
    }

    /** Set active APB index. */
    public ChannelController setActiveApbIndex(int index)
    {
        msActiveApbIdx = index;
        return this;
    }

    /** Get the APBs array. */
    public Apb[] getApbs()
    {
        return mApbs;
    }

    /** Get APB count. */
    public int getApbCount()
    {
        return ((mApbs != null) ? mApbs.length : -1);
    }

    /** Get the audio mode. */
    public int getAudioMode()
    {
        Apb apb = getActiveApb();
        // Falls back to stereo when there is no active APB, matching the default NativeController
        // uses.
        return ((apb != null) ? apb.getAudioMode() : Apb.WAIOMODE_STEREO);
    }

    /** Get the APB for a given channel. */
    public Apb apbForChannel(int channel, AtomicInteger outApbIndex)
    {
        Apb apb = null;
        if (mChannelApbMap.containsKey(channel))
        {
            int apbIndex = mChannelApbMap.get(channel);
            // Only the upper bound is checked, since stored indices come from a counter that
            // starts at zero.
            if ((mApbs != null) && (mApbs.length > apbIndex))
            {
                apb = mApbs[apbIndex];
                if (outApbIndex != null)
                {
                    outApbIndex.set(apbIndex);
                }
            }
        }
        return apb;
    }

    /** Get host for a channel number. */
    public String hostForChannel(int channel)
    {
        String ret = null;
        // The range set is a quick filter; a channel inside a range may still be absent from every
        // host list when it was marked missing, so the lists are searched too.
        if (mChannelRangeSet.contains(channel)) // is channel within any ranges?
        {
            for (Map.Entry<String /* host */, List<Integer> /* hostChannels */> entry : mHostChannelMap.entrySet())
            {
                String host = entry.getKey();
                for (int ch : entry.getValue())
                {
                    if (ch == channel)
                    {
                        return host;
                    }
                }
            }
        }
        return ret;
    }

    /** Host count. */
    public int getHostCount()
    {
        return mHostChannelMap.size();
    }

    /** Load channels and hosts from APBs. */
    public ChannelController loadFromApbs()
    {
        int sz = 0;
        int idx = 0;
        if ((mApbs != null) && (mApbs.length > 0))
        {
            // The flag ends up holding the last APB's value, and initChannelLists reads it while
            // the loop runs, so each APB is judged by its own flag.
            mIsExpressDevice = false;
            mAllChannels.clear();
            mChannelRangeSet.clear();
            for (Apb apb : mApbs)
            {
                mIsExpressDevice = apb.isExpressDevice;
                // Each APB gets its position in mApbs, which apbForChannel and the active index
                // use; only APBs that add a range advance the valid count.
                apb.apbIndex = idx++; // assign index that's valid at runtime (doesn't support removal)
                if ((apb.waioChannels != null) && (apb.waioChannels.length > 0))
                {
                    boolean added = initChannelLists(apb);
                    if (added)
                    {
                        sz++;
                    }
                }
            }
        }

        LG.Debug(TAG, "THERE ARE %d VALID APBS", sz);

        // A mismatch is only logged; APBs that were skipped stay in mApbs.
        if (sz - msApbCount != 0)
        {
            LG.Warn(TAG, "VALID APBS DON'T MATCH ALL APBS FOUND!");
        }

        return this;
    }

    /** Get Channel Received Event. */
    public ChannelsReceivedEvent getChannelReceivedEvent(int apbAudioMode)
    {
        return new ChannelsReceivedEvent(getApbChannels(), getHostCount(), apbAudioMode);
    }

    /** Get sorted list of the individual channels of all hosts. */
    public List<Integer> getChannelList()
    {
        List<Integer> list = new ArrayList<>();
        if ((mHostChannelMap != null) && (!mHostChannelMap.isEmpty()))
        {
            // The initial capacity is the number of hosts, not channels; the list still grows as
            // needed.
            list = new ArrayList<>(mHostChannelMap.size());
            for (Map.Entry<String /* host */, List<Integer> /* hostChannels */> entry : mHostChannelMap.entrySet())
            {
                for (int ch : entry.getValue())
                {
                    list.add(ch);
                }
            }
        }
        if (!list.isEmpty())
        {
            Collections.sort(list);
        }
        return list;
    }

    /** Get list of full range of individual channels represented by the channel ranges of all APBs. */
    public List<Integer> getFullChannelList()
    {
        List<Integer> list = new ArrayList<>();
        if ((mChannelRangeSet != null) && (!mChannelRangeSet.isEmpty()))
        {
            Iterator<Range<Integer>> iter = mChannelRangeSet.asRanges().iterator();
            Range<Integer> range = ((iter != null) && (iter.hasNext())) ? iter.next() : null;
            // Expands each disjoint range into its integers in ascending order. TreeRangeSet
            // keeps closed ranges with a gap apart, so [1,4] and [5,8] stay two ranges.
            do
            {
                if (range == null)
                {
                    break;
                }
                list.addAll(ImmutableList.copyOf(ContiguousSet.create(range, DiscreteDomain.integers())));
                range = (iter.hasNext()) ? iter.next() : null;
            }
            while (true);
            LG.Info(TAG, "Channel list is: %s", list);
        }
        return list;
    }

    /** Get all channels in ranges represented by all APBs as array of primitive ints. */
    public int[] getChannels()
    {
        List<Integer> list = getFullChannelList();
        // Returns null rather than an empty array when there are no channels, so callers must
        // check for it.
        int[] arr = !list.isEmpty() ? new int[list.size()] : null;
        if (arr != null)
        {
            int i = 0;
            for (int ch : list)
            {
                arr[i] = ch;
                ++i;
            }
        }
        return arr;
    }

    /** Get all channels in ranges represented by normal, non-redundant and redundant APBs. */
    public Channel[] getApbChannels()
    {
        Channel[] arr = new Channel[0];
        if (!mAllChannels.isEmpty())
        {
            arr = mAllChannels.toArray(new Channel[mAllChannels.size()]);
        }
        return arr;
    }

    /** Has channels. */
    public boolean hasChannels()
    {
        // Counts channels that are not missing; ranges alone do not count.
        return getChannelList().size() > 0;
    }

    /** Has channel. */
    public boolean hasChannel(int channel)
    {
        boolean res = false;
        if (mChannelRangeSet.contains(channel)) // is channel within any ranges?
        {
            for (Map.Entry<String /* host */, List<Integer> /* hostChannels */> entry : mHostChannelMap.entrySet())
            {
                for (int ch : entry.getValue())
                {
                    if (ch == channel)
                    {
                        res = true;
                        // This break leaves only the inner loop; the outer loop keeps going, but
                        // the result is already true.
                        break;
                    }
                }
            }
        }
        return res;
    }

    /** Initialize channel lists from all Channels accessed from an APB. */
    protected boolean initChannelLists(Apb apb)
    {
        boolean resp = false;
        // The number of ranges before adding is used to tell whether this APB contributed
        // anything.
        int ranges = (mChannelRangeSet != null) ? mChannelRangeSet.asRanges().size() : 0;
        Channel[] waioChans = apb.waioChannels;
        if ((waioChans != null) && (waioChans.length > 0 /* not empty */))
        {
            // Assumes the channels arrive in ascending order, so the first and last entries form
            // the ends of the range.
            Channel firstChan = waioChans[0];
            Channel lastChan = waioChans[waioChans.length-1];
            int firstChannel = firstChan.channel;
            int lastChannel = lastChan.channel;
            // only add the range if neither end point is already covered by another APB
            if (((firstChannel < lastChannel) || mIsExpressDevice) && (!mChannelRangeSet.contains(firstChannel) && !mChannelRangeSet.contains(lastChannel)))
            {
                Range<Integer> rangeChannels = Range.closed(firstChannel, lastChannel);
                mChannelRangeSet.add(rangeChannels);
                List<Integer> list = new ArrayList<>(waioChans.length);

                for (Channel c : waioChans)
                {
                    // Set the APB index for a Channel instance at runtime
                    c.apbIndex = apb.apbIndex;
                    if (!c.isMissing)
                    {
                        list.add(c.channel);
                        mChannelApbMap.put(c.channel, c.apbIndex);
                        mAllChannels.add(c);
                    }
                }
                Collections.sort(list);
                // Keyed by IP address, so a second APB with the same address replaces the earlier
                // list.
                mHostChannelMap.put(apb.ipaddress, list); // Add the single host and list of channels it supports
            }
            // The result is true only if the range set now holds more ranges. A new range that
            // encloses an earlier one merges with it and leaves the count unchanged, so it returns
            // false, even though its channels were recorded.
            resp = (mChannelRangeSet.asRanges().size() > ranges);
        }
        return resp;
    }
}
