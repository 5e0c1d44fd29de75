/*
 * Runs one background job per thread on behalf of the shared AppConstants client, with the job
 * chosen by the numeric taskType. The starting constructors copy their arguments into the public
 * parameter fields and then call startTask, which starts the thread. run() logs the start,
 * dispatches on taskType, leaves results in taskResult, taskAnswer or client fields, logs the
 * finish and ends with cancel(). Jobs cover network and DNS requests, SIP stack shutdown, and the
 * start, output draining and stop of external ffmpeg and ffplay processes. Many jobs launch
 * further instances, so one recording start leads to reader tasks that can in turn launch stop
 * tasks.
 */
package app.audio.vad;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.lanmelio.mizudroid.sipstack.Mediaench;
import com.lanmelio.mizudroid.sipstack.SipStack;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

import shared.text.StringHelper;

/**
 * Each instance runs a single job on its own thread. Java allows start() only once per Thread
 * object, so an instance cannot be reused for a second job. The constructor that takes only a
 * client does not start the thread. Every other constructor starts it before returning to the
 * caller.
 */
public final class ConnectionListener extends Thread {
    /**
     * Static, so all instances share one ring state. Task 18 writes 1 when ringing is requested
     * and 0 when it is not. It writes -1 when a SIP engine exists and ringing is still on. It
     * starts at -1 before any ring task has run.
     */
    public static int ringState = -1;
    /**
     * The shared application object that nearly every task reads and writes. Tasks 10 to 13 set it
     * to null after shutting the SIP stack down. Code that runs after the switch therefore checks
     * it for null before logging.
     */
    public AppConstants client = null;
    /**
     * Volatile, so a cancel() or markCancelled() made on another thread is seen by the wait loops
     * and the output reader loops of this thread at their next check.
     */
    public volatile boolean cancelled = false;

    // Task selector, one of the MATASK_* codes listed in taskName()
    public int taskType = 1;      // MATASK_NONE

    /**
     * Numeric outcome that some tasks set. Task 17 stores the result of startMedia, task 19 stores
     * 999, and task 46 stores 1 or 2. The finish log prints it, and it stays 0 for the other
     * tasks.
     */
    public int    taskResult = 0;
    /**
     * Text outcome of the HTTP, API, DNS and local address tasks. Empty results are replaced with
     * "-", "noneexists" or an error text before they are stored, and the finish log prints the
     * value.
     */
    public String taskAnswer = "";
    /**
     * Boolean input flag. Task 18 reads it as the request to ring, and task 29 passes it to
     * writeTextFile. The start and finish logs print it under the label "pb".
     */
    public boolean ringing   = false;

    // Task parameters passed in through the constructors
    public int       intParam1 = 0;
    /**
     * Second integer parameter. The ffplay tasks 32, 35, 36, 39 and 40 use it as the play type: 5
     * selects the local camera slot, 6 the preview slot, and any other value the remote slot.
     */
    public int       intParam2 = 0;
    /**
     * First string parameter. It carries the URL, API request, host name or file name, depending
     * on the task. It defaults to "" rather than null, so the tasks can call length() and equals()
     * on it without a null check.
     */
    public String    strParam1 = "";
    /**
     * Second string parameter. The DNS tasks read it as the "forced" marker, task 4 passes it to
     * httpRequest, and task 29 uses it as the name removed from pendingWrites.
     */
    public String    strParam2 = "";
    /**
     * The object a task takes over: a SipStack, AudioPlayer, AudioRecorder, CallEndpoint, Socket,
     * BufferedReader or Process, depending on taskType. The tasks that use it cast it to the type
     * they expect and then set the field to null, so the instance keeps no reference to the object
     * after use.
     */
    public Object    objParam  = null;
    // Monitor used by waitNotified(), woken up by cancel()
    public Object    waitLock  = null;
    /**
     * Bytes for task 30, which passes them to writeBinaryFile. No constructor sets this field.
     * Only the client-only constructor leaves the thread unstarted, which lets a caller fill this
     * field before calling startTask.
     */
    public byte[]    byteData  = null;

    /**
     * Prepares a task without starting it. The caller sets taskType-specific fields and then calls
     * startTask; until then run() is not executing, and isAlive() is false.
     */
    public ConnectionListener(AppConstants client) {
        setName("MAsyncTask");
        this.client = client;
        waitLock = null;
    }

    /**
     * Starts the given task at once, with every parameter left at its default: 0, "", false or
     * null.
     */
    public ConnectionListener(AppConstants client, int taskType) {
        startTask(client, taskType);
    }

    /**
     * Like the other starting constructors, this assigns its parameters before startTask. The Java
     * rules for Thread.start guarantee that writes made before start() are visible to the new
     * thread, whereas writes made afterwards could race with run().
     */
    public ConnectionListener(AppConstants client, int taskType, int intParam1) {
        this.intParam1 = intParam1;
        startTask(client, taskType);
    }

    public ConnectionListener(AppConstants client, int taskType, int intParam1, int intParam2) {
        this.intParam1 = intParam1;
        this.intParam2 = intParam2;
        startTask(client, taskType);
    }

    public ConnectionListener(AppConstants client, int taskType, Object objParam, String strParam1) {
        this.strParam1 = strParam1;
        this.objParam = objParam;
        startTask(client, taskType);
    }

    public ConnectionListener(AppConstants client, int taskType, String strParam1) {
        this.strParam1 = strParam1;
        startTask(client, taskType);
    }

    public ConnectionListener(AppConstants client, int taskType, String strParam1, String strParam2) {
        this.strParam1 = strParam1;
        this.strParam2 = strParam2;
        startTask(client, taskType);
    }

    public ConnectionListener(AppConstants client, int taskType, String strParam1, String strParam2, int intParam1) {
        this.strParam1 = strParam1;
        this.strParam2 = strParam2;
        this.intParam1 = intParam1;
        startTask(client, taskType);
    }

    // Closes the given BufferedReader asynchronously
    public ConnectionListener(AppConstants client, Object objParam) {
        this.objParam = objParam;
        // Task 50 casts objParam to BufferedReader and closes it on the new thread, so the caller
        // returns without waiting for the close to finish.
        startTask(client, 50);  // MATASK_STOPBUFFEREDREADER
    }

    // Serves an accepted API socket asynchronously
    public ConnectionListener(AppConstants client, Object objParam, int intParam1) {
        this.intParam1 = intParam1;
        this.objParam = objParam;
        // Task 26 passes this instance, intParam1 and the Socket held in objParam to the API
        // server's handleConnection, then clears objParam.
        startTask(client, 26);  // MATASK_WPAPI_SRVTCPCLIENT
    }

    /**
     * Used by task 12. Takes the SipStack from objParam, stops it, calls exit() on its engine and
     * then clears the stack's callback. If the stack or its engine is null, the method returns
     * early, and in the null-engine case the callback stays set. No try block surrounds it, so
     * exceptions reach the catch in run().
     */
    public final void disposeSipStack() {
        SipStack stack = (SipStack) objParam;
        // objParam is cleared before the stack is used, so this task drops its reference even if
        // stop() throws.
        objParam = null;
        if (stack == null) return;
        stack.stop();
        SipEngine engine = stack.engine;
        if (engine == null) return;
        engine.exit();
        stack.callback = null;
    }

    /**
     * Used by task 13. Same order as disposeSipStack, but shuts the engine down with exitEx()
     * instead of exit().
     */
    public final void closeSipStack() {
        SipStack stack = (SipStack) objParam;
        objParam = null;
        if (stack == null) return;
        stack.stop();
        SipEngine engine = stack.engine;
        if (engine == null) return;
        engine.exitEx();
        stack.callback = null;
    }

    /**
     * Used by task 11. Any exception is logged at level 2 instead of escaping to run().
     */
    public final void fullStopSipStack() {
        try {
            // The static flag is raised before the null checks, so a full stop is recorded even
            // when objParam holds no stack.
            AppConstants.fullStopRequested = true;
            SipStack stack = (SipStack) objParam;
            objParam = null;
            if (stack == null) return;

            // fullStop(0, "") runs on the stack first; engine.stop with the shared stopMode
            // follows only when the stack has an engine.
            stack.fullStop(0, "");

            SipEngine engine = stack.engine;
            if (engine == null) return;
            engine.stop(AppConstants.stopMode);
        } catch (Throwable e) {
            client.logError(2, "SIPStack FullStop", e);
        }
    }

    /**
     * Used by task 10. Stops the stack and then its engine with AppConstants.stopMode, logging any
     * exception at level 2.
     */
    public final void stopSipStack() {
        try {
            SipStack stack = (SipStack) objParam;
            objParam = null;
            if (stack == null) return;
            stack.stop();

            SipEngine engine = stack.engine;
            if (engine == null) return;
            engine.stop(AppConstants.stopMode);
        } catch (Throwable e) {
            client.logError(2, "SIPStack Stop", e);
        }
    }

    // Sorts the contacts of the contact list into existing and missing ones by the server answer
    public final void handleContactListAnswer(String answer) {
        try {
            // Both lists are wrapped in commas, so that a search for ",id:" or ",id," matches
            // whole entries only. For example, the answer "12:x,7:y" becomes ",12:x,7:y,", which
            // contains ",7:" but not ",2:".
            String accounts = "," + answer + ",";
            String mlist    = "," + client.contactList + ",";

            // The loop is capped at 5000 contacts. Each pass reads the next comma-separated entry
            // and shortens mlist by that entry, so the loop also ends once mlist runs out.
            for (int id = 0; id < 5000; id++) {
                String next = client.firstToken(mlist, ",", false, -1);
                mlist = client.removeFirstToken(mlist, ",", false, -1);
                // Empty entries, such as those between two adjacent commas, are skipped.
                if (next.length() > 0) {
                    // A contact counts as existing when the server answer holds its id directly
                    // followed by a colon. Otherwise it is added to missingContacts.
                    if (accounts.contains("," + next + ":")) {
                        if (!client.existingContacts.contains("," + next + ",")) {
                            // existingContacts is kept in the form ",a,b,". An empty list is first
                            // set to ",", so the first append yields ",id,". The contains check
                            // before it keeps duplicates out.
                            if (client.existingContacts.length() < 1) client.existingContacts = ",";
                            client.existingContacts = client.existingContacts + next + ",";
                        }
                    } else if (!client.missingContacts.contains("," + next + ",")) {
                        if (client.missingContacts.length() < 1) client.missingContacts = ",";
                        client.missingContacts = client.missingContacts + next + ",";
                    }
                }
                // Once mlist has shrunk to a lone comma or less, no entries remain, and the loop
                // stops early.
                if (mlist.length() < 2) break;
            }
        } catch (Throwable t) {
            // The sorting and the event posting are in separate try blocks, so an error while
            // sorting still lets event 27 be posted below.
            client.logException(3, "HandleContactlistExistAnswera", t);
        }

        try {
            // Event 27 goes to mainLogic only when contact checking is on and the check list holds
            // more than one character.
            if (client.contactCheckEnabled && client.contactCheckList.length() > 1) {
                MainLogic mainLogic = client.mainLogic;
                if (mainLogic != null) {
                    mainLogic.postEvent(27, null, -1, "", "");
                }
            }
        } catch (Throwable t) {
            client.logException(3, "HandleContactlistExistAnswerb", t);
        }
    }

    /**
     * Gives the name used in logs and activity marks. A negative code stands for the current task.
     * Codes 47 and 48, and any code not listed, yield "MATASK_UNKNOWN_" followed by the code as
     * StringHelper.appendInt appends it. Codes 1 and 20 have names here but no case in run(),
     * where they reach the default branch and do nothing.
     */
    public final String taskName(int code) {
        // a negative value means the current task
        if (code < 0) code = taskType;
        switch (code) {
            case 1:  return ("MATASK_NONE");
            case 2:  return ("MATASK_CHECKLICENSE");
            case 3:  return ("MATASK_CHECKGEO");
            case 4:  return ("MATASK_HTTPREQ");
            case 5:  return ("MATASK_APIREQ");
            case 6:  return ("MATASK_USERLICENSEKEYINPUT");
            case 7:  return ("MATASK_DNSLOOKUP_SRV");
            case 8:  return ("MATASK_DNSLOOKUP_A");
            case 9:  return ("MATASK_COMMONINIT2");
            case 10: return ("MATASK_API_Stop");
            case 11: return ("MATASK_API_FullStop");
            case 12: return ("MATASK_API_Exit");
            case 13: return ("MATASK_API_ExitEx");
            case 14: return ("MATASK_LOCALIPFROMGOO");
            case 15: return ("MATASK_AUDICLOSE_PLAYER");
            case 16: return ("MATASK_AUDICLOSE_RECORDER");
            case 17: return ("MATASK_STARTMEDIA");
            case 18: return ("MATASK_PLAYRINGTONE");
            case 19: return ("MATASK_GETAUDIOCFG");
            case 20: return ("MATASK_REFRESHMIXERS");
            case 21: return ("MATASK_LCCERRDSPLAY");
            case 22: return ("MATASK_WPAPI_TCPSERVER");
            case 23: return ("MATASK_WPAPI_TLSSERVER");
            case 24: return ("MATASK_WPAPI_TCPCLIENT");
            case 25: return ("MATASK_WPAPI_TCPUDP");
            case 26: return ("MATASK_WPAPI_SRVTCPCLIENT");
            case 27: return ("MATASK_TLSCERTDOWNLOAD");
            case 28: return ("MATASK_ASKFORWHITELIST");
            case 29: return ("MATASK_WRITETEXTFILE");
            case 30: return ("MATASK_WRITEBINARYFILE");
            case 31: return ("MATASK_START_FFMPEG");
            case 32: return ("MATASK_START_FFPLAY");
            case 33: return ("MATASK_STOP_FFMPEG");
            case 34: return ("MATASK_STOP_FFMPEG2");
            case 35: return ("MATASK_STOP_FFPLAY");
            case 36: return ("MATASK_STOP_FFPLAY2");
            case 37: return ("MATASK_FFMPEG_STDOUT");
            case 38: return ("MATASK_FFMPEG_STDERR");
            case 39: return ("MATASK_FFPLAY_STDOUT");
            case 40: return ("MATASK_FFPLAY_STDERR");
            case 41: return ("MATASK_GETVIDEODEVICES");
            case 42: return ("MATASK_CHCECKFFMPEGBIN");
            case 43: return ("MATASK_TEST");
            case 44: return ("MATASK_MAINLOGICPREINIT");
            case 45: return ("MATASK_DNSLOOKUP_G");
            case 46: return ("MATASK_DELAYEDSTARTUPTASKS");
            case 49: return ("MATASK_GETMIXERINFO");
            case 50: return ("MATASK_STOPBUFFEREDREADER");
            case 51: return ("MATASK_PROCESSDESTROY");
            case 52: return ("MATASK_PROCESSDESTROY2");
            case 53: return ("MATASK_CHCECKFFMPEGBINX");
            case 54: return ("MATASK_STOPAUDIOCLIP");
            default: {
                StringBuilder sb = new StringBuilder("MATASK_UNKNOWN_");
                return StringHelper.appendInt(code, sb);
            }
        }
    }

