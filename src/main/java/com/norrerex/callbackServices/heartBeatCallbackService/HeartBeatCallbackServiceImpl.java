/*
 * Keeps one reference-counted heart-beat registration per CAS source name and pings each
 * registered consumer on a timer, dropping any consumer whose ping fails. create reads its
 * settings from the home object, builds the bucket lists and busy flags, and starts a control
 * thread. Each pulse interval that thread schedules a ProcessBucketCommand on the thread pool. The
 * command takes the next bucket that is not busy, copies its list, calls acceptHeartBeat on every
 * consumer in it, and on failure deletes the record and deregisters every callback for that source
 * through the SMS registrar. Register, deregister and bucket selection all change the shared maps,
 * lists and flags while holding this service object's monitor. create must run before any
 * registration, because it allocates those structures.
 */
package com.norrerex.callbackServices.heartBeatCallbackService;

import com.norrerex.domain.util.TimeServiceWrapper;
import com.norrerex.exceptions.AuthorizationException;
import com.norrerex.exceptions.CommunicationException;
import com.norrerex.exceptions.DataValidationException;
import com.norrerex.exceptions.SystemException;
import com.norrerex.idl.clientCallbackServices.HeartBeatConsumer;
import com.norrerex.idl.clientCallbackServices.HeartBeatConsumerHelper;
import com.norrerex.idl.cmiAdmin.HeartBeatStruct;
import com.norrerex.infrastructureServices.foundationFramework.BObject;
import com.norrerex.infrastructureServices.foundationFramework.utilities.Log;
import com.norrerex.interfaces.callbackServices.HeartBeatCallbackService;
import com.norrerex.server.util.ObjectResolver;
import com.norrerex.status.util.SMSRegistrar;
import com.norrerex.util.InvalidThreadPoolStateException;
import com.norrerex.util.ThreadCommand;
import com.norrerex.util.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class HeartBeatCallbackServiceImpl extends BObject
        implements HeartBeatCallbackService {

    /**
     * Returned by getLiveBucket when every bucket is busy, and held by a new record until
     * addRegistration assigns its bucket.
     */
    public static final int NULL_BUCKET = -1;       /* no buckets available */
    public static final int NUM_THREADS = 10;       /* number of available threads */
    public static final int NUM_BUCKETS = 10;       /* number of HB lists */
    /**
     * Pulse interval and timeout are in milliseconds; like the counts above, they are only
     * defaults that create replaces when a home object is found.
     */
    public static final int PULSE_INTERVAL = 30000; /* interval between heart beat pulses */
    public static final int HB_TIMEOUT = 25000;     /* HeartBeat method timeout value */

    /* verbose logging to give event for N verification check intervals */
    public static final int PACEMAKER_INTERVAL = 100; /* enabled when non-zero */

    /**
     * One record per CAS source name, holding the consumer being pinged, the index of the bucket
     * list that contains the record, and how many registrations for that name are still
     * outstanding.
     */
    private class RegistrationRecord {
        private String regName;
        private HeartBeatConsumer regConsumer;
        private int regBucketId;
        private int regCount;

        public RegistrationRecord(String casName, HeartBeatConsumer callBack) {
            regName = casName;
            regConsumer = callBack;
            regBucketId = NULL_BUCKET;
            regCount = 0;
        }
        public String getName() {
            return regName;
        }
        public HeartBeatConsumer getConsumer() {
            return regConsumer;
        }
        public void setConsumer(HeartBeatConsumer newConsumer) {
            regConsumer = newConsumer;
        }
        public int getBucket() {
            return regBucketId;
        }
        public void setBucket(int newBucketId) {
            regBucketId = newBucketId;
        }
        public synchronized int getCount() {
            return regCount;
        }
        /**
         * The count methods lock the record itself, so they stay consistent even outside the outer
         * monitor.
         */
        public synchronized int incrementCount() {
             regCount++;
             return regCount;
        }
        public synchronized int decrementCount() {
             regCount--;
             return regCount;
        }
    }

    private int numBuckets = NUM_BUCKETS;
    private int numThreads = NUM_THREADS;
    private int pulseInterval = PULSE_INTERVAL; /* interval between heart beat pulses */
    private int heartBeatTimeout = HB_TIMEOUT;  /* HB method call timeout value */
    private int pacemakerInterval = PACEMAKER_INTERVAL; /* verbose interval, enabled when non-zero */
    /**
     * Rewritten by housekeeping after every add and delete.
     */
    private int lowBucket = 0;                   /* bucket where next registration should go */
    private boolean [] busyBuckets;         /* tracks which buckets are being processed */
    /**
     * Each list holds the RegistrationRecords of one bucket; ProcessBucketCommand iterates over a
     * clone, so these lists can change while a bucket is being pinged.
     */
    private ArrayList [] processingBuckets; /* list is re-used across processing runs */
    private HashMap heartBeatRegistrations; /* this hashmap is used to see if a casName has been added before */
    /**
     * create sets this to numBuckets - 1, so the first getLiveBucket call wraps to bucket 0.
     */
    private int liveBucket = NULL_BUCKET;   /* tracks the last processing bucket sent to the executor */
    private boolean verboseLogging = false; /* flag for verbose logging on verbose interval */
    private int pacemaker = 0;              /* tracks number of times relative to verbose interval */
    /**
     * Set to twice the bucket count; one bucket is processed per pulse, so one verbose window
     * covers every bucket twice, e.g. 20 executes for 10 buckets.
     */
    private int verboseCount;               /* number of verifications logged verbosely per pacemaker cycle */

    private ThreadPool threadPool;

    /**
     * These are static and shared by every instance; myHome is looked up only by the first create
     * that finds it null.
     */
    private static SMSRegistrar smsRegistrar;
    private static HeartBeatCallbackServiceHomeImpl myHome;
    private static String myOrbName;

    public void create(String name) {
        super.create(name);
        if (myHome == null) {
            myHome = (HeartBeatCallbackServiceHomeImpl) getBOHome();
        }
        if (myHome != null) {
            numBuckets = myHome.getNumberOfSchedulingBuckets();
            numThreads = myHome.getNumberOfSchedulingThreads();
            pulseInterval = myHome.getHeartBeatRate();
            heartBeatTimeout = myHome.getHeartBeatTimeout();
            pacemakerInterval = myHome.getVerboseLoggingInterval();
        }
        // Bucket count is raised to at least the thread count, e.g. 4 buckets with 10 threads
        // becomes 10 buckets.
        if (numBuckets < numThreads) {
            Log.alarm (this, "Scheduling Bucket Count:"+numBuckets+
                " cannot be less than Scheduling Thread count:"+numThreads);
            Log.alarm (this, "Scheduling Bucket Count set to Scheduling Thread count:"+numThreads);
            numBuckets = numThreads;
        }
        verboseLogging = (0 != pacemakerInterval);
        liveBucket = numBuckets - 1;
        verboseCount = 2 * numBuckets;
        Log.information (this, "HeartBeatCallbackServiceImpl parameters: Scheduling Bucket Count:"+numBuckets);
        Log.information (this, "HeartBeatCallbackServiceImpl parameters: Scheduling Bucket Threads:"+numThreads);
        Log.information (this, "HeartBeatCallbackServiceImpl parameters: Scheduling Bucket Interval:"+pulseInterval+" (millis)");
        Log.information (this, "HeartBeatCallbackServiceImpl parameters: HeartBeat Method Timout:"+heartBeatTimeout+" (millis)");
        if (true == verboseLogging) {
            Log.information (this, "HeartBeatCallbackServiceImpl parameters: Verbose Logging: ON");
            Log.information (this, "HeartBeatCallbackServiceImpl parameters: Verbose Logging Interval:"+pacemakerInterval);
            // Starting one above verboseCount means the first execute decrements to verboseCount,
            // logs the verbose-mode banner, and the following verboseCount executes log per
            // bucket.
            pacemaker = verboseCount + 1;
        }
        else
        {
            Log.information (this, "HeartBeatCallbackServiceImpl parameters: Verbose Logging: OFF");
        }
        myOrbName = System.getProperty("ORB.OrbName");
        smsRegistrar = SMSRegistrar.find();
        heartBeatRegistrations = new HashMap();
        busyBuckets = new boolean [numBuckets];
        processingBuckets = new ArrayList[numBuckets];
        for (int i = 0; i < numBuckets; i++) {
            busyBuckets [i] = false;
            processingBuckets [i] = new ArrayList();
        }
        // The pool and control thread are created last, after the buckets and map they read
        // already exist.
        threadPool = new ThreadPool (numThreads, "HeartBeatCallbackService");
        ControlThread controlThread = new ControlThread ();
        controlThread.start ();
    }

    public HeartBeatCallbackServiceImpl() {
    }

    /**
     * Only casSource identifies the registration; userId is not used here.
     */
    public void registerHeartBeatCallback(String userId, HeartBeatConsumer heartBeatConsumer, String casSource) throws SystemException, CommunicationException, DataValidationException, AuthorizationException
    {
        addRegistration (casSource, heartBeatConsumer);
        return;
    }

    /**
     * Swaps in a consumer resolved through ObjectResolver with the call timeout; if that throws,
     * the exception is logged and the original consumer is returned, so registration still
     * succeeds, just without the timeout.
     */
    private HeartBeatConsumer setHeartBeatTimeout(HeartBeatConsumer heartBeatConsumer, int timeoutValue) {
        String helperName = HeartBeatConsumerHelper.class.getName();
        HeartBeatConsumer returnConsumer;

        try {
            returnConsumer = (HeartBeatConsumer) ObjectResolver.resolveObject(heartBeatConsumer, helperName, timeoutValue);
        }
        catch (Exception e) {
            Log.alarm (this, "ObjectResolver.resolveObject with HelperClassName: "+helperName+", caught exception: "+e.toString());
            Log.exception (this, e);
            returnConsumer = heartBeatConsumer;
        }
        return returnConsumer;
    }

    /**
     * The record is found by casSource alone; the consumer argument is passed along but
     * removeRegistration never compares it.
     */
    public void deregisterHeartBeatCallback(String userId, HeartBeatConsumer heartBeatConsumer, String casSource, short deregistrationMode, String message) throws SystemException, CommunicationException, DataValidationException, AuthorizationException {
        removeRegistration (casSource, heartBeatConsumer);
        return;
    }

/*
 * pulse a heart beat to a CAS client by calling acceptHeartBeat on its HeartBeatConsumer;
 * returns false when the call fails.
 */

    private boolean testHeartBeat(String userId, HeartBeatConsumer heartBeatConsumer, String casSource) {

        if (Log.isDebugOn()) {
            Log.debug(this,"Testing HeartBeat:"+casSource);
        }
        HeartBeatStruct casHeartBeat = new HeartBeatStruct ();
        casHeartBeat.pulseInterval = pulseInterval;
        // Callers pass the ORB name here, so the request ID is the ORB name rather than a user.
        casHeartBeat.requestID = new String (userId);
        casHeartBeat.currentDate = TimeServiceWrapper.toDateStruct();
        casHeartBeat.currentTime = TimeServiceWrapper.toTimeStruct();
        // test the heart beat
        try {
            // Any exception, including one from the timeout set by setHeartBeatTimeout, is treated
            // as a failed heart beat.
            heartBeatConsumer.acceptHeartBeat(casHeartBeat, userId);
            return true;
        } 
        catch (Exception e) {
            Log.exception(this, e);
            return false;
        }
    }

/* acquire lock on 'this' Service Object to make changes to the registrations data structures */

    private synchronized RegistrationRecord getRegistration (String casSource) {
        return (RegistrationRecord) heartBeatRegistrations.get (casSource);
    }

    /**
     * For a new name the record goes into lowBucket and the count starts at 1; for a name already
     * present only the count goes up, and the consumer passed in is not stored, so the first
     * consumer keeps receiving the pings.
     */
    private synchronized RegistrationRecord addRegistration (String casSource, HeartBeatConsumer heartBeatConsumer) {
        RegistrationRecord registration = getRegistration (casSource);
        if (registration == null) {

            registration = new RegistrationRecord (casSource, heartBeatConsumer);

            /* add the registration reference to the lowest bucket */

            registration.setBucket(lowBucket);
            Log.information (this, "HeartBeatRegistration: newRegistration casName:"+casSource+" bucket:"+lowBucket);
            processingBuckets [lowBucket].add (registration);

            /* add HeartBeatConsumer to the HeartBeatHashMap, one HB registration even with multiple callbacks*/

            heartBeatRegistrations.put (casSource, registration);

            /* wrap the registration consumer in an Object Resolver and set the CORBA timeout value */

            HeartBeatConsumer localHBConsumer = setHeartBeatTimeout(heartBeatConsumer, heartBeatTimeout);
            registration.setConsumer(localHBConsumer);
            registration.incrementCount();
            Log.information (this, "Adding heartbeat:" + casSource);

            /* pick the least loaded bucket for the next registration */

            housekeeping();
        }
        else {
            int cnt = registration.incrementCount();
            Log.information (this, "Incrementing heartbeat ref count: " + casSource + " to " + cnt);
        }
        return registration;
    }
    
    private synchronized void removeRegistration(String casSource, HeartBeatConsumer heartBeatConsumer) {
        RegistrationRecord registration = getRegistration (casSource);
        if (registration == null) {
            Log.alarm (this, "Failed to find heartbeat registration to delete:" + casSource);
        }
        else {
            int cnt = registration.decrementCount();
            // Using <= rather than == also removes a record whose count has somehow dropped below
            // zero.
            if(0 >= cnt) {
                Log.information (this, "Removing heartbeat registration:" + casSource);
                deleteRegistration(registration);
            }
            else {
                Log.information (this, "Decrementing heartbeat ref count:" + casSource + " to " + cnt);
            }
        }
    }

    /**
     * Removes the record from the map and the first entry with the same name from its bucket list,
     * whatever its count; it is reached both from removeRegistration and from a failed heart beat.
     */
    private synchronized void deleteRegistration(RegistrationRecord registration) {
        String casName = registration.getName();
        int heartBeatBucketForDelete = registration.getBucket();
        Log.debug (this, "deleteRegistration casName:" + casName +" bucket:"+heartBeatBucketForDelete);
        heartBeatRegistrations.remove(casName);
        // Matching is by name, not by object identity, and the loop stops after the first match.
        for (Iterator delIter = processingBuckets[heartBeatBucketForDelete].iterator(); delIter.hasNext(); ) {
            RegistrationRecord delReg;
            try {
                delReg = (RegistrationRecord) delIter.next();
            }
            catch (NoSuchElementException nse) {
                Log.debug (this, "deleteRegistration: unexpected NoSuchElementException in remove:" + casName + " bucket:"+heartBeatBucketForDelete+" - returning early");
                return;
            } 
            String bucketCasName = delReg.getName();
            Log.debug (this, "deleteRegistration: bucket:"+heartBeatBucketForDelete+" name:" + bucketCasName);
            if (bucketCasName.equals(casName)) {
                try {
                    delIter.remove();
                }
                catch (Exception e) {
                    Log.debug (this, "deleteRegistration: unexpected in remove:" + casName + " bucket:"+heartBeatBucketForDelete+" - returning early");
                    Log.exception (this, e);
                    return;
                }
                break;
            }
        }
        Log.debug (this, "deleteRegistration: removed:" + casName + " bucket:"+heartBeatBucketForDelete);

        /* pick the least loaded bucket for the next registration */

        housekeeping();
    }

    /**
     * Any empty bucket wins at once; otherwise the smallest list wins, and ties go to the lowest
     * index, e.g. sizes [3,2,2,5] give bucket 1.
     */
    private synchronized void housekeeping() {
        int lowCount = Integer.MAX_VALUE;

        for (int i = 0; i < numBuckets; i++) {
            if (processingBuckets[i].isEmpty()) {
                lowCount = 0;
                lowBucket = i;
                break;
            }
            if (processingBuckets[i].size() < lowCount) {
                lowCount = processingBuckets[i].size();
                lowBucket = i;
            }
        }
    }

    /**
     * Round-robin over the buckets, starting after the last one handed out; e.g. with 3 buckets,
     * liveBucket 2 and bucket 0 busy, it checks 0, then returns 1. The starting bucket is itself
     * checked last, and if all are busy liveBucket ends back at its starting value.
     */
    private synchronized int getLiveBucket() {
        boolean done = false;
        int returnBucket = NULL_BUCKET;
        int startingBucket = liveBucket;
        while (false == done) {
            liveBucket = ++liveBucket % numBuckets;
            if (false == busyBuckets [liveBucket]) {
                returnBucket = liveBucket;
                done = true;
                break;
            }
            if (liveBucket == startingBucket) {
                done = true;
                returnBucket = NULL_BUCKET;
                break;
            }
        }
        return returnBucket;
    }

    public class ControlThread extends Thread {
        public void run () {
            // An InterruptedException is only logged; the loop then goes on to the next sleep.
            while (true) {
                try {
                    // Exactly one command is scheduled per interval and each command handles one
                    // bucket, so a given bucket is pinged once every numBuckets intervals, e.g. 10
                    // × 30000 ms = 300 seconds.
                    sleep(pulseInterval);
                    ProcessBucketCommand processBucketCommand = new ProcessBucketCommand();
                    try {
                        threadPool.schedule (processBucketCommand);
                    }
                    catch (InvalidThreadPoolStateException e) {
                        Log.debug ("HeartBeatCallback Service InavlidThreadPoolState ...");
                        e.printStackTrace ();
                    }
                 }
                 catch (InterruptedException ie ) {
                     Log.debug ("HeartBeatCallback Service Control thread exiting ...");
                 }
            }
        }
    }

/*
 * Scheduled by the control thread once per pulse interval. Tests every registration
 * in the next non-busy bucket, marking that bucket busy while it is processed, and
 * removes registrations whose heart beat fails.
 */

    public class ProcessBucketCommand extends ThreadCommand {
        public void execute() {
            int thisBucket = getLiveBucket ();
            if (NULL_BUCKET == thisBucket) {
                Log.alarm ("HeartBeat ProcessBucket: ALL BUCKETS BUSY - skipping this time slice");
                return;
            }
            ArrayList listToTest;
            HeartBeatConsumer heartBeatConsumer;
            String casName;
            // pacemaker counts down by one per execute and at 0 resets to pacemakerInterval +
            // verboseCount; e.g. with 100 and 20 it resets to 120, logs the banner at 20, and logs
            // each bucket while it runs 19 down to 0.
            synchronized (HeartBeatCallbackServiceImpl.this) {
                if (true == verboseLogging) {
                    if (pacemaker > 0) {
                        pacemaker--;
                    }
                    else {
                        pacemaker = pacemakerInterval + verboseCount;
                    }
                    if (verboseCount == pacemaker) {
                        Log.information ("HeartBeatService in verbose mode for "+verboseCount+" verifications");
                    }
                    if (verboseCount > pacemaker) {
                        Log.information ("HeartBeat ProcessBucket execute for Bucket:"+thisBucket + "-thread:"+Thread.currentThread());
                    }
                }
                // Cloning and marking the bucket busy in the same locked block stops another pool
                // thread from getting this bucket through getLiveBucket, and it lets the slow
                // remote calls below run without holding the monitor.
                listToTest = (ArrayList) processingBuckets [thisBucket].clone ();
                busyBuckets [thisBucket] = true;
            }
            try {
            for (Iterator i = listToTest.iterator(); i.hasNext();) {
                RegistrationRecord registration = (RegistrationRecord) i.next ();
                heartBeatConsumer = registration.getConsumer();
                casName = registration.getName();
                if (testHeartBeat(myOrbName, heartBeatConsumer, casName)) {
                    if ((true == verboseLogging) && (verboseCount > pacemaker))
                    {
                        Log.information ("heartbeat OK:"+casName);
                    }
                }
                else
                {
                    Log.information ("heartbeat failure:"+casName);
                    Log.information ("Removing heartbeat registration:"+casName);
                    // A failed ping deletes the record no matter how many registrations it counts,
                    // then drops all of that source's user callbacks.
                    deleteRegistration(registration);
                    smsRegistrar.deregisterAllUserCallbacks(casName,(short) 1,"Heartbeat failure");
                }
            }
            }
            finally {
            // This runs in finally so the bucket is freed even if a ping or a deregistration
            // throws; otherwise getLiveBucket would skip it for good.
            synchronized (HeartBeatCallbackServiceImpl.this) {
                busyBuckets [thisBucket] = false;
            }
            }
        }
        /**
         * This command does nothing on completion.
         */
        public void complete() {
        }
    }
}
