/*
 * Background thread that sends queued SockPacketItems through a SockSink. Producers call enqueue,
 * which appends to the synchronized queue and wakes the thread. run waits on that queue, moves
 * every waiting item into batch under the queue lock, then sends them outside the lock, so
 * producers are blocked only for the copy. Between batches run also applies the owner's hold, mute
 * or active state when it has changed. After requestStop, run leaves its loop on the next pass
 * without sending what is still queued; reset drops every pending item and is also run after any
 * error in the loop.
 */
package app.audio.vad;

import android.os.SystemClock;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class SockSenderThread extends Thread {

    public List queue=null;
    /**
     * Only run and reset use batch; it holds the items taken in one pass, so the queue lock is not
     * held while sending.
     */
    public List batch=null;
    public volatile boolean stopRequested=false;
    public boolean done=false;
    public SockSink sink;
    public SipEngine owner=null;
    public long sendStartMs=0;
    /**
     * The timestamp of the last item handed to send; it is 0 while the thread waits on an empty
     * queue or after reset.
     */
    public long lastTimestamp=0;

    public SockSenderThread(SockSink psink)
    {
        sink=psink;
        owner=sink.engine;

        CodecGroup cg=owner.codecGroup;
        AudioGroup bg=owner.audioGroup;
        queue = Collections.synchronizedList(new LinkedList());
        batch = Collections.synchronizedList(new LinkedList());

    }

    public final boolean enqueue(final SockPacketItem sitem)
    {
        if (queue==null) return false;
        synchronized (queue) {
            queue.add(sitem);
            // Wakes run, which waits on this same queue monitor.
            queue.notifyAll();
        }
        return true;
    }

    public final void requestStop()
    {
        try{
            stopRequested = true;
            try {
                if (queue != null) queue.notifyAll();
            } catch (Throwable e2) {
                // not holding the monitor: wake the sender with a stop item instead
                enqueue(new SockPacketItem(null,98222,null,0));
            }
        }catch (Throwable t){}
    }

    public final void reset()
    {
        try {
            lastTimestamp = 0;
            if (!queue.isEmpty()) {
                owner.putToDebugLog(5, "EVENT, socksender reset a", false);
                // The clear takes the queue lock so it cannot interleave with a concurrent enqueue
                // or with the copy in run.
                synchronized (queue) {
                    queue.clear();
                }
            }
            if (!batch.isEmpty()) {
                owner.putToDebugLog(5, "EVENT, socksender reset b", false);
                batch.clear();
            }
            lastTimestamp = 0;
        } catch (Throwable e) {
            owner.logException(3, "SockSenderReset", e);
        }
    }

    public final boolean send(int type,byte[] buff,int len) {
        if (SipEngine.testMode && false)
            return true;
        sendStartMs= SystemClock.elapsedRealtime();
        boolean resv = sink.sendData(sink.getChannel(), sink.getEndpoint(), buff,len,type);
        // Sends over 900 ms are logged only above debug level 3. The figure is in whole seconds,
        // so a 1500 ms send reports 1 sec.
        if ((owner.debugLevel > 3) && (SystemClock.elapsedRealtime()-sendStartMs > 900)) {
            owner.lastDelayTime = SystemClock.elapsedRealtime();
            owner.putToDebugLog(4, "WARNING, sock sender send took "+Long.toString((SystemClock.elapsedRealtime()-sendStartMs)/1000L)+" sec for "+Integer.toString(buff.length)+" bytes",false);
        }
        sendStartMs= SystemClock.elapsedRealtime();
        return resv;
    }


    @Override
    public final void run() {
        // The last state applied: 1 for hold, 2 for active, 3 for mute. Each apply call therefore
        // runs once per change rather than on every pass.
        int state=0;
        // Marks the step reached and goes into the logged exception text, so a failure can be
        // placed in the loop.
        int substate=1;
        SockPacketItem sitem;

        long copyStartMs;

        try {
            SipEngine.registerThread("socksender");

            this.setName("socksender");

            lastTimestamp = 0;

            while (true)
            {
                try
                {
                            if (done)
                                break;

                            if (stopRequested) {
                                done = true;
                                // With items still queued, done makes the next pass break; the
                                // check below skips the send block in the meantime, so those items
                                // are dropped.
                                if (queue.isEmpty()) break;
                            }

                            substate=2;
                            // Mute wins over hold: hold is applied only while the microphone is
                            // not muted, and active only when neither holds.
                            if ((state!=1) && (owner.isOnHold()) && !owner.microMuted) {
                                state=1;
                                owner.applyHoldState("tss1");
                            } else if ((state!=3) && (owner.microMuted)) {
                                state=3;
                                owner.applyMuteState("tss2");
                            } else if ((state!=2) && (!owner.isOnHold()) && !owner.microMuted) {
                                state=2;
                                owner.applyActiveState("tss3");
                            }

                            if (!stopRequested) {

                                copyStartMs= SystemClock.elapsedRealtime();
                                substate=6;
                                synchronized (queue) {
                                    // Each wait is bounded: 400 ms when stopping or in low-latency
                                    // mode, otherwise 2000 ms. The loop still keeps waiting while
                                    // the queue stays empty, so only an enqueued item lets the
                                    // thread pass, and requestStop's fallback stop item relies on
                                    // that.
                                    while (queue.isEmpty()) {
                                        lastTimestamp=0;
                                        if (stopRequested || ((owner!=null) && owner.lowLatency))
                                            queue.wait(400);
                                        else
                                            queue.wait(2000);
                                    }

                                    if (queue.isEmpty()){
                                        SipEngine.sleepMs(10);
                                        substate=6;
                                        continue;
                                    }
                                    else {
                                        substate=2501;
                                        // Reset after the wait, so the check after the lock
                                        // measures only the copy and not the idle time.
                                        copyStartMs= SystemClock.elapsedRealtime();
                                        batch.clear();
                                        int itemscnt = queue.size();
                                        // Copying by index and then clearing, all under the lock,
                                        // moves exactly the items present; a later enqueue waits
                                        // for the lock and lands in the next batch.
                                        for (int j = 0; j < itemscnt; j++) {
                                            sitem = (SockPacketItem) queue.get(j);
                                            batch.add(sitem);
                                        }
                                        substate=2502;

                                        queue.clear();
                                    }
                                }

                                if (SystemClock.elapsedRealtime() - copyStartMs > 400) {
                                    owner.lastDelayTime = SystemClock.elapsedRealtime();
                                    if (owner.logLevel >= 5)
                                        owner.putToDebugLog(5, "WARNING,delayed oop socksender synchronized list get2 " + Long.toString(SystemClock.elapsedRealtime() - copyStartMs), false);
                                }

                                boolean skipall=false;
                                int bnum=batch.size();
                                for (int j = 0; j < bnum; j++) {

                                    substate=8;
                                    sitem = (SockPacketItem) batch.get(j);
                                    // Null entries and the type 98222 stop item are skipped and
                                    // never reach send.
                                    if (sitem == null || sitem.type==98222) {
                                        substate=9;
                                        if (owner.logLevel >= 4)
                                            owner.putToDebugLog(4, "WARNING, socksender buff null", false);
                                        continue;
                                    }

                                    substate=8002;
                                    // a long backlog of stale items: skip the remaining type 5 items
                                    if (!skipall && bnum>15 && SystemClock.elapsedRealtime()-sitem.timestamp>2000) {
                                        substate=8019;
                                        owner.lastDelayTime = SystemClock.elapsedRealtime();
                                        if (owner.logLevel >= 5)
                                            owner.putToDebugLog(5, "WARNING,delayed oop for socksender buff item r " + Long.toString(SystemClock.elapsedRealtime()-sitem.timestamp)+" "+Integer.toString(bnum)+". drop all rtp", false);
                                        // Once set, skipall stays set for the rest of this batch,
                                        // and items of other types are still sent. Example: in 20
                                        // items where the third is 2.5 s old, the first two go out
                                        // in full, and from the third on only items not of type 5
                                        // are sent.
                                        skipall = true;
                                    }

                                    // Updated even for items skipped by skipall.
                                    lastTimestamp = sitem.timestamp;

                                    if (!skipall || sitem.type!=5) {
                                        send(sitem.type,sitem.data,sitem.length);
                                    }

                                    // Zeroed whether or not the item was sent.
                                    sitem.length=0;
                                    if (SystemClock.elapsedRealtime()-sitem.timestamp > 900) {
                                        substate=8011;
                                        owner.lastDelayTime = SystemClock.elapsedRealtime();
                                        if (owner.logLevel >= 5)
                                            owner.putToDebugLog(5, "WARNING,delayed oop for socksender buff item a " + Long.toString(SystemClock.elapsedRealtime() - sitem.timestamp) + " " + Integer.toString(bnum), false);
                                    }
                                }

                                substate=8018;
                                batch.clear();
                                substate=16;

                            }

                }
                catch (Throwable e1) {
                    // After any error the step is logged, the thread pauses 20 ms unless stopping,
                    // and reset drops all pending items, so the failing item is not retried.
                    owner.logException(3, "tsocksenderthread "+Integer.toString(substate), e1);
                    if (!stopRequested) SipEngine.sleepMs(20);
                    reset();
                    try {
                        batch.clear();
                    } catch (Throwable t1) {
                    }
                }
            }

            // Runs after the loop ends on done and leaves stopRequested set.
            this.requestStop();

        } catch (Throwable e1) {
            SipEngine.logFatal("FATALCATCH: jhf5fdssd56gf");
        }

    }



}