    // Sleeps in 100 msec steps; returns false if the task or the app was stopped meanwhile
    public final boolean waitAlive(long waittime) {
        // Below 100 ms, the whole wait is a single sleep, with the stop conditions checked before
        // it and after it.
        try {
            if (waittime < 100L) {
                if (!cancelled && !client.stopping && isAlive()) {
                    Thread.sleep(waittime);
                    if (!cancelled && !client.stopping && isAlive()) return true;
                }
                // Returned when the task or the client was already stopping, either before the
                // short sleep or once it ends.
                return false;
            }
            // Integer division drops the remainder. A wait of 250 ms becomes 2 slices of 100 ms,
            // and a wait of 2500 ms becomes 25 slices.
            int intervals = (int) waittime / 100;
            long start = SystemClock.elapsedRealtime();

            for (long i = 0L; i < intervals; i++) {
                // The stop conditions are checked before every slice, so cancel() or a client stop
                // ends the wait within about 100 ms and returns false.
                if (cancelled || client.stopping || !isAlive()) return false;
                // Compares real elapsed time with the requested wait, so that slow sleeps do not
                // stretch the total past waittime.
                if (SystemClock.elapsedRealtime() - start > waittime) return true;
                Thread.sleep(100L);
            }
            // After the last slice, true is returned only if nothing stopped the task during the
            // final sleep.
            return !cancelled && !client.stopping && isAlive();
        } catch (Throwable t) {
            // An interrupted sleep, or any other Throwable, is logged at level 3 and reported as
            // false, just like a stop.
            if (client != null) client.logException(3, "MAsyncTask Wait", t);
            return false;
        }
    }

    // Waits on waitLock in 100 msec steps so that cancel() can wake the task up
    public final boolean waitNotified(long waittime) {
        // success becomes true once at least one wait on the lock has begun. A task that was
        // stopped before its first wait gets false.
        boolean success = false;
        try {
            if (cancelled || client.stopping || !isAlive()) return false;

            // The number of 100 ms slices is computed the same way as in waitAlive. For example,
            // 1000 ms gives 10 slices.
            int  intervals  = (int) waittime / 100;
            long start      = SystemClock.elapsedRealtime();

            // The lock is created lazily on first use. cancel() calls notifyAll on it, which cuts
            // the current 100 ms slice short.
            if (waitLock == null) waitLock = new Object();

            long i = 0L;
            while (i < intervals) {
                if (cancelled || client.stopping || !isAlive()) return success;
                if (SystemClock.elapsedRealtime() - start > waittime) break;
                // The field is read into a local and checked for null, so the monitor entered and
                // the reference used in the null check are the same object.
                Object lock = waitLock;
                if (lock == null) break;
                synchronized (lock) {
                    success = true;
                    waitLock.wait(100L);
                    i++;
                }
            }

            // A warning at log level 3 or higher is logged only when the full wait ran out while
            // the task was still live and uncancelled.
            if (client != null && client.logLevel >= 3
                    && (i >= intervals || SystemClock.elapsedRealtime() - start > waittime)
                    && !cancelled && !client.stopping && isAlive()) {
                client.logMessage(3, "EVENT,(warn) thread wait timeout " + Long.toString(waittime)
                        + " " + Long.toString(intervals) + " for task: " + taskName(taskType), false);
            }

            return success;
        } catch (Throwable t) {
            // When the wait is broken by an exception, the failure is logged together with the
            // task name, and the success flag gathered so far is returned.
            if (client != null) {
                client.logException(3, new StringBuilder("MAsyncTask abrupt termination ")
                        .append(taskName(taskType)).toString(), t);
            }
            return success;
        }
    }

    /**
     * Shared by all the starting constructors. It sets the thread name, client and task code, and
     * drops any old wait lock. Because start() may be called only once per thread, calling this
     * method a second time on a started instance throws IllegalThreadStateException.
     */
    public final void startTask(AppConstants client, int taskType) {
        setName("MAsyncTask");
        this.client = client;
        this.taskType = taskType;
        waitLock = null;
        start();
    }

