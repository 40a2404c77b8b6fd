/*
 * Collects stats events in a shared cache and turns them into size-limited Thrift upload packets,
 * through one singleton. initialize builds the context that createEvent and buildUploadPacket
 * read. setUploadInterval opens an upload window and enables uploading. getUploadData first calls
 * shouldUpload, which closes the window once uploadInterval milliseconds have passed. It then
 * builds a packet capped at 750 or 375 serialized bytes. buildUploadPacket drains events from the
 * tail of the cached list until that cap is reached.
 */
package com.xiaomi.stats;

import com.xiaomi.channel.commonutils.android.i;
import com.xiaomi.push.service.XMPushService;
import com.xiaomi.smack.l;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TMemoryBuffer;

public class StatsManager
{

    private e context;

    private String packageName;

    /**
     * Start of the current upload window in epoch milliseconds; 0 means no window is running.
     */
    private long startTime;

    /**
     * Window length in milliseconds, capped at 604800000 by setUploadInterval.
     */
    private int uploadInterval;

    private boolean enabled = false;

    private com.xiaomi.channel.commonutils.stats.a eventCache = com.xiaomi.channel.commonutils.stats.a.a();

    /**
     * When item.a is 0, the item already carries an event in item.c, which is returned only if it
     * has the Thrift event type and is null otherwise. Any other value builds a counter event from
     * item.a and item.b.
     */
    private com.xiaomi.push.thrift.b toThriftEvent(com.xiaomi.channel.commonutils.stats.a.a_2 item)
    {
        com.xiaomi.push.thrift.b event = null;
        if (item.a == 0)
        {
            if (item.c instanceof com.xiaomi.push.thrift.b)
                event = (com.xiaomi.push.thrift.b)item.c;
        } else
        {
            event = createEvent();
            event.a(com.xiaomi.push.thrift.a.CHANNEL_STATS_COUNTER.a());
            event.c(item.a);
            event.c(item.b);
        }
        return event;
    }

    public static StatsManager getInstance()
    {
        return Holder.instance;
    }

    /**
     * The packet header is serialized first, so its bytes count toward maxSize. Each event is
     * serialized before the length check. For example, with maxSize 375, a 40-byte header and
     * 100-byte events, three events reach 340 bytes; the fourth reaches 440, so it is not added
     * and stays in the list.
     */
    private com.xiaomi.push.thrift.c buildUploadPacket(int maxSize)
    {
        List<com.xiaomi.push.thrift.b> arraylist = new ArrayList<>();
        com.xiaomi.push.thrift.c packet = new com.xiaomi.push.thrift.c(packageName, arraylist);
        boolean flag = com.xiaomi.channel.commonutils.network.d.f(context.a_3);
        if (!flag)
            packet.a(com.xiaomi.channel.commonutils.android.e.f(context.a_3));
        TMemoryBuffer buffer = new TMemoryBuffer(maxSize);
        TProtocol protocol = new TBinaryProtocol.Factory().getProtocol(buffer);
        try
        {
            packet.b(protocol);
        }
        catch (TException ignored)
        {

        }
        // Walks from the tail. Items that convert to null are removed without being added to the
        // packet.
        LinkedList<com.xiaomi.channel.commonutils.stats.a.a_2> linkedlist = eventCache.c();
        try
        {
            do
            {
                int j = linkedlist.size();
                if (j <= 0)
                    break;
                com.xiaomi.push.thrift.b event = toThriftEvent(linkedlist.getLast());
                if (event != null)
                    event.b(protocol);
                // Stop once the serialized data grows past the size limit
                if (buffer.length() > maxSize)
                    break;
                if (event != null)
                    arraylist.add(event);
                linkedlist.removeLast();
            } while (true);
        }
        catch (NoSuchElementException nosuchelementexception)
        {

        }
        catch (TException ignored)
        {

        }
        // The buffer is only used to measure size; the packet object carries the events that were
        // kept.
        return packet;
    }

    /**
     * Returns null until initialize has run on the singleton.
     */
    public static e getContext()
    {
        return Holder.instance.context;
    }