    public final void cancel() {
        try {
            // The earlier value tells a first cancel apart from a repeated one, so the activity
            // mark and the wait below happen at most once.
            boolean alreadyCancelled = cancelled;
            cancelled = true;
            Object lock = waitLock;
            if (lock != null) {
                // Java requires the monitor to be held for notifyAll. The notify wakes a
                // waitNotified loop, which then sees cancelled and returns.
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
            // The follow-up runs only when a wait lock exists, this is the first cancel, the
            // client is not stopping and the thread is still alive. It marks activity under this
            // task's name and then calls waitAlive with 5000 ms.
            if (waitLock != null && !alreadyCancelled && !client.stopping && isAlive()) {
                client.markActivity("MAsyncTask_" + taskName(taskType));
                waitAlive(5000L);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Reports true when the task was cancelled, the client is stopping or the thread has ended. If
     * the check throws, for example because client is null, it also reports true.
     */
    public final boolean isFinished() {
        boolean finished = true;
        try {
            if (!cancelled && !client.stopping && isAlive()) finished = false;
        } catch (Throwable t) {
        }
        return finished;
    }

    /**
     * Only raises the flag. Unlike cancel(), it does not notify the wait lock, so a task inside
     * waitNotified notices within its current 100 ms slice.
     */
    public final void markCancelled() {
        try {
            cancelled = true;
        } catch (Throwable t) {
        }
    }

    @Override
    public final void run() {
        try {
            if (client != null) {
                // Records this task's name in the client before any work starts.
                client.setLastTask(taskName(taskType));
                int type = taskType;
                // Tasks 17 and 53 get a high activity mark, the request-style tasks a normal one,
                // and the server, reader and stop tasks a long one.
                if (type == 17 || type == 53) {
                    client.markActivityHigh("MAsyncTask_" + taskName(taskType));
                } else if (type == 50 || type == 52 || type == 2 || type == 3 || type == 4 || type == 5
                        || type == 6 || type == 27 || type == 29 || type == 42 || type == 45 || type == 46) {
                    client.markActivity("MAsyncTask_" + taskName(taskType));
                } else if (type == 32 && intParam2 >= 5 || type == 22 || type == 54 || type == 23
                        || type == 24 || type == 25 || type == 33 || type == 34 || type == 36
                        || type == 37 || type == 38 || type == 39 || type == 40) {
                    // Because && binds tighter than ||, task 32 gets a long activity mark only
                    // when its play type (intParam2) is 5 or more.
                    client.markActivityLong("MAsyncTask_" + taskName(taskType));
                }

                if (client.logLevel >= 5) {
                    // For the file-writing task 29, strParam1 is left out of the start line, and
                    // only strParam2 is printed.
                    if (taskType == 29) {
                        client.log(5, "EVENT,async task start " + taskName(taskType)
                                + " (pb: " + AppConstants.boolStr(ringing)
                                + " pi1: " + AppConstants.intStr(intParam1)
                                + " pi2: " + AppConstants.intStr(intParam2)
                                + " p2: " + strParam2 + ")");
                    } else {
                        client.log(5, "EVENT,async task start " + taskName(taskType)
                                + " (pb: " + AppConstants.boolStr(ringing)
                                + " pi1: " + AppConstants.intStr(intParam1)
                                + " pi2: " + AppConstants.intStr(intParam2)
                                + " p1: " + strParam1
                                + " p2: " + strParam2 + ")");
                    }
                }
            }

            // Start time for the duration shown in the finish log.
            long taskStart = AppConstants.now();

            // A task cancelled before its work began goes straight to cancel() and returns, so no
            // finish log is written for it.
            if (cancelled) {
                cancel();
                return;
            }

            switch (taskType) {
                case 2:  // MATASK_CHECKLICENSE
                    // Passes strParam1 to checkLicense.
                    client.checkLicense(strParam1);
                    break;

                case 3:  // MATASK_CHECKGEO
                    // Calls checkGeo with false.
                    client.checkGeo(false);
                    break;

                case 4: {  // MATASK_HTTPREQ
                    String answer = client.httpRequest(strParam1, strParam2);
                    // An empty answer is replaced with an error text, so the listener and
                    // taskAnswer never get an empty result from this task.
                    if (answer.length() < 1) answer = "ERROR: no answers";
                    taskAnswer = answer;
                    // The listener receives "ANSWER,RESULT:" followed by the answer, then ",
                    // REQUEST:" and the request in strParam1, closed by ",EOFANSWER".
                    client.notifyListener("ANSWER,RESULT:" + answer + ", REQUEST:" + strParam1 + ",EOFANSWER");
                    client.log(5, "EVENT,http async api req answer is " + answer);
                    break;
                }

                case 5: {  // MATASK_APIREQ
                    String answer = client.apiRequest(strParam1);
                    // An empty answer becomes "noneexists". handleContactListAnswer then finds no
                    // "id:" entries in it, so every contact in contactList lands in
                    // missingContacts.
                    if (answer.length() < 1) answer = "noneexists";
                    // The listener and the sorting get the full answer. The copy that is stored
                    // and logged is cut to 100 characters.
                    client.notifyListener("SERVERCONTACTS:" + answer);
                    handleContactListAnswer(answer);
                    if (answer.length() > 100) answer = answer.substring(0, 100);
                    taskAnswer = answer;
                    client.log(5, "EVENT,api req answer is " + answer);
                    break;
                }

                case 6:  // MATASK_USERLICENSEKEYINPUT
                    // Passes strParam1 to userLicenseKeyInput.
                    client.userLicenseKeyInput(strParam1);
                    break;

                case 7: {  // MATASK_DNSLOOKUP_SRV
                    String host = strParam1;
                    if (host != null && host.length() >= 1) {
                        client.dnsSrvRequests++;
                        // Only the exact string "forced" in strParam2 turns on a forced lookup.
                        // Any other value, including "", means not forced.
                        boolean forced = strParam2.equals("forced");
                        String entry = "s+" + AppConstants.longStr(Thread.currentThread().getId()) + "+" + strParam1 + ";";
                        if (!client.runningLookups.contains(";" + entry)) {
                            client.runningLookups = client.runningLookups + entry;
                        }
                        String result = client.resolveSrv(strParam1, forced, intParam1);
                        // An empty or null result is stored as "-", so readers of lastSrvResult
                        // and taskAnswer get a non-empty value.
                        if (result == null || result.length() < 1) result = "-";
                        taskAnswer = result;
                        int level = client.logLevel;
                        // At log levels 5 and 6, the result for one fixed host name is not logged.
                        // From level 7 up, every result is logged.
                        if (level >= 5 && (level >= 7 || !strParam1.equalsIgnoreCase("status.vendor.example"))) {
                            client.log(5, "EVENT,async task dns srv finished for " + strParam1 + ": " + result);
                        }
                        if (client.dnsSrvRequests > 0) client.dnsSrvRequests = client.dnsSrvRequests - 1;
                        client.lastSrvHost = strParam1;
                        client.lastSrvResult = result;
                        // Sets the flag to 1 after lastSrvHost and lastSrvResult are written, so
                        // code that checks the flag finds both values already filled in.
                        client.dnsSrvFinished = 1;
                        client.runningLookups = client.replaceString(client.runningLookups, entry, "");
                        break;
                    }
                    client.log(5, "EVENT,async task no dns lookup parameter a");
                    break;
                }

                case 8: {  // MATASK_DNSLOOKUP_A
                    String host = strParam1;
                    if (host != null && host.length() >= 1) {
                        client.dnsARequests++;
                        // Same "forced" rule as the SRV lookup. The entry uses the prefix "a+" so
                        // A lookups and SRV lookups for the same host are kept apart.
                        boolean forced = strParam2.equals("forced");
                        String entry = "a+" + AppConstants.longStr(Thread.currentThread().getId()) + "+" + strParam1 + ";";
                        if (!client.runningLookups.contains(";" + entry)) {
                            client.runningLookups = client.runningLookups + entry;
                        }
                        String result;
                        // A non-zero useAltResolver sends the lookup to resolveHostAlt; otherwise
                        // resolveHost is used. Both receive the same host, forced flag and
                        // intParam1.
                        if (client.useAltResolver != 0) {
                            result = client.resolveHostAlt(strParam1, forced, intParam1);
                        } else {
                            result = client.resolveHost(strParam1, forced, intParam1);
                        }
                        if (result == null || result.length() < 1) result = "-";
                        taskAnswer = result;
                        int level = client.logLevel;
                        if (level >= 5 && (level >= 7 || !strParam1.equalsIgnoreCase("status.vendor.example"))) {
                            client.log(5, "EVENT,async task dns a finished for " + strParam1 + ": " + result);
                        }
                        if (client.dnsARequests > 0) client.dnsARequests--;
                        client.lastAHost = strParam1;
                        client.lastAResult = result;
                        // As with the SRV lookup, lastAHost and lastAResult are written before
                        // this flag.
                        client.dnsAFinished = 1;
                        client.runningLookups = client.replaceString(client.runningLookups, entry, "");
                        break;
                    }
                    client.log(5, "EVENT,async task no dns lookup parameter a");
                    break;
                }

                case 9: {  // MATASK_COMMONINIT2
                    // intParam1 is a delay in ms before commonInit2 runs. A delay of zero or less
                    // runs it at once.
                    int delay = intParam1;
                    if (delay > 0) waitAlive(delay);
                    if (client != null) client.commonInit2();
                    break;
                }

                case 10:  // MATASK_API_Stop
                    // Tasks 10 to 13 clear client after stopping the stack. Because of that, the
                    // finish log after the switch is skipped for them.
                    stopSipStack();
                    client = null;
                    break;

                case 11:  // MATASK_API_FullStop
                    fullStopSipStack();
                    client = null;
                    break;

                case 12:  // MATASK_API_Exit
                    disposeSipStack();
                    client = null;
                    break;

                case 13:  // MATASK_API_ExitEx
                    closeSipStack();
                    client = null;
                    break;

                case 14: {  // MATASK_LOCALIPFROMGOO
                    // The counter is raised while the request runs and lowered again once the
                    // address has been stored.
                    client.localIpRequests++;
                    String address = client.getLocalIpFromGoogle();
                    // An empty address is stored as "-" in both taskAnswer and localIpFromGoogle.
                    if (address.length() < 1) address = "-";
                    taskAnswer = address;
                    client.log(6, "EVENT,async task local addr from google: " + address);
                    client.localIpFromGoogle = address;
                    client.localIpRequests--;
                    break;
                }

                case 15: {  // MATASK_AUDICLOSE_PLAYER
                    // The player is taken from objParam and closed on this thread. A null player
                    // is ignored.
                    AudioPlayer player = (AudioPlayer) objParam;
                    objParam = null;
                    if (player != null) player.close();
                    break;
                }

                case 16: {  // MATASK_AUDICLOSE_RECORDER
                    // Same hand-off as task 15, but for an AudioRecorder.
                    AudioRecorder recorder = (AudioRecorder) objParam;
                    objParam = null;
                    if (recorder != null) recorder.close();
                    break;
                }

                case 17: {  // MATASK_STARTMEDIA
                    // A null endpoint ends the task without calling startMedia.
                    CallEndpoint endpoint = (CallEndpoint) objParam;
                    objParam = null;
                    if (endpoint == null) break;
                    client.markActivityHigh("startmedia");
                    // startMedia gets intParam1 and strParam1, and its return value becomes
                    // taskResult.
                    taskResult = endpoint.startMedia(intParam1, strParam1);
                    break;
                }

                case 18: {  // MATASK_PLAYRINGTONE
                    // When ringSuppressed is set, ringing is switched off before ringState is
                    // written.
                    if (ringing && client.ringSuppressed) ringing = false;
                    if (ringing) {
                        ringState = 1;
                    } else {
                        ringState = 0;
                    }
                    if (strParam2.length() > 0) strParam2.equalsIgnoreCase("outgoingcall");
                    if (client.sipEngine != null && ringing) {
                        if (ringState == 0 && client.logLevel >= 5) {
                            client.log(5, "EVENT,ring stopped while start finished. Stopping again");
                        }
                        ringState = -1;
                    }
                    break;
                }

                case 19:  // MATASK_GETAUDIOCFG
                    // Stores the fixed value 999 as the task result and does nothing else.
                    taskResult = 999;
                    break;

                case 21:  // MATASK_LCCERRDSPLAY
                    // Calls showLicenseError on the client.
                    client.showLicenseError();
                    break;

                case 22:  // MATASK_WPAPI_TCPSERVER
                    // The TCP and TLS server tasks differ only in the mode number passed to
                    // startServer: 2 here and 4 for task 23.
                    client.sipEngine.apiServer.startServer(2);
                    break;

                case 23:  // MATASK_WPAPI_TLSSERVER
                    client.sipEngine.apiServer.startServer(4);
                    break;

                case 24:  // MATASK_WPAPI_TCPCLIENT
                    // Calls startTcpClient on the API server.
                    client.sipEngine.apiServer.startTcpClient();
                    break;

                case 25:  // MATASK_WPAPI_TCPUDP
                    // Calls startTcpUdp on the API server.
                    client.sipEngine.apiServer.startTcpUdp();
                    break;

                case 26:  // MATASK_WPAPI_SRVTCPCLIENT
                    // handleConnection receives this task instance, intParam1 and the accepted
                    // Socket. objParam is cleared once it returns.
                    client.sipEngine.apiServer.handleConnection(this, intParam1, (Socket) objParam);
                    objParam = null;
                    break;

                case 27:  // MATASK_TLSCERTDOWNLOAD
                    // Calls downloadTlsCert with false.
                    client.downloadTlsCert(false);
                    break;

                case 28: {  // MATASK_ASKFORWHITELIST
                    // The settings screen opens about 3.3 s after the task starts, unless the wait
                    // is cut short by a stop.
                    waitAlive(3300L);
                    Intent intent = new Intent();
                    intent.addFlags(268435456);
                    // With intParam1 equal to 2, the general battery optimization settings screen
                    // opens. Any other value asks for an exemption for this app's own package,
                    // named through a "package:" URI.
                    if (intParam1 == 2) {
                        intent.setAction("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                    } else {
                        intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                        intent.setData(Uri.parse("package:" + client.getContext().getPackageName()));
                    }
                    intent.addFlags(268435456);
                    client.getContext().startActivity(intent);
                    break;
                }

                case 29:  // MATASK_WRITETEXTFILE
                    // fileWriteTask points to this task only while writeTextFile runs, and is
                    // cleared once the name has been removed from pendingWrites.
                    client.fileWriteTask = this;
                    client.writeTextFile(strParam1, strParam2, ringing);
                    // The file's ",name," entry is removed from pendingWrites while the client's
                    // monitor is held.
                    synchronized (client) {
                        client.pendingWrites = client.replaceString(client.pendingWrites, "," + strParam2 + ",", "");
                    }
                    client.fileWriteTask = null;
                    break;

                case 30: {  // MATASK_WRITEBINARYFILE
                    client.fileWriteTask = this;
                    // writeBinaryFile gets byteData, intParam1 and the file name in strParam1. The
                    // pendingWrites key here is strParam1, whereas task 29 uses strParam2.
                    client.writeBinaryFile(byteData, intParam1, strParam1);
                    synchronized (client) {
                        client.pendingWrites = client.replaceString(client.pendingWrites, "," + strParam1 + ",", "");
                    }
                    client.fileWriteTask = null;
                    break;
                }

                case 31: {  // MATASK_START_FFMPEG
                    if (client.logLevel >= 5) {
                        client.log(5, "EVENT,start ffmpeg on line: " + AppConstants.numStr(intParam1));
                    }
                    // Readers and a process left from an earlier recording are closed and dropped
                    // first, so the new recording starts with empty ffmpeg slots. Errors while
                    // closing them are ignored.
                    BufferedReader oldOut = client.ffmpegOutReader;
                    if (oldOut != null) {
                        try {
                            oldOut.close();
                        } catch (Throwable t) {
                        }
                        client.ffmpegOutReader = null;
                    }
                    BufferedReader oldErr = client.ffmpegErrReader;
                    if (oldErr != null) {
                        try {
                            oldErr.close();
                        } catch (Throwable t) {
                        }
                        client.ffmpegErrReader = null;
                    }
                    Process oldProcess = client.ffmpegProcess;
                    if (oldProcess != null) {
                        try {
                            if (client.isProcessAlive(oldProcess)) {
                                client.destroyProcess(client.ffmpegProcess, true);
                            }
                        } catch (Throwable t) {
                        }
                        client.ffmpegProcess = null;
                    }
                    // ffmpegState, as used in this class: 3 while starting, 4 when recording, 2
                    // when the start failed, 1 while a stop is under way, and 0 once stopped.
                    client.ffmpegState = 3;
                    // The payload type and codec come from the send video codec list. In mediaMode
                    // 3 the codec list for playback (task 32) comes from recvVideoCodecs instead.
                    int payloadType = client.getPayloadType(client.sendVideoCodecs);
                    int codecId = client.getCodecId(client.sendVideoCodecs);
                    // If the call's video RTP already uses localVideoPort, that port moves up by
                    // 22 (20000 becomes 20022), before the target port falls back to it.
                    if (client.videoEndpoint != null && client.videoEndpoint.rtpPort == client.localVideoPort) {
                        client.localVideoPort = client.localVideoPort + 22;
                    }
                    // A value below 6 means the port is unset. The fallback order is
                    // localVideoPort, then defaultVideoPort, then a random port between 15020 and
                    // 16000 that is made even. For example, 15533 becomes 15534.
                    if (client.recordTargetPort < 6) client.recordTargetPort = client.localVideoPort;
                    if (client.recordTargetPort < 6) client.recordTargetPort = client.defaultVideoPort;
                    if (client.recordTargetPort < 6) {
                        client.recordTargetPort = client.randomInt(15020, 16000);
                        if (client.recordTargetPort % 2 != 0) client.recordTargetPort = client.recordTargetPort + 1;
                    }
                    // A port that is still unset, or above 65530, is drawn again at random, this
                    // time without being made even.
                    if (client.recordTargetPort < 6 || client.recordTargetPort > 65530) {
                        client.recordTargetPort = client.randomInt(15020, 16000);
                    }
                    if (client.videoEndpoint == null && client.logLevel > 3) {
                        client.log(3, "WARNING,video ep is null on recording");
                    }

                    String command = "FFMPEGPATH VGENERAL VDEVICEALL -c:v VCODEC VCODECPARAMS VPROCESSING VSDP VRTP";
                    if (client.videoSourceType == 3 && client.cameraRecordCmd.length() > 0) {
                        command = client.cameraRecordCmd;
                    } else if (client.videoSourceType == 4 && client.screenRecordCmd.length() > 0) {
                        command = client.screenRecordCmd;
                    }
                    String general = "-loglevel LOGLEVEL -fflags nobuffer -flags low_delay -fflags discardcorrupt -flags2 fast -rtbufsize 1000k -max_delay 60 -avioflags direct -y -re -an";
                    String rtpTarget = "-payload_type VPAYLOAD rtp://VTARGETIP:VTARGETPORT";
                    String deviceName = client.videoDeviceName;
                    String targetIp = client.localAddress;
                    int targetPort = client.recordTargetPort;
                    String heightExpr = "-2";
                    String codec = "h264";
                    String codecParams = "";
                    String h264Extra = "";
                    // The stream normally goes to the local address and recordTargetPort. In
                    // mediaMode 3 without a video proxy, it goes to the remote video address of
                    // the endpoint instead, and the port keeps targetPort as its fallback.
                    if (client.mediaMode == 3 && client.videoProxyMode == 0 && client.videoEndpoint != null) {
                        String address = client.videoEndpoint.getRemoteVideoAddress();
                        targetIp = client.hostFromAddress(address);
                        targetPort = client.portFromAddress(address, targetPort);
                    }
                    CallEndpoint sdpEndpoint = client.videoEndpoint;
                    String rtpMap = sdpEndpoint != null ? sdpEndpoint.sdp.getRtpMap(payloadType) : "";
                    // ffmpeg writes the stream description to video_rec.sdp in workDir. The
                    // preview player (task 32 with type 6) waits for this file and reads it.
                    String sdpOption = "-f rtp -sdp_file \"" + client.workDir + client.pathSeparator + "video_rec.sdp\"";
                    String deviceAll = client.videoInputFile.length() > 0
                            ? client.videoInputFile.equalsIgnoreCase("true") ? "-i movie.mkv" : "-i " + client.videoInputFile
                            : "-f VDEVICETYPE VDEVICEINPUT";
                    // A keyframeInterval of 0 or more adds "-g" with that value to the general
                    // options.
                    if (client.keyframeInterval > -1) {
                        general = general + (client.keyframeInterval < 0
                                ? " -g 60" : " -g " + AppConstants.numStr(client.keyframeInterval));
                    }

                    // Each known codec id selects an encoder and its parameter template. An id
                    // that matches none of them keeps h264 with empty parameters.
                    if (codecId == -1020) {
                        codec = "h264";
                        // "H264_LEVELH264_EXTRA" is split by the replace order. H264_LEVEL is
                        // replaced first, then H264_EXTRA, so level "3.1" and an empty extra give
                        // "-level:v 3.1".
                        codecParams = "-profile:v H264_PROFILE -pix_fmt H264_PIXELFORMAT -level:v H264_LEVELH264_EXTRA -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
                        // A packetization mode of 0 adds the h264_mode0 RTP flag. A value that is
                        // not numeric counts as 1 here, so the flag is not added.
                        if (AppConstants.toInt(client.getPacketizationMode(client.videoEndpoint, payloadType), 1) == 0) {
                            rtpTarget = "-rtpflags h264_mode0 " + "-payload_type VPAYLOAD rtp://VTARGETIP:VTARGETPORT";
                        }
                    } else if (codecId == -1029) {
                        codec = "libx265";
                        codecParams = "-profile:v main -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
                    } else if (codecId == -1025) {
                        codec = "vp8";
                        codecParams = "-crf VCRF -b:v VBANDWIDTHk";
                    } else if (codecId == -1028) {
                        codec = "vp9";
                        codecParams = "-crf VCRF -b:v VBANDWIDTHk";
                    } else if (codecId == -1022) {
                        codec = "h263";
                        codecParams = "";
                    } else if (codecId == -1023) {
                        codec = "h261";
                        codecParams = "";
                    } else if (codecId == -1024) {
                        codec = "theora";
                        codecParams = "";
                    } else if (codecId == -1021) {
                        codec = "libxvid";
                        codecParams = "-qscale:v VQSCALE";
                    } else if (codecId == -1027) {
                        codec = "mpeg2video";
                        codecParams = "-qscale:v VQSCALE";
                    }

                    // encoder settings by the negotiated video size
                    int sizeIndex = client.getVideoSizeIndex(client.videoEndpoint);
                    int width;
                    int height;
                    int bandwidth;
                    int fps;
                    int crf;
                    int qscale;
                    String level;
                    String profile;
                    String pixFmt;
                    // Indexes 1 to 6 and 10 and up take values from the table. An index of 0 or
                    // less, or of 7, 8 or 9, falls to the 1280x720 default. Traced through: 1 to 2
                    // give 176x144, 3 to 4 give 320x240, 5 to 6 give 640x480, 10 gives 1600x1200,
                    // 11 to 12 give 1920x1080, 13 to 17 give 2560x1440, and 18 and up give
                    // 3840x2160.
                    if (sizeIndex >= 1 && sizeIndex != 7 && sizeIndex != 8 && sizeIndex != 9) {
                        if (sizeIndex <= 2) {
                            width = 176; height = 144; crf = 40; qscale = 20; fps = 5; level = "1.1";
                            profile = "baseline"; pixFmt = "yuv420p"; bandwidth = 192;
                        } else if (sizeIndex <= 4) {
                            width = 320; height = 240; crf = 38; qscale = 18; fps = 10; level = "1.2";
                            profile = "baseline"; pixFmt = "yuv420p"; bandwidth = 192;
                        } else if (sizeIndex < 9) {
                            width = 640; height = 480; crf = 35; qscale = 16; fps = 18; level = "2.2";
                            profile = "baseline"; pixFmt = "yuv420p"; bandwidth = 800;
                        } else if (sizeIndex <= 10) {
                            width = 1600; height = 1200; crf = 24; qscale = 10; fps = 25; level = "4.2";
                            profile = "high"; pixFmt = "yuv420p"; bandwidth = 3000;
                        } else if (sizeIndex <= 12) {
                            width = 1920; height = 1080; crf = 22; qscale = 8; fps = 30; level = "4.2";
                            profile = "high"; pixFmt = "yuv420p"; bandwidth = 5000;
                        } else if (sizeIndex <= 17) {
                            width = 2560; height = 1440; crf = 20; qscale = 6; fps = 30; level = "5.1";
                            profile = "high"; pixFmt = "yuv420p"; bandwidth = 8000;
                        } else {
                            width = 3840; height = 2160; crf = 18; qscale = 4; fps = 30; level = "6.2";
                            profile = "high"; pixFmt = "yuv420p"; bandwidth = 11000;
                        }
                    } else {
                        width = 1280; height = 720; crf = 28; qscale = 14; fps = 24; level = "4.1";
                        profile = "high"; pixFmt = "yuv420p"; bandwidth = 2000;
                    }

                    if (codecId == -1020) {
                        // For h264, values parsed from the remote profile-level-id replace the
                        // table's profile, pixel format and level. Non-empty configured values
                        // override both.
                        String profileLevelId = client.getProfileLevelId(client.videoEndpoint, payloadType, false);
                        if (client.parseProfileLevelId(profileLevelId)) {
                            profile = client.h264Profile;
                            pixFmt = client.h264PixFmt;
                            level = client.h264Level;
                            h264Extra = client.h264Extra;
                        }
                        if (client.cfgH264Profile.length() > 0) profile = client.cfgH264Profile;
                        if (client.cfgH264PixFmt.length() > 0) pixFmt = client.cfgH264PixFmt;
                        if (client.cfgH264Level.length() > 0) level = client.cfgH264Level;
                    }

                    int maxBitrate = client.getMaxBitrate(client.videoEndpoint, payloadType);
                    // The remote maximum bitrate only lowers the bandwidth, and only when it is
                    // positive. For example, a table bandwidth of 2000 and a maximum of 512 give
                    // 512, and then a buffer of 1024.
                    if (maxBitrate > 0 && maxBitrate < bandwidth) bandwidth = maxBitrate;
                    int maxFps = client.getMaxFramerate(client.videoEndpoint, payloadType);
                    // The remote frame rate caps fps only when it is at least 3 and lower than the
                    // table value.
                    if (maxFps >= 3 && maxFps < fps) fps = maxFps;
                    if (client.videoWidth > 0) width = client.videoWidth;
                    // A configured height replaces the plain "-2" height with a min() expression,
                    // so the source is never scaled up beyond its own height.
                    if (client.videoHeight > 0) {
                        heightExpr = "'min(VHEIGH,ih)'";
                        height = client.videoHeight;
                    }
                    int logLevel = client.logLevel;
                    // Log level mapping: above 10 is debug, 9 to 10 verbose, 6 to 8 info, 4 to 5
                    // warning, 2 to 3 error, and 1 or below quiet.
                    String logLevelName = logLevel > 10 ? "debug"
                            : logLevel > 8 ? "verbose"
                            : logLevel > 5 ? "info"
                            : logLevel > 3 ? "warning"
                            : logLevel > 1 ? "error" : "quiet";

                    boolean debug = AppConstants.debugMode;
                    String deviceType;
                    String deviceInput;
                    // Screen sources (type 4) use x11grab with a fixed display string as the
                    // device name. A named device uses dshow with video="name". An empty or
                    // "default" name reads /dev/video0.
                    if (client.videoSourceType == 4) {
                        deviceType = "x11grab";
                        deviceName = ":0.0+100,200";
                        deviceInput = "-i video=\"VDEVICENAME\"";
                    } else if (deviceName.length() >= 1 && !deviceName.equalsIgnoreCase("default")) {
                        deviceType = "dshow";
                        deviceInput = "-i video=\"VDEVICENAME\"";
                    } else {
                        deviceInput = "-i /dev/video0";
                        deviceType = "dshow";
                    }

                    // The encoder buffer is set to twice the bandwidth in kbit, so 2000 gives
                    // 4000.
                    int bufferSize = bandwidth * 2;
                    // The order of the replacements matters. Placeholders inserted by earlier
                    // steps, such as VDEVICETYPE inside VDEVICEALL, or VFPS and VWIDTH inside
                    // VPROCESSING, are filled by later steps. Longer names that begin with a
                    // shorter placeholder are replaced first: VCODECPARAMS before VCODEC, and
                    // VHEIGHSTR before VHEIGH.
                    String cmd = command.replace("FFMPEGPATH", client.getMediaToolPath(true, false))
                            .replace("VGENERAL", general)
                            .replace("VDEVICEALL", deviceAll)
                            .replace("VCODECPARAMS", codecParams)
                            .replace("VPROCESSING", "-framerate VFPS -r VFPS -vf \"scale='min(VWIDTH,iw)':VHEIGHSTR\" -preset ultrafast -max_muxing_queue_size 0 -bufsize 0 -tcp_nodelay 1 -deadline realtime")
                            .replace("VSDP", sdpOption)
                            .replace("VRTP", rtpTarget)
                            .replace("VDEVICETYPE", deviceType)
                            .replace("VDEVICEINPUT", deviceInput)
                            .replace("VDEVICENAME", deviceName)
                            .replace("VCODECPARAMS", codecParams)
                            .replace("VTARGETIP", targetIp)
                            .replace("VTARGETPORT", AppConstants.intStr(targetPort))
                            .replace("VCODEC", codec)
                            .replace("VPAYLOAD", AppConstants.intStr(payloadType))
                            .replace("H264_PROFILE", profile)
                            .replace("H264_PIXELFORMAT", pixFmt)
                            .replace("H264_LEVEL", level)
                            .replace("H264_EXTRA", h264Extra)
                            .replace("VFPS", AppConstants.intStr(fps))
                            .replace("VCRF", AppConstants.intStr(crf))
                            .replace("VQSCALE", AppConstants.intStr(qscale))
                            .replace("VBANDWIDTH", AppConstants.intStr(bandwidth))
                            .replace("VBUFFSIZE", AppConstants.intStr(bufferSize))
                            .replace("VWIDTH", AppConstants.intStr(width))
                            .replace("VHEIGHSTR", heightExpr)
                            .replace("VHEIGH", AppConstants.intStr(height))
                            .replace("LOGLEVEL", logLevelName);

                    client.log(5, "EVENT,ffmpeg video cmd: " + cmd);
                    int line = intParam1;
                    String endpointLog;
                    if (client.videoEndpoint != null) {
                        // A line of 0 or less in intParam1 is replaced by the endpoint's line, for
                        // both the log and the notification.
                        if (line < 1) line = client.videoEndpoint.line;
                        endpointLog = "EVENT,video endpoint is line: " + AppConstants.intStr(line)
                                + " call-id: " + client.videoEndpoint.callId;
                    } else {
                        endpointLog = "EVENT,video endpoint is null";
                    }
                    client.log(5, endpointLog);

                    int sourceType = client.videoSourceType;
                    // The listener gets a comma-separated VIDEO,START record. Source types 3 and 4
                    // are reported as they are, and every other type is reported as 3.
                    String notification = "VIDEO,START," + AppConstants.intStr(sourceType != 3 && sourceType != 4 ? 3 : sourceType) + ",";
                    notification = notification + AppConstants.intStr(line) + ",";
                    notification = notification + client.videoSessionId + ",";
                    notification = notification + targetIp + ",";
                    notification = notification + AppConstants.intStr(targetPort) + ",";
                    notification = notification + client.codecName(codecId) + ",";
                    notification = notification + AppConstants.intStr(payloadType) + ",";
                    notification = notification + AppConstants.intStr(sizeIndex) + ",";
                    notification = notification + AppConstants.intStr(bandwidth) + ",";
                    notification = notification + AppConstants.intStr(client.getMaxBitrate(client.videoEndpoint, payloadType)) + ",";
                    notification = notification + AppConstants.intStr(fps) + ",";
                    notification = notification + AppConstants.intStr(client.getMaxFramerate(client.videoEndpoint, payloadType)) + ",";
                    notification = notification + AppConstants.intStr(width) + ",";
                    notification = notification + AppConstants.intStr(height) + ",";
                    notification = notification + client.getProfileLevelId(client.videoEndpoint, payloadType, false) + ",";
                    notification = notification + profile + ",";
                    notification = notification + pixFmt + ",";
                    notification = notification + level + ",";
                    notification = notification + client.getPacketizationMode(client.videoEndpoint, payloadType) + ",";
                    String fmtpExtra = client.getFmtpExtra(client.videoEndpoint, payloadType);
                    // The fmtp field is left empty when it is exactly "in-band-parameter-sets=1".
                    notification = notification + (fmtpExtra.equals("in-band-parameter-sets=1") ? "" : fmtpExtra) + ",";
                    // Without an endpoint, or when a video proxy is used, three empty fields keep
                    // later fields, such as the device name and rtpmap, in the same positions.
                    if (client.videoEndpoint != null && client.videoProxyMode < 1) {
                        notification = notification + client.videoEndpoint.peerVideoHost + ",";
                        notification = notification + client.videoEndpoint.peerVideoPort + ",";
                        notification = notification + client.videoEndpoint.sdp.direction + ",";
                    } else {
                        notification = notification + ",,,";
                    }
                    notification = notification + deviceName + ",";
                    notification = notification + rtpMap + ",";
                    client.notifyListener(notification);

                    // In mediaMode 3 no process is started. The recording is still marked active,
                    // and ffmpegState stays 3.
                    if (client.mediaMode == 3) {
                        client.recordingActive = true;
                        client.log(5, "EVENT,suppressing ffmpeg recording. handled from external module");
                        break;
                    }
                    String[] args = client.splitCommand(cmd);
                    // splitCommand turns the command string into an argument array for exec.
                    client.ffmpegProcess = Runtime.getRuntime().exec(args);
                    if (client.isProcessAlive(client.ffmpegProcess)) {
                        // recordingEndpoint is what the preview task compares against
                        // videoEndpoint to know that this recording's SDP file belongs to the
                        // current call.
                        client.recordingEndpoint = client.videoEndpoint;
                        client.ffmpegState = 4;
                        client.recordingActive = true;
                        // The stdout and stderr reader tasks drain the pipes and notice the exit at
                        // every log level.
                        if (client.logLevel >= 5) {
                            client.log(5, "EVENT,ffmpeg video recording started");
                        }
                        // Two reader tasks drain stdout (37) and stderr (38). Each receives the
                        // line number in intParam1.
                        new ConnectionListener(client, 37, intParam1);
                        new ConnectionListener(client, 38, intParam1);
                        break;
                    }
                    // A process that is not alive right after exec is destroyed and dropped, and
                    // the state is set to 2.
                    Process failed = client.ffmpegProcess;
                    if (failed != null) {
                        try {
                            failed.destroy();
                        } catch (Throwable t) {
                        }
                        client.ffmpegProcess = null;
                    }
                    client.ffmpegState = 2;
                    if (client.logLevel >= 2) {
                        client.log(2, "WARNING,ffmpeg failed to start video record");
                    }
                    break;
                }

                case 32: {  // MATASK_START_FFPLAY
                    if (client.videoEndpoint == null && client.logLevel > 3) {
                        client.log(3, "EVENT,video ep is null on playback");
                    }
                    // A line of 0 or less is taken from the video endpoint when one exists.
                    if (intParam1 < 1) {
                        CallEndpoint endpoint = client.videoEndpoint;
                        if (endpoint != null) intParam1 = endpoint.line;
                    }
                    if (client.logLevel >= 5) {
                        client.log(5, "EVENT,start ffplay on line: " + AppConstants.numStr(intParam1)
                                + " type: " + client.playTypeName(intParam2));
                    }
                    // close the previous player of the same type
                    if (intParam2 == 5) {
                        // Each play type has its own state, readers and process. The slot is set
                        // to 1 and emptied before the new player starts.
                        client.localPlayState = 1;
                        BufferedReader out = client.localPlayOut;
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Throwable t) {
                            }
                            client.localPlayOut = null;
                        }
                        BufferedReader err = client.localPlayErr;
                        if (err != null) {
                            try {
                                err.close();
                            } catch (Throwable t) {
                            }
                            client.localPlayErr = null;
                        }
                        Process old = client.localPlayProcess;
                        if (old != null) {
                            try {
                                if (client.isProcessAlive(old)) client.destroyProcess(client.localPlayProcess, true);
                            } catch (Throwable t) {
                            }
                            client.localPlayProcess = null;
                        }
                    } else if (intParam2 == 6) {
                        client.previewPlayState = 1;
                        BufferedReader out = client.previewPlayOut;
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Throwable t) {
                            }
                            client.previewPlayOut = null;
                        }
                        BufferedReader err = client.previewPlayErr;
                        if (err != null) {
                            try {
                                err.close();
                            } catch (Throwable t) {
                            }
                            client.previewPlayErr = null;
                        }
                        Process old = client.previewPlayProcess;
                        if (old != null) {
                            try {
                                if (client.isProcessAlive(old)) client.destroyProcess(client.previewPlayProcess, true);
                            } catch (Throwable t) {
                            }
                            client.previewPlayProcess = null;
                        }
                    } else {
                        client.remotePlayState = 1;
                        BufferedReader out = client.remotePlayOut;
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Throwable t) {
                            }
                            client.remotePlayOut = null;
                        }
                        BufferedReader err = client.remotePlayErr;
                        if (err != null) {
                            try {
                                err.close();
                            } catch (Throwable t) {
                            }
                            client.remotePlayErr = null;
                        }
                        Process old = client.remotePlayProcess;
                        if (old != null) {
                            try {
                                if (client.isProcessAlive(old)) client.destroyProcess(client.remotePlayProcess, true);
                            } catch (Throwable t) {
                            }
                            client.remotePlayProcess = null;
                        }
                    }

                    // The default host and port are the local address and playPort. In mediaMode 3
                    // without a video proxy, the remote types (below 5) use the endpoint's local
                    // video address instead.
                    String peerHost = client.localAddress;
                    int peerPort = client.playPort;
                    if (client.mediaMode == 3 && client.videoProxyMode == 0) {
                        CallEndpoint endpoint = client.videoEndpoint;
                        if (endpoint != null && intParam2 < 5) {
                            String address = endpoint.getLocalVideoAddress();
                            peerHost = client.hostFromAddress(address);
                            peerPort = client.portFromAddress(address, peerPort);
                        }
                    }
                    String deviceName = client.videoDeviceName;
                    int logLevel = client.logLevel;
                    String logLevelName;
                    if (logLevel > 10) {
                        logLevelName = "debug";
                    } else if (logLevel > 8) {
                        logLevelName = "verbose";
                    } else if (logLevel > 5) {
                        logLevelName = "info";
                    } else if (logLevel > 3) {
                        logLevelName = "warning";
                    } else if (logLevel > 1) {
                        logLevelName = "error";
                    } else {
                        logLevelName = "quiet";
                    }

                    String command;
                    if (intParam2 == 5) {
                        // local camera shown directly
                        String deviceAllDefault = "VDEVICETYPEVDEVICEINPUT";
                        String deviceInput = "-i video=\"VDEVICENAME\"";
                        boolean debug = AppConstants.debugMode;
                        if (deviceName.length() < 1 || deviceName.equalsIgnoreCase("default")) {
                            deviceInput = "-i /dev/video0";
                        }
                        String title = client.appTitle() + " -Local video preview direct";
                        if (client.localPlayTitleCfg.length() > 0) title = client.localPlayTitleCfg;
                        client.localPlayTitle = title;
                        String defaultCmd = "FFPLAYPATH VDEVICEALL -loglevel LOGLEVEL -flags low_delay -vf setpts=0 -deadline realtime -fflags nobuffer -flags2 fast -max_delay 60 -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 EXTRAPARAMS-hide_banner -window_title \""
                                + title
                                + "\" -an -preset ultrafast -tune zerolatency";
                        // A configured localPlayCmd replaces the default template. Its VDEVICEALL,
                        // VDEVICEINPUT and VDEVICENAME placeholders are still filled.
                        command = (client.localPlayCmd.length() > 0 ? client.localPlayCmd : defaultCmd)
                                .replace("VDEVICEALL", client.videoInputFile.length() > 0
                                        ? client.videoInputFile.equalsIgnoreCase("true") ? "-i movie.mkv" : "-i " + client.videoInputFile
                                        : deviceAllDefault)
                                .replace("VDEVICETYPE", "")
                                .replace("VDEVICEINPUT", deviceInput)
                                .replace("VDEVICENAME", deviceName);
                    } else {
                        String sdpFile;
                        String template;
                        if (intParam2 == 6) {
                            // local preview of the stream sent by ffmpeg
                            String recordSdp = client.workDir + client.pathSeparator + "video_rec.sdp";
                            // ffmpeg may not have written its SDP yet. The task polls up to 30
                            // times at 100 ms until the recording belongs to the current endpoint
                            // and the file exists, then waits once more for 1 s if the file is
                            // still missing.
                            if (client.recordingEndpoint != client.videoEndpoint || !client.fileExists(recordSdp)) {
                                if (client.logLevel >= 9) {
                                    if (client.recordingEndpoint != client.videoEndpoint) {
                                        client.log(9, "EVENT,wait for ffmpeg process A");
                                    }
                                    if (!client.fileExists(recordSdp)) {
                                        client.log(9, "EVENT,wait for ffmpeg process B");
                                    }
                                }
                                for (int n = 0; n < 30; n++) {
                                    waitAlive(100L);
                                    if (client.recordingEndpoint == client.videoEndpoint && client.fileExists(recordSdp)) {
                                        break;
                                    }
                                }
                                if (!client.fileExists(recordSdp)) waitAlive(1000L);
                                if (client.logLevel >= 9) {
                                    client.log(9, "EVENT,wait for ffmpeg process finished");
                                }
                            }
                            String sdp = "";
                            // If the file is missing from workDir, "video_rec.sdp" is looked up by
                            // its bare name.
                            if (client.fileExists(recordSdp)) {
                                sdp = client.readTextFile(recordSdp);
                            } else if (client.fileExists("video_rec.sdp")) {
                                sdp = client.readTextFile("video_rec.sdp");
                            }
                            // An SDP shorter than 10 characters counts as missing, and the preview
                            // is not started.
                            if (sdp.length() < 10) {
                                if (client.logLevel >= 5) {
                                    client.log(5, "WARNING,ffplay preview stream failed because no sdp found: " + recordSdp);
                                }
                                break;
                            }
                            // The preview port starts at recordTargetPort minus 20 (15534 gives
                            // 15514) and is made even. It moves 22 lower if it collides with the
                            // local audio or video port or the endpoint's RTP or RTCP port. It is
                            // redrawn between 13020 and 14020 if it ends up out of range.
                            if (client.previewPort < 6) {
                                client.previewPort = client.recordTargetPort - 20;
                                if (client.previewPort < 6) client.previewPort = client.randomInt(13020, 14020);
                                if (client.previewPort % 2 != 0) client.previewPort = client.previewPort + 1;
                                if (client.localAudioPort == client.previewPort || client.localVideoPort == client.previewPort) {
                                    client.previewPort = client.previewPort - 22;
                                }
                                CallEndpoint endpoint = client.videoEndpoint;
                                if (endpoint != null && (endpoint.rtpPort == client.previewPort || endpoint.rtcpPort == client.previewPort)) {
                                    client.previewPort = client.previewPort - 22;
                                }
                                if (client.previewPort < 6 || client.previewPort > 65530) {
                                    client.previewPort = client.randomInt(13020, 14020);
                                }
                            }
                            // The recording's SDP is rewritten to point at the preview port and
                            // the local address, then saved as video_preview.sdp for ffplay.
                            String sdpWithPort = client.replaceBetween(sdp, "\nm=video ", " RTP", AppConstants.numStr(client.previewPort));
                            String sdpWithAddress = client.replaceBetween(sdpWithPort, "\nc=IN IP4 ", "\r", client.localAddress);
                            sdpFile = client.workDir + client.pathSeparator + "video_preview.sdp";
                            client.saveFile(sdpWithAddress, sdpFile);
                            if (!client.fileExists(sdpFile)) {
                                client.log(5, "WARNING,ffplay preview stream failed because no sdp2 found: " + sdpFile);
                                break;
                            }
                            deviceName = "rtp";
                            String title = client.appTitle() + " -Local video preview stream";
                            if (client.previewPlayTitleCfg.length() > 0) title = client.previewPlayTitleCfg;
                            client.previewPlayTitle = title;
                            template = "FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay 60 -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf EXTRAPARAMS-hide_banner -window_title \""
                                    + title
                                    + "\" -an -preset ultrafast -tune zerolatency -reorder_queue_size 0 -protocol_whitelist file,rtp,udp -i SDPFILE";
                            if (client.previewPlayCmd.length() > 0) template = client.previewPlayCmd;
                        } else {
                            // remote video
                            deviceName = "rtp";
                            // If the remote SDP file is missing, the action "play_selfcamera" runs
                            // once, and the file is checked again before the task gives up.
                            sdpFile = client.workDir + client.pathSeparator + client.remoteSdpFile;
                            if (sdpFile.length() < 2 || !client.fileExists(sdpFile)) {
                                client.executeAction(null, "play_selfcamera");
                                sdpFile = client.workDir + client.pathSeparator + client.remoteSdpFile;
                                if (sdpFile.length() < 2 || !client.fileExists(sdpFile)) {
                                    client.log(5, "WARNING,ffplay failed because no sdp found");
                                    break;
                                }
                            }
                            String title = client.appTitle() + " -Remote video";
                            if (client.remotePeerName.length() > 0) {
                                // Double quotes are removed from the peer name because the title
                                // sits inside a double-quoted -window_title argument.
                                title = title + " from: " + client.remotePeerName.replace("\"", "");
                            }
                            if (client.remotePlayTitleCfg.length() > 0) title = client.remotePlayTitleCfg;
                            client.remotePlayTitle = title;
                            template = "FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay 60 -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf EXTRAPARAMS-hide_banner -window_title \""
                                    + title
                                    + "\" -an -preset ultrafast -tune zerolatency -reorder_queue_size 0 -protocol_whitelist file,rtp,udp -i SDPFILE";
                            if (client.remotePlayCmd.length() > 0) template = client.remotePlayCmd;
                        }
                        command = template.replace("SDPFILE", sdpFile);
                    }

                    // window geometry
                    String extra = "";
                    // Options are added with a trailing space, because the templates put
                    // EXTRAPARAMS directly before "-hide_banner" without a space.
                    if (client.windowBorder == 0) extra = extra + "-noborder ";
                    int width = client.playWidth;
                    int height = client.playHeight;
                    int left = client.playLeft;
                    int top = client.playTop;
                    int type = intParam2;
                    int posLeft;
                    int posTop;
                    // The preview types (5 and 6) use the preview size, and -1 means 480 by 360.
                    // The remote player keeps playWidth and playHeight.
                    if (type >= 5) {
                        width = client.previewWidth;
                        height = client.previewHeight;
                        if (width == -1) width = 480;
                        if (height == -1) height = 360;
                        posLeft = client.previewLeft;
                        posTop = client.previewTop;
                    } else {
                        posTop = top;
                        posLeft = left;
                    }
                    // With autoPosition on and no positions set, preview windows start at left 1
                    // and the remote window at left 482. Top is set to 28 only when no left or top
                    // position is set.
                    if (client.autoPosition != 0) {
                        if (left == -1 && client.previewLeft == -1) {
                            posLeft = type >= 5 ? 1 : 482;
                        }
                        if (top == -1 && client.previewTop == -1 && left == -1 && client.previewLeft == -1) {
                            posTop = 28;
                        }
                    }
                    // Only positive sizes and positions become ffplay options, so 0 and -1 leave
                    // the choice to ffplay.
                    if (width > 0) extra = extra + "-x " + AppConstants.numStr(width) + " ";
                    if (height > 0) extra = extra + "-y " + AppConstants.numStr(height) + " ";
                    if (posLeft > 0) extra = extra + "-left " + AppConstants.numStr(posLeft) + " ";
                    String cmd = command.replace("EXTRAPARAMS",
                                    posTop > 0 ? extra + "-top " + AppConstants.numStr(posTop) + " " : extra)
                            .replace("LOGLEVEL", logLevelName)
                            .replace("FFPLAYPATH", client.getMediaToolPath(false, false));
                    if (client.logLevel >= 5) {
                        client.log(5, "EVENT,ffplay video cmd: " + cmd);
                    }

                    // The notification below describes the received stream, so it uses the receive
                    // codec list and the same h264 profile rules as the recorder.
                    int payloadType = client.getPayloadType(client.recvVideoCodecs);
                    int codecId = client.getCodecId(client.recvVideoCodecs);
                    int sizeIndex = client.getVideoSizeIndex(client.videoEndpoint);
                    String level = "4.1";
                    String profile;
                    String pixFmt;
                    if (codecId == -1020) {
                        String profileLevelId = client.getProfileLevelId(client.videoEndpoint, payloadType, false);
                        if (client.parseProfileLevelId(profileLevelId)) {
                            profile = client.h264Profile;
                            pixFmt = client.h264PixFmt;
                            level = client.h264Level;
                        } else {
                            profile = "main";
                            pixFmt = "yuv420p";
                        }
                        if (client.cfgH264Profile.length() > 0) profile = client.cfgH264Profile;
                        if (client.cfgH264PixFmt.length() > 0) pixFmt = client.cfgH264PixFmt;
                        if (client.cfgH264Level.length() > 0) level = client.cfgH264Level;
                    } else {
                        profile = "main";
                        pixFmt = "yuv420p";
                    }
                    CallEndpoint sdpEndpoint = client.videoEndpoint;
                    String rtpMap = sdpEndpoint != null ? sdpEndpoint.sdp.getRtpMap(payloadType) : "";
                    CallEndpoint lineEndpoint = client.videoEndpoint;
                    int line = lineEndpoint != null ? lineEndpoint.line : -1;
                    // Play types below 5 are reported as 2, and intParam2 is overwritten, so from
                    // here on they use the remote slot.
                    int playType = intParam2;
                    if (playType < 5) playType = 2;
                    intParam2 = playType;

                    String notification = "VIDEO,START," + AppConstants.intStr(playType) + ",";
                    notification = notification + AppConstants.intStr(line) + ",";
                    notification = notification + client.videoSessionId + ",";
                    notification = notification + peerHost + ",";
                    notification = notification + AppConstants.intStr(peerPort) + ",";
                    notification = notification + client.codecName(codecId) + ",";
                    notification = notification + AppConstants.intStr(payloadType) + ",";
                    notification = notification + AppConstants.intStr(sizeIndex) + ",";
                    notification = notification + AppConstants.intStr(client.getMaxBitrate(client.videoEndpoint, payloadType)) + ",";
                    notification = notification + ",";
                    notification = notification + AppConstants.intStr(client.getMaxFramerate(client.videoEndpoint, payloadType)) + ",";
                    notification = notification + ",";
                    notification = notification + AppConstants.intStr(width) + ",";
                    notification = notification + AppConstants.intStr(height) + ",";
                    notification = notification + client.getProfileLevelId(client.videoEndpoint, payloadType, false) + ",";
                    notification = notification + profile + ",";
                    notification = notification + pixFmt + ",";
                    notification = notification + level + ",";
                    notification = notification + client.getPacketizationMode(client.videoEndpoint, payloadType) + ",";
                    String fmtpExtra = client.getFmtpExtra(client.videoEndpoint, payloadType);
                    notification = notification + (fmtpExtra.equals("in-band-parameter-sets=1") ? "" : fmtpExtra) + ",";
                    if (client.videoEndpoint != null && client.videoProxyMode < 1) {
                        notification = notification + client.videoEndpoint.peerVideoHost + ",";
                        notification = notification + client.videoEndpoint.peerVideoPort + ",";
                        notification = notification + client.videoEndpoint.sdp.direction + ",";
                    } else {
                        notification = notification + ",,,";
                    }
                    notification = notification + deviceName + ",";
                    notification = notification + rtpMap + ",";
                    // Only the remote player is announced to the listener. The local and preview
                    // players build the record but do not send it.
                    if (intParam2 < 5) client.notifyListener(notification);

                    if (client.mediaMode != 3) {
                        if (client.logLevel >= 7) {
                            client.log(7, "EVENT,ffplay process starting...");
                        }
                        String[] args = client.splitCommand(cmd);
                        Process process = Runtime.getRuntime().exec(args);
                        // On a failed start, the type's state becomes 2 and the process is
                        // destroyed.
                        if (!client.isProcessAlive(process)) {
                            if (client.logLevel >= 2) {
                                client.log(2, "WARNING,ffplay failed to start video play. type: " + client.playTypeName(intParam2));
                            }
                            if (intParam2 == 5) {
                                client.localPlayState = 2;
                            } else if (intParam2 == 6) {
                                client.previewPlayState = 2;
                            } else {
                                client.remotePlayState = 2;
                            }
                            if (process != null) {
                                try {
                                    process.destroy();
                                } catch (Throwable t) {
                                }
                            }
                            break;
                        }
                        if (client.logLevel >= 5) {
                            client.log(5, "EVENT,ffplay video playback started. type: " + client.playTypeName(intParam2));
                        }
                        if (intParam2 == 5) {
                            client.localPlayState = 4;
                            client.localPlayProcess = process;
                            client.localPlayActive = true;
                        } else if (intParam2 == 6) {
                            client.previewPlayState = 4;
                            client.previewPlayProcess = process;
                            client.previewPlayActive = true;
                        } else {
                            client.remotePlayState = 4;
                            client.remotePlayProcess = process;
                            client.remotePlayActive = true;
                        }
                        // At the quiet log level, no reader tasks are started for the player.
                        if (client.logLevel <= 1 && logLevelName.equalsIgnoreCase("quiet")) break;
                        new ConnectionListener(client, 39, intParam1, intParam2);
                        new ConnectionListener(client, 40, intParam1, intParam2);
                        break;
                    }
                    // In mediaMode 3 no process is started. The type is only marked active.
                    if (intParam2 == 5) {
                        client.localPlayActive = true;
                    } else if (intParam2 == 6) {
                        client.previewPlayActive = true;
                    } else {
                        client.remotePlayActive = true;
                    }
                    if (client.logLevel >= 5) {
                        client.log(5, "EVENT,suppressing ffplay playback type " + client.playTypeName(intParam2)
                                + ". handled from external module");
                    }
                    break;
                }

                case 33: {  // MATASK_STOP_FFMPEG
                    // State 1 and a cleared quit flag mark the stop. The VIDEO,STOP record is sent
                    // before the mediaMode check, so it goes out in every mode.
                    client.ffmpegState = 1;
                    client.ffmpegQuitSent = false;
                    client.recordingActive = false;
                    int sourceType = client.videoSourceType;
                    String notification = "VIDEO,STOP," + AppConstants.intStr(sourceType != 3 && sourceType != 4 ? 3 : sourceType) + ",";
                    notification = notification + AppConstants.intStr(intParam1) + ",";
                    notification = notification + client.videoSessionId + ",";
                    client.notifyListener(notification);
                    Process process = client.ffmpegProcess;
                    if (client.mediaMode == 3) {
                        if (client.logLevel >= 5) {
                            client.log(5, "EVENT,video recording stop on line: " + AppConstants.numStr(intParam1));
                        }
                        break;
                    }
                    if (client.logLevel >= 5 && process != null) {
                        client.log(5, "EVENT,ffmpeg video recording stop on line: " + AppConstants.numStr(intParam1));
                    }
                    // Task 34 is started first as a follow-up stop. Then "q", ffmpeg's quit key,
                    // is written to its stdin, followed by two control codes. Once the write
                    // succeeds, ffmpegProcess is cleared.
                    if (client.isProcessAlive(client.ffmpegProcess)) {
                        // ask ffmpeg to quit gracefully
                        try {
                            new ConnectionListener(client, 34);
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(client.ffmpegProcess.getOutputStream()));
                            writer.write("q");
                            client.ffmpegQuitSent = true;
                            if (client.logLevel >= 9) {
                                client.log(9, "EVENT,video recording quite on line: " + AppConstants.numStr(intParam1)
                                        + " type: " + AppConstants.numStr(intParam2));
                            }
                            writer.flush();
                            writer.write(27);
                            writer.flush();
                            writer.write(3);
                            writer.flush();
                            writer.close();
                            client.ffmpegProcess = null;
                        } catch (Throwable t) {
                        }
                    }
                    // Each reader is taken out of its client field and handed to a task 50
                    // instance, which closes it on that thread.
                    BufferedReader outReader = client.ffmpegOutReader;
                    client.ffmpegOutReader = null;
                    if (outReader != null) new ConnectionListener(client, outReader);
                    BufferedReader errReader = client.ffmpegErrReader;
                    client.ffmpegErrReader = null;
                    if (errReader != null) new ConnectionListener(client, errReader);
                    client.ffmpegState = 0;
                    // When the quit was sent, this task waits 2 s. stopProcess runs only if
                    // ffmpegProcess is still set, which is not the case after a successful quit
                    // write.
                    if (process != null) {
                        try {
                            if (client.ffmpegQuitSent) waitAlive(2000L);
                            if (client.ffmpegProcess != null) {
                                client.stopProcess(process, client.ffmpegStopMode);
                                if (client.logLevel >= 9) {
                                    client.log(9, "EVENT,ffmpeg video recording stopped");
                                }
                            }
                        } catch (Throwable t) {
                        }
                    }
                    break;
                }

                case 34: {  // MATASK_STOP_FFMPEG2
                    if (client.logLevel >= 5 && client.ffmpegProcess != null) {
                        client.log(5, "EVENT,ffmpeg video recording stop2");
                    }
                    // Waits 0.7 s, plus another 1.2 s if a quit was sent, before taking the
                    // readers and the process out of the client.
                    waitAlive(700L);
                    if (client.ffmpegQuitSent) waitAlive(1200L);
                    BufferedReader outReader = client.ffmpegOutReader;
                    client.ffmpegOutReader = null;
                    BufferedReader errReader = client.ffmpegErrReader;
                    client.ffmpegErrReader = null;
                    Process process = client.ffmpegProcess;
                    client.ffmpegProcess = null;
                    client.ffmpegState = 0;
                    // A process still alive after that gets another 1.2 s when a quit was sent,
                    // and is then stopped with ffmpegStopMode.
                    if (process != null && client.isProcessAlive(process)) {
                        try {
                            if (client.ffmpegQuitSent) waitAlive(1200L);
                            client.stopProcess(process, client.ffmpegStopMode);
                            if (client.logLevel >= 9) {
                                client.log(9, "EVENT,ffmpeg video recording stopped2");
                            }
                        } catch (Throwable t) {
                        }
                    }
                    if (outReader != null) new ConnectionListener(client, outReader);
                    if (errReader != null) new ConnectionListener(client, errReader);
                    // If no new ffmpeg process has been stored after one more second, any process
                    // named ffmpeg is killed.
                    if (client.ffmpegProcess == null) {
                        waitAlive(1000L);
                        if (client.ffmpegProcess == null) client.killProcessByName("ffmpeg");
                    }
                    break;
                }

                case 35: {  // MATASK_STOP_FFPLAY
                    // A play type below 1 takes defaultPlayType, and any type other than 2, 5 or 6
                    // becomes 2. For example, 3 maps to the remote slot.
                    if (intParam2 < 1) intParam2 = client.defaultPlayType;
                    if (intParam2 != 2 && intParam2 != 5 && intParam2 != 6) intParam2 = 2;
                    Process process;
                    String title;
                    if (intParam2 == 5) {
                        client.localPlayState = 1;
                        client.localPlayQuitSent = false;
                        client.localPlayActive = false;
                        process = client.localPlayProcess;
                        title = client.localPlayTitle;
                    } else if (intParam2 == 6) {
                        client.previewPlayState = 1;
                        client.previewPlayQuitSent = false;
                        client.previewPlayActive = false;
                        process = client.previewPlayProcess;
                        title = client.previewPlayTitle;
                    } else {
                        client.remotePlayState = 1;
                        client.remotePlayQuitSent = false;
                        client.remotePlayActive = false;
                        process = client.remotePlayProcess;
                        title = client.remotePlayTitle;
                    }
                    String notification = "VIDEO,STOP," + AppConstants.intStr(intParam2) + ",";
                    notification = notification + AppConstants.intStr(intParam1) + ",";
                    notification = notification + client.videoSessionId + ",";
                    client.notifyListener(notification);
                    if (title.length() > 0) {
                        Mediaench mediaench = client.mediaench;
                    }
                    if (client.mediaMode == 3) {
                        if (client.logLevel >= 5) {
                            client.log(5, "EVENT,video play stop on line: " + AppConstants.numStr(intParam1)
                                    + " type: " + AppConstants.numStr(intParam2));
                        }
                        break;
                    }
                    if (client.logLevel >= 5 && process != null) {
                        client.log(5, "EVENT,ffplay video play stop on line: " + AppConstants.numStr(intParam1)
                                + " type: " + AppConstants.numStr(intParam2));
                    }
                    // A live player gets a follow-up task 36, then "q" and two control codes on
                    // its stdin. The type's quit flag is set, and its process slot is cleared.
                    if (client.isProcessAlive(process)) {
                        // ask ffplay to quit gracefully
                        try {
                            new ConnectionListener(client, 36, intParam1, intParam2);
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
                            writer.write("q");
                            if (intParam2 == 5) {
                                client.localPlayQuitSent = true;
                            } else if (intParam2 == 6) {
                                client.previewPlayQuitSent = true;
                            } else {
                                client.remotePlayQuitSent = true;
                            }
                            if (client.logLevel >= 9) {
                                client.log(9, "EVENT,video play quite on line: " + AppConstants.numStr(intParam1)
                                        + " type: " + AppConstants.numStr(intParam2));
                            }
                            writer.flush();
                            writer.write(27);
                            writer.flush();
                            writer.write(3);
                            writer.flush();
                            writer.close();
                            if (intParam2 == 5) {
                                client.localPlayProcess = null;
                            } else if (intParam2 == 6) {
                                client.previewPlayProcess = null;
                            } else {
                                client.remotePlayProcess = null;
                            }
                        } catch (Throwable t) {
                        }
                    } else {
                        if (client.logLevel >= 9) {
                            client.log(9, "EVENT,video play stop on line: " + AppConstants.numStr(intParam1)
                                    + " type: " + AppConstants.numStr(intParam2)
                                    + " but process is not alive anymore");
                        }
                    }
                    BufferedReader outReader;
                    BufferedReader errReader;
                    if (intParam2 == 5) {
                        outReader = client.localPlayOut;
                        client.localPlayOut = null;
                        errReader = client.localPlayErr;
                        client.localPlayErr = null;
                    } else if (intParam2 == 6) {
                        outReader = client.previewPlayOut;
                        client.previewPlayOut = null;
                        errReader = client.previewPlayErr;
                        client.previewPlayErr = null;
                    } else {
                        outReader = client.remotePlayOut;
                        client.remotePlayOut = null;
                        errReader = client.remotePlayErr;
                        client.remotePlayErr = null;
                    }
                    if (outReader != null) new ConnectionListener(client, outReader);
                    if (errReader != null) new ConnectionListener(client, errReader);
                    if (intParam2 == 5) {
                        client.localPlayState = 0;
                    } else if (intParam2 == 6) {
                        client.previewPlayState = 0;
                    } else {
                        client.remotePlayState = 0;
                    }
                    // After a quit, the task waits 2.5 s and clears the flag. The process held in
                    // the local variable is then stopped with ffplayStopMode, even though its slot
                    // may already be empty.
                    if (process != null) {
                        try {
                            if (intParam2 == 5) {
                                if (client.localPlayQuitSent) {
                                    client.localPlayQuitSent = false;
                                    waitAlive(2500L);
                                }
                            } else if (intParam2 == 6) {
                                if (client.previewPlayQuitSent) {
                                    client.previewPlayQuitSent = false;
                                    waitAlive(2500L);
                                }
                            } else {
                                if (client.remotePlayQuitSent) {
                                    client.remotePlayQuitSent = false;
                                    waitAlive(2500L);
                                }
                            }
                            client.stopProcess(process, client.ffplayStopMode);
                            if (intParam2 == 5) {
                                client.localPlayProcess = null;
                            } else if (intParam2 == 6) {
                                client.previewPlayProcess = null;
                            } else {
                                client.remotePlayProcess = null;
                            }
                            if (client.logLevel >= 9) {
                                client.log(9, "EVENT,video play stopped on line: " + AppConstants.numStr(intParam1)
                                        + " type: " + AppConstants.numStr(intParam2));
                            }
                        } catch (Throwable t) {
                        }
                    }
                    break;
                }

                case 36: {  // MATASK_STOP_FFPLAY2
                    // Waits 1 s, plus 3.2 s if the type's quit flag is still set, then takes the
                    // process and readers out of their slot.
                    waitAlive(1000L);
                    Process process;
                    BufferedReader outReader;
                    BufferedReader errReader;
                    if (intParam2 == 5) {
                        if (client.localPlayQuitSent) waitAlive(3200L);
                        process = client.localPlayProcess;
                        outReader = client.localPlayOut;
                        errReader = client.localPlayErr;
                        client.localPlayProcess = null;
                        client.localPlayOut = null;
                        client.localPlayErr = null;
                    } else if (intParam2 == 6) {
                        if (client.previewPlayQuitSent) waitAlive(3200L);
                        process = client.previewPlayProcess;
                        outReader = client.previewPlayOut;
                        errReader = client.previewPlayErr;
                        client.previewPlayProcess = null;
                        client.previewPlayOut = null;
                        client.previewPlayErr = null;
                    } else {
                        if (client.remotePlayQuitSent) waitAlive(3200L);
                        process = client.remotePlayProcess;
                        outReader = client.remotePlayOut;
                        errReader = client.remotePlayErr;
                        client.remotePlayProcess = null;
                        client.remotePlayOut = null;
                        client.remotePlayErr = null;
                    }
                    int logLevel = client.logLevel;
                    if (logLevel >= 5) {
                        if (process != null) {
                            client.log(5, "EVENT,ffplay video play stop2 line " + AppConstants.numStr(intParam1)
                                    + " type " + client.playTypeName(intParam2));
                        } else if (logLevel >= 9) {
                            client.log(9, "EVENT,ffplay video play stop2 line " + AppConstants.numStr(intParam1)
                                    + " type " + client.playTypeName(intParam2)
                                    + " but process does not exists anymore");
                        }
                    }
                    if (process != null) {
                        // A process that is still alive gets 2 more seconds if the quit flag is
                        // set. Its state is then set to 0 and it is stopped.
                        if (client.isProcessAlive(process)) {
                            try {
                                if (intParam2 == 5) {
                                    if (client.localPlayQuitSent) {
                                        client.localPlayQuitSent = false;
                                        waitAlive(2000L);
                                    }
                                } else if (intParam2 == 6) {
                                    if (client.previewPlayQuitSent) {
                                        client.previewPlayQuitSent = false;
                                        waitAlive(2000L);
                                    }
                                } else {
                                    if (client.remotePlayQuitSent) {
                                        client.remotePlayQuitSent = false;
                                        waitAlive(2000L);
                                    }
                                }
                                if (intParam2 == 5) {
                                    client.localPlayState = 0;
                                } else if (intParam2 == 6) {
                                    client.previewPlayState = 0;
                                } else {
                                    client.remotePlayState = 0;
                                }
                                client.stopProcess(process, client.ffplayStopMode);
                                if (client.logLevel >= 9) {
                                    client.log(9, "EVENT,ffplay video play stopped2 line " + AppConstants.numStr(intParam1)
                                            + " type " + client.playTypeName(intParam2));
                                }
                            } catch (Throwable t) {
                            }
                        } else {
                            if (client.logLevel >= 9) {
                                client.log(9, "EVENT,ffplay video play stop2 line " + AppConstants.numStr(intParam1)
                                        + " type " + client.playTypeName(intParam2)
                                        + " but process is not alive anymore");
                            }
                        }
                    }
                    if (intParam2 == 5) {
                        client.localPlayState = 0;
                    } else if (intParam2 == 6) {
                        client.previewPlayState = 0;
                    } else {
                        client.remotePlayState = 0;
                    }
                    if (outReader != null) new ConnectionListener(client, outReader);
                    if (errReader != null) new ConnectionListener(client, errReader);
                    // When no player remains in any of the three slots after another second,
                    // processes named ffplay are killed.
                    if (client.remotePlayProcess == null && client.localPlayProcess == null && client.previewPlayProcess == null) {
                        waitAlive(1000L);
                        if (client.remotePlayProcess == null && client.localPlayProcess == null && client.previewPlayProcess == null) {
                            client.killProcessByName("ffplay");
                        }
                    }
                    if (client.logLevel >= 9) {
                        client.log(9, "EVENT,ffplay video play stop2 done on line " + AppConstants.numStr(intParam1)
                                + " type " + client.playTypeName(intParam2));
                    }
                    break;
                }

                case 37: {  // MATASK_FFMPEG_STDOUT
                    if (client.isProcessAlive(client.ffmpegProcess)) {
                        if (client.logLevel >= 5) {
                            client.log(5, "EVENT,ffmpeg video start reading stdout on line: " + AppConstants.numStr(intParam1));
                        }
                        // The reader is stored in the client so that stop tasks can take it. The
                        // loop ends when the reader is cleared, the process dies, the output ends,
                        // or the task or the client stops.
                        client.ffmpegOutReader = new BufferedReader(new InputStreamReader(client.ffmpegProcess.getInputStream()));
                        try {
                            while (!cancelled && !client.exiting && isAlive()) {
                                if (client.ffmpegOutReader == null || !client.isProcessAlive(client.ffmpegProcess)) break;
                                String outputLine = client.ffmpegOutReader.readLine();
                                if (outputLine == null) break;
                                if (client.logLevel >= 5) {
                                    client.log(5, "EVENT,ffmpeg: " + outputLine);
                                }
                            }
                        } catch (Throwable t) {
                            if (client != null) client.logException(3, "MAsyncTask ffmpeg stdout", t);
                        }
                        // A reader still present is handed to a task 50 for closing.
                        BufferedReader outReader = client.ffmpegOutReader;
                        if (outReader != null) {
                            new ConnectionListener(client, outReader);
                            client.ffmpegOutReader = null;
                        }
                        // If the output ended while the recording was still in state 4, task 33 is
                        // started to run the stop steps and send VIDEO,STOP.
                        if (client.ffmpegState == 4 && client.ffmpegProcess != null) {
                            if (client.logLevel >= 5) {
                                client.log(5, "EVENT,stop ffmpeg on stdout close " + AppConstants.numStr(client.ffmpegState));
                            }
                            new ConnectionListener(client, 33, intParam1, intParam2);
                        }
                        break;
                    }
                    if (client.ffmpegState == 4 && client.ffmpegProcess != null) {
                        if (client.logLevel >= 5) {
                            client.log(5, "EVENT,stop ffmpeg on stdout " + AppConstants.numStr(client.ffmpegState));
                        }
                        new ConnectionListener(client, 33, intParam1, intParam2);
                    }
                    break;
                }

                case 38: {  // MATASK_FFMPEG_STDERR
                    if (client.isProcessAlive(client.ffmpegProcess)) {
                        if (client.logLevel >= 5) {
                            client.log(5, "EVENT,ffmpeg video start reading stde on line: " + AppConstants.numStr(intParam1));
                        }
                        // Drains and logs stderr the same way as task 37. This reader is closed
                        // directly, and no stop task is started.
                        client.ffmpegErrReader = new BufferedReader(new InputStreamReader(client.ffmpegProcess.getErrorStream()));
                        try {
                            while (!cancelled && !client.exiting && isAlive()) {
                                if (client.ffmpegErrReader == null || !client.isProcessAlive(client.ffmpegProcess)) break;
                                String outputLine = client.ffmpegErrReader.readLine();
                                if (outputLine == null) break;
                                if (client.logLevel >= 5) {
                                    client.log(5, "EVENT,ffmpege: " + outputLine);
                                }
                            }
                        } catch (Throwable t) {
                            if (client != null) client.logException(3, "MAsyncTask ffmpeg stde", t);
                        }
                        BufferedReader errReader = client.ffmpegErrReader;
                        if (errReader != null) {
                            try {
                                errReader.close();
                            } catch (Throwable t) {
                            }
                            client.ffmpegErrReader = null;
                        }
                    }
                    break;
                }

                case 39: {  // MATASK_FFPLAY_STDOUT
                    // The process is picked by play type, so one pair of reader tasks serves each
                    // of the three player slots.
                    Process process;
                    if (intParam2 == 5) {
                        process = client.localPlayProcess;
                    } else if (intParam2 == 6) {
                        process = client.previewPlayProcess;
                    } else {
                        process = client.remotePlayProcess;
                    }
                    if (client.isProcessAlive(process)) {
                        if (client.logLevel >= 5) {
                            client.log(5, "EVENT,ffplay video start reading stdout on line: " + AppConstants.numStr(intParam1)
                                    + " type: " + client.playTypeName(intParam2));
                        }
                        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        try {
                            if (intParam2 == 5) {
                                client.localPlayOut = reader;
                            } else if (intParam2 == 6) {
                                client.previewPlayOut = reader;
                            } else {
                                client.remotePlayOut = reader;
                            }
                            // The slot's process and reader are read again on each pass, so a stop
                            // task that clears the slot ends this loop.
                            while (!cancelled && !client.exiting && isAlive()) {
                                Process current;
                                if (intParam2 == 5) {
                                    current = client.localPlayProcess;
                                    reader = client.localPlayOut;
                                } else if (intParam2 == 6) {
                                    current = client.previewPlayProcess;
                                    reader = client.previewPlayOut;
                                } else {
                                    current = client.remotePlayProcess;
                                    reader = client.remotePlayOut;
                                }
                                if (reader == null || !client.isProcessAlive(current)) break;
                                String outputLine = reader.readLine();
                                if (outputLine == null) break;
                                if (client.logLevel >= 5) {
                                    client.log(5, "EVENT,ffplay (" + client.playTypeName(intParam2) + "): " + outputLine);
                                }
                            }
                        } catch (Throwable t) {
                            if (client != null) client.logException(3, "MAsyncTask ffplay stdout", t);
                        }
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (Throwable t) {
                            }
                        }
                        int state;
                        Process current;
                        if (intParam2 == 5) {
                            client.localPlayOut = null;
                            state = client.localPlayState;
                            current = client.localPlayProcess;
                        } else if (intParam2 == 6) {
                            client.previewPlayOut = null;
                            state = client.previewPlayState;
                            current = client.previewPlayProcess;
                        } else {
                            client.remotePlayOut = null;
                            state = client.remotePlayState;
                            current = client.remotePlayProcess;
                        }
                        // If the output ended while the player was still in state 4, task 35 is
                        // started to stop that play type.
                        if (state == 4 && current != null) {
                            if (client.logLevel >= 5) {
                                client.log(5, "EVENT,stop ffplay on stdout close " + AppConstants.numStr(state));
                            }
                            new ConnectionListener(client, 35, intParam1, intParam2);
                        }
                        break;
                    }
                    // A player that has already exited still triggers task 35 when its state says
                    // it is playing.
                    if (process != null) {
                        int state;
                        if (intParam2 == 5) {
                            state = client.localPlayState;
                        } else if (intParam2 == 6) {
                            state = client.previewPlayState;
                        } else {
                            state = client.remotePlayState;
                        }
                        if (state == 4) {
                            if (client.logLevel >= 5) {
                                client.log(5, "EVENT,stop ffplay on stdout " + AppConstants.numStr(state));
                            }
                            new ConnectionListener(client, 35, intParam1, intParam2);
                        }
                    }
                    break;
                }