    private void markStartTime()
    {
        // Sets the start only when no window is running, so a running window is never restarted
        // here.
        if (startTime == 0L)
            startTime = System.currentTimeMillis();
    }

    /**
     * Example: with a 60000 ms interval started at T, a check at T+60001 disables uploading and
     * clears startTime.
     */
    private void expireIfOverdue()
    {
        if (enabled)
        {
            long now = System.currentTimeMillis();
            long start = startTime;
            long elapsed = now - start;
            int i = uploadInterval;
            if (elapsed > i)
            {
                enabled = false;
                startTime = 0L;
            }
        }
    }

    /**
     * The argument is in seconds, and non-positive values are ignored. Multiplying by 1000L in
     * long arithmetic avoids int overflow. For example, 3600 becomes 3600000, while 14400000
     * becomes 14400000000, is clamped to Integer.MAX_VALUE and then to 604800000.
     */
    public void setUploadInterval(int i)
    {
        if (i > 0)
        {
            enabled = true;
            int j = (int) Math.min(i * 1000L, Integer.MAX_VALUE);
            // At most seven days in milliseconds
            if(j > 604800000)
                j = 604800000;
            // The start mark is only attempted when the interval actually changes.
            if(uploadInterval != j)
            {
                uploadInterval = j;
                markStartTime();
            }
        }
    }

    /**
     * packageName starts empty, and the packet built later carries this value.
     */
    public synchronized void initialize(XMPushService service, l connection)
    {
        this.context = new e(service);
        this.packageName = "";
        if (connection != null)
            connection.a(this.context);
        com.xiaomi.push.service.ah.a().a(new g(this));
    }

    synchronized void recordEvent(com.xiaomi.push.thrift.b event)
    {
        eventCache.a(event);
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Expiry is checked first, so a window that has run out reports false even when events are
     * cached.
     */
    boolean shouldUpload()
    {
        expireIfOverdue();
        boolean flag;
        if (enabled)
        {
            int i = eventCache.b();
            if (i > 0)
            {
                flag = true;
                return flag;
            }
        }
        flag = false;
        return flag;
    }

    /**
     * Returns null unless uploading is enabled and eventCache.b() is positive. The size cap
     * depends on d.f for i.a(): 750 when it is true, 375 otherwise.
     */
    synchronized com.xiaomi.push.thrift.c getUploadData()
    {
        com.xiaomi.push.thrift.c packet = null;
        boolean flag = shouldUpload();
        if (flag)
        {
            boolean flag2 = com.xiaomi.channel.commonutils.network.d.f(i.a());
            int i;
            if (flag2)
                i = 750;
            else
                i = 375;
            packet = buildUploadPacket(i);
        }
        return packet;
    }

    /**
     * The timestamp is stored in seconds, cast to int.
     */
    com.xiaomi.push.thrift.b createEvent()
    {
        com.xiaomi.push.thrift.b event = new com.xiaomi.push.thrift.b();
        event.a_3 = 0;
        event.c = 1;
        event.a("");
        event.d((int)(System.currentTimeMillis() / 1000L));
        if (context != null && context.a_3 != null)
        {
            event.a(com.xiaomi.channel.commonutils.network.d.g(context.a_3));
            if (context.b_3 != null)
            {
                event.e(context.b_3.e());
            }
        } else
        {
            // Without a context, record the failure as a counter event
            com.xiaomi.channel.commonutils.logger.b.a("createStatsEvent err: context is null");
            // Passes 14400000 seconds, which setUploadInterval clamps to seven days in
            // milliseconds.
            setUploadInterval(14400000);
            com.xiaomi.push.thrift.b counterEvent = new com.xiaomi.push.thrift.b(event);
            counterEvent.a(com.xiaomi.push.thrift.a.CHANNEL_STATS_COUNTER.a());
            counterEvent.c(1000);
            recordEvent(counterEvent);
        }
        return event;
    }

    /**
     * The JVM creates the instance when this class is first used, which happens on the first
     * getInstance or getContext call.
     */
    static class Holder
    {
        static final StatsManager instance = new StatsManager();
    }
}