                case 40: {  // MATASK_FFPLAY_STDERR
                    Process process;
                    if (intParam2 == 5) {
                        process = client.localPlayProcess;
                    } else if (intParam2 == 6) {
                        process = client.previewPlayProcess;
                    } else {
                        process = client.remotePlayProcess;
                    }
                    if (client.isProcessAlive(process)) {
                        if (client.logLevel >= 5) {
                            client.log(5, "EVENT,ffplay video start reading stde on line: " + AppConstants.numStr(intParam1)
                                    + " type: " + client.playTypeName(intParam2));
                        }
                        // Same pattern as task 39, but for stderr. Here no stop task is started.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                        try {
                            if (intParam2 == 5) {
                                client.localPlayErr = reader;
                            } else if (intParam2 == 6) {
                                client.previewPlayErr = reader;
                            } else {
                                client.remotePlayErr = reader;
                            }
                            while (!cancelled && !client.exiting && isAlive()) {
                                Process current;
                                if (intParam2 == 5) {
                                    current = client.localPlayProcess;
                                    reader = client.localPlayErr;
                                } else if (intParam2 == 6) {
                                    current = client.previewPlayProcess;
                                    reader = client.previewPlayErr;
                                } else {
                                    current = client.remotePlayProcess;
                                    reader = client.remotePlayErr;
                                }
                                if (reader == null || !client.isProcessAlive(current)) break;
                                String outputLine = reader.readLine();
                                if (outputLine == null) break;
                                if (client.logLevel >= 5) {
                                    client.log(5, "EVENT,ffplay (" + client.playTypeName(intParam2) + "_e): " + outputLine);
                                }
                            }
                        } catch (Throwable t) {
                            if (client != null) client.logException(3, "MAsyncTask ffplay stde", t);
                        }
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (Throwable t) {
                            }
                            if (intParam2 == 5) {
                                client.localPlayErr = null;
                            } else if (intParam2 == 6) {
                                client.previewPlayErr = null;
                            } else {
                                client.remotePlayErr = null;
                            }
                        }
                    }
                    break;
                }

                case 41:  // MATASK_GETVIDEODEVICES
                    client.listVideoDevices();
                    break;

                case 42:  // MATASK_CHCECKFFMPEGBIN
                case 53: {  // MATASK_CHCECKFFMPEGBINX
                    // When ffmpegCheckLock exists, concurrent checks are run one at a time.
                    // intParam1 above 0 checks the tool behind FFPLAYPATH (first argument false);
                    // otherwise the tool behind FFMPEGPATH (true) is checked.
                    Object lock = client.ffmpegCheckLock;
                    if (lock != null) {
                        synchronized (lock) {
                            if (intParam1 > 0) {
                                client.getMediaToolPath(false, false);
                            } else {
                                client.getMediaToolPath(true, false);
                            }
                        }
                        break;
                    }
                    if (intParam1 > 0) {
                        client.getMediaToolPath(false, false);
                        break;
                    }
                    client.getMediaToolPath(true, false);
                    break;
                }

                case 43: {  // MATASK_TEST
                    // Places ten calls 300 ms apart, waits 12 s, then hangs up three times. These
                    // sleeps do not check cancelled.
                    for (int n = 0; n < 10; n++) {
                        client.log(3, "EVENT, starting call " + AppConstants.intStr(n));
                        client.sipEngine.call();
                        Thread.sleep(300L);
                    }
                    Thread.sleep(12000L);
                    for (int n = 0; n < 3; n++) {
                        client.sipEngine.hangup();
                        Thread.sleep(100L);
                    }
                    break;
                }

                case 44: {  // MATASK_MAINLOGICPREINIT
                    MainLogic mainLogic = client.mainLogic;
                    // Calls preInit when mainLogic exists.
                    if (mainLogic != null) mainLogic.preInit();
                    break;
                }

                case 45: {  // MATASK_DNSLOOKUP_G
                    String host = strParam1;
                    if (host != null && host.length() >= 1) {
                        // The address known before the lookup is kept, so a change of a server's
                        // address can be detected afterwards.
                        String oldAddress = client.getResolvedAddress(strParam1, false);
                        String newAddress = client.dnsLookup(strParam1, intParam1, client.parseFlag(strParam2), true);
                        if (newAddress != null) taskAnswer = newAddress;
                        // Replacing ",host," with "," keeps the separators of the neighboring
                        // entries. For example, ",a,b," becomes ",b,".
                        client.pendingLookups = client.replaceString(client.pendingLookups, "," + strParam1 + ",", ",");
                        if (newAddress != null && newAddress.length() > 1 && client.isValidAddress(newAddress)) {
                            client.resolvedHosts = client.resolvedHosts + strParam1 + ",";
                            // The server update and the restart steps run only when a valid new
                            // address differs from a non-empty old one, the host is a server host,
                            // the client is running, and mainLogic exists.
                            if (oldAddress != null && oldAddress.length() > 0 && !oldAddress.equals(newAddress)
                                    && client.isServerHost(strParam1) && !client.exiting && !client.stopping
                                    && client.mainLogic != null) {
                                if (client.logLevel >= 2) {
                                    client.log(2, "EVENT,server address changed for " + strParam1
                                            + " from " + oldAddress + " to " + newAddress);
                                }
                                client.updateServerAddress(strParam1, newAddress, true);
                                // restarts holds the count before this restart. sinceLastRestart
                                // is set to 9999999 ms when no restart time has been recorded yet.
                                long restarts = client.restartCount;
                                long sinceLastRestart;
                                if (client.lastRestartTime != 0L) {
                                    sinceLastRestart = AppConstants.now() - client.lastRestartTime;
                                } else {
                                    sinceLastRestart = 9999999L;
                                }
                                client.restartCount += 1L;
                                client.lastRestartTime = AppConstants.now();
                                client.resetConnections();
                                AppConstants.addressChanged = true;
                                client.registrationState = 6;
                                // Without a registration or reconnect in progress, the task ends
                                // after resetting the connections.
                                if (!client.registering && !client.reconnecting) break;
                                if (client.reconnecting) {
                                    // Waits up to 100 times 100 ms (10 s) for a running reconnect
                                    // to finish.
                                    for (int n = 0; n < 100 && client.reconnecting
                                            && (!cancelled && !client.stopping && isAlive()); n++) {
                                        Thread.sleep(100L);
                                    }
                                }
                                if (!cancelled && isAlive() && !client.exiting && !client.stopping) {
                                    // restart with a backoff growing with the number of restarts
                                    if (client.mainLogic != null && !client.isInCall()
                                            && (restarts < 1L || sinceLastRestart > 60000L * restarts * restarts * restarts)) {
                                        if (client.logLevel >= 2) {
                                            client.log(2, "EVENT,restart sipstack on server address change");
                                        }
                                        client.mainLogic.restartSipStack(true);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    client.log(5, "EVENT,async task no dns lookup parameter g");
                    break;
                }

                case 46: {  // MATASK_DELAYEDSTARTUPTASKS
                    // The startup steps run only if nothing stopped the task during the 2.5 s
                    // wait; otherwise taskResult stays 0.
                    if (waitAlive(2500L)) {
                        taskResult = 1;
                        SipEngine engine = client.sipEngine;
                        // delayedStartup is called only when the engine has no accounts.
                        if (engine != null && engine.accountCount < 1) {
                            MainLogic mainLogic = client.mainLogic;
                            if (mainLogic != null) mainLogic.delayedStartup();
                        }
                        // Six stderr log files are deleted if present. taskResult becomes 2 when
                        // at least one was found.
                        if (client.fileExists("webphone_ns_lin64.bin.stderr.log")) {
                            client.deleteFile("webphone_ns_lin64.bin.stderr.log");
                            taskResult = 2;
                        }
                        if (client.fileExists("webphone_lin64.bin.stderr.log")) {
                            client.deleteFile("webphone_lin64.bin.stderr.log");
                            taskResult = 2;
                        }
                        if (client.fileExists("webphone_ns_lin32.bin.stderr.log")) {
                            client.deleteFile("webphone_ns_lin32.bin.stderr.log");
                            taskResult = 2;
                        }
                        if (client.fileExists("webphone_lin32.bin.stderr.log")) {
                            client.deleteFile("webphone_lin32.bin.stderr.log");
                            taskResult = 2;
                        }
                        if (client.fileExists("webphone_ns_lin.bin.stderr.log")) {
                            client.deleteFile("webphone_ns_lin.bin.stderr.log");
                            taskResult = 2;
                        }
                        if (client.fileExists("webphone_lin.bin.stderr.log")) {
                            client.deleteFile("webphone_lin.bin.stderr.log");
                            taskResult = 2;
                        }
                        int mode = client.mediaMode;
                        if (mode == 2) {
                            int platform = client.platformType;
                            if (platform != 0 && platform != 1 && platform != 3 && platform != 2 && platform != 5) {
                                int os = AppConstants.osType;
                            }
                        }
                        if (mode == 2) {
                            int os = AppConstants.osType;
                            if (os < 0 || os > 2) {
                                boolean debug = AppConstants.debugMode;
                            }
                        }
                    }
                    break;
                }

                case 50: {  // MATASK_STOPBUFFEREDREADER
                    Object reader = objParam;
                    if (reader != null) {
                        // Errors from close are ignored, and objParam is cleared afterwards.
                        try {
                            ((BufferedReader) reader).close();
                        } catch (Throwable t) {
                        }
                        objParam = null;
                    }
                    break;
                }

                case 51: {  // MATASK_PROCESSDESTROY
                    Process process = (Process) objParam;
                    objParam = null;
                    // The process is destroyed with false as the second argument. Tasks 31, 32 and
                    // 52 pass true.
                    if (process == null) break;
                    client.destroyProcess(process, false);
                    break;
                }

                case 52: {  // MATASK_PROCESSDESTROY2
                    Process process = (Process) objParam;
                    objParam = null;
                    if (process != null) {
                        try {
                            // The protected process is left alone. Any other live process gets 5 s
                            // to exit by itself before it is killed by the name in strParam1 (when
                            // given) and destroyed with true.
                            if (client.protectedProcess != process && client.isProcessAlive(process)) {
                                waitAlive(5000L);
                                if (client.protectedProcess != process && client.isProcessAlive(process)) {
                                    if (client.logLevel >= 9) {
                                        client.log(9, "EVENT,force terminate process " + strParam1);
                                    }
                                    if (strParam1.length() > 0) client.killProcessByName(strParam1);
                                    client.destroyProcess(process, true);
                                }
                            }
                        } catch (Throwable t) {
                        }
                        // If this process was the protected one, the protection is cleared.
                        if (client.protectedProcess == process) client.protectedProcess = null;
                    }
                    break;
                }

                // Codes without a case, such as 1 and 20, end the switch without doing anything.
                default:
                    break;
            }

            // The finish log shows the duration in ms, taskResult and taskAnswer. It is skipped
            // when client was cleared by tasks 10 to 13.
            if (client != null && client.logLevel >= 5) {
                StringBuilder builder = new StringBuilder();
                // As in the start log, the file-writing task omits strParam1 from the finish line.
                if (taskType == 29) {
                    builder.append("EVENT,async task ");
                    builder.append(taskName(taskType));
                    builder.append(" finished in ");
                    builder.append(AppConstants.longStr(AppConstants.now() - taskStart));
                    builder.append(" msec with ");
                    builder.append(AppConstants.intStr(taskResult));
                    builder.append(" ");
                    builder.append(taskAnswer);
                    builder.append(" (pb: ");
                    builder.append(AppConstants.boolStr(ringing));
                    builder.append(" pi2: ");
                    builder.append(AppConstants.intStr(intParam2));
                    builder.append(" pi1: ");
                    builder.append(AppConstants.intStr(intParam1));
                    builder.append(" p1: ");
                    builder.append(strParam2);
                    builder.append(")");
                } else {
                    builder.append("EVENT,async task ");
                    builder.append(taskName(taskType));
                    builder.append(" finished in ");
                    builder.append(AppConstants.longStr(AppConstants.now() - taskStart));
                    builder.append(" msec with ");
                    builder.append(AppConstants.intStr(taskResult));
                    builder.append(" ");
                    builder.append(taskAnswer);
                    builder.append(" (pb: ");
                    builder.append(AppConstants.boolStr(ringing));
                    builder.append(" pi1: ");
                    builder.append(AppConstants.intStr(intParam1));
                    builder.append(" pi2: ");
                    builder.append(AppConstants.intStr(intParam2));
                    builder.append(" p1: ");
                    builder.append(strParam1);
                    builder.append(" p2: ");
                    builder.append(strParam2);
                    builder.append(")");
                }
                client.log(5, builder.toString());
            }

        } catch (Throwable t) {
            try {
                // Any Throwable thrown by a task is logged at level 2, provided a client is still
                // set.
                if (client != null) {
                    client.logError(2, "MAsyncTask", t);
                }
            } catch (Throwable t2) {
                return;
            }
        }

        try {
            // The closing cancel() marks the task as finished and wakes any thread waiting on this
            // task's wait lock.
            cancel();
        } catch (Throwable t) {
        }
    }
}
