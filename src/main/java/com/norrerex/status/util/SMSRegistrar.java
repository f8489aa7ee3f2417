/*
 * Tracks which users have order or quote callbacks registered with the session management service,
 * and forwards each new registration or removal to that service once per user and type. A
 * process-wide instance from find() holds two maps from user id to the casSource that registered
 * it, and every read or write of a map happens under a lock on that map. registerUserCallbackType
 * and deregisterUserCallbackType act on one user. deregisterAllUserCallbacks drops every user tied
 * to one casSource, and dump renders both maps as text.
 */
package com.norrerex.status.util;

import com.norrerex.exceptions.AuthorizationException;
import com.norrerex.exceptions.CommunicationException;
import com.norrerex.exceptions.DataValidationException;
import com.norrerex.exceptions.SystemException;
import com.norrerex.exceptions.TransactionFailedException;
import com.norrerex.infrastructureServices.foundationFramework.FoundationFramework;
import com.norrerex.infrastructureServices.foundationFramework.utilities.Log;
import com.norrerex.infrastructureServices.sessionManagementService.SessionManagementServiceV2;
import com.norrerex.util.ExceptionBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public class SMSRegistrar
{
    private SessionManagementServiceV2 sms;
    /**
     * Each map goes from user id to the casSource given at registration; the map object itself is
     * the monitor for all access to it.
     */
    private Map orderSubscribers, quoteSubscribers;
    private String feSource;

    /**
     * Set once in the constructor from the spowRolloutInProgress system property; when true, each
     * new registration is sent to the service twice.
     */
    private boolean spowRolloutInProgress = false;

    public void registerUserCallbackType(
        String user, short callbackType, String casSource)
        throws DataValidationException, CommunicationException,
               SystemException, AuthorizationException,
               TransactionFailedException
    {
        Log.information("registerUserCallbackType: userId:" + user + 
                " callbackType:" + callbackType + " casSource:" + casSource);

        // callback type 0 = order subscriptions, 1 = quote subscriptions
        Map subscribers = 
            callbackType == 0 ? orderSubscribers :
            callbackType == 1 ? quoteSubscribers :
            null;

        // Any callbackType other than 0 or 1 is rejected before any lock is taken or the service
        // is called.
        if (subscribers == null)
        {
            throw ExceptionBuilder.dataValidationException(
                "Invalid callbackType " + callbackType, 0);
        }

        synchronized (subscribers)
        {
            // A user already present is skipped, so a repeat call makes no service call and keeps
            // the casSource from the first registration, even if a different one is passed now.
            if (!subscribers.containsKey(user))
            {
                Log.information("registering with SMS");
                sms.registerUserCallbackType(user, callbackType, feSource);

                if (spowRolloutInProgress)
                {
                    Log.information("registering with SMS a second "+
                                                         "time for rollout purpose");
                    sms.registerUserCallbackType(user, callbackType, feSource+"BOGUS");
                }
                // The entry is recorded only after the service calls return, so if either throws,
                // the user stays unregistered here and a later call will try again.
                subscribers.put(user, casSource);
            }
        }
    }

    public void deregisterUserCallbackType(
        String user, short callbackType, String casSource, 
        short deregistrationMode, String message)
        throws DataValidationException, CommunicationException, 
               SystemException, AuthorizationException, 
               TransactionFailedException
    {
        boolean removed = false;
        String logMsg =
            "deregisterUserCallbackType: userId:" + user +
            " callbackType:" + callbackType + " CAS:" + casSource +
            " deregistrationMode:" + deregistrationMode + " FE:" + feSource +
            " message:" + message;

        Log.information(logMsg);
        // callback type 0 = order subscriptions, 1 = quote subscriptions
        Map subscribers = 
            callbackType == 0 ? orderSubscribers :
            callbackType == 1 ? quoteSubscribers :
            null;

        if (subscribers == null)
        {
            throw ExceptionBuilder.dataValidationException(
                "Invalid callbackType " + callbackType, 0);
        }

        synchronized (subscribers)
        {
            // Unknown users are ignored quietly, with no service call and no alarm.
            if (subscribers.containsKey(user))
            {
                subscribers.remove(user);
                removed = true;
                sms.deregisterUserCallbackType(
                    user, callbackType, feSource, deregistrationMode, message);
            }
        }

        // deregistration mode 1 is raised as an alarm
        if (removed && deregistrationMode == 1)
        {
            Log.alarm(logMsg);
        }
    }

    /**
     * Removes every entry in one map whose stored casSource equals casSource, calling the service
     * for each; nothing is thrown to the caller.
     */
    private void deregisterSubscribers(
        String casSource, short deregistrationMode, String message,
        Map subscribers, short callbackType)
    {
        if (Log.isDebugOn())
        {
            Log.debug(
                "deregisterSubscribers: casSource:" + casSource +
                " callbackType:" + callbackType + " deregistrationMode:" +
                deregistrationMode + " message:" + message);
        }
        synchronized (subscribers)
        {
            for (Iterator it = subscribers.keySet().iterator();
                 it.hasNext();)
            {
                String user = null;
                try
                {
                    user = (String)it.next();
                    String cas = (String)subscribers.get(user);
                    // casSource.equals is called on the argument, so a null casSource throws here;
                    // that is caught below and logged once per user.
                    if (casSource.equals(cas))
                    {
                        sms.deregisterUserCallbackType(
                            user, callbackType, feSource, deregistrationMode, 
                            message);
                        // Removal goes through the iterator so the map can change during
                        // iteration, and it happens only after the service call succeeds, so a
                        // user whose deregistration throws stays in the map.
                        it.remove();
                    }
                }
                catch (Exception e)
                {
                    Log.exception(
                        "Error calling deregister from SMS! casSource:" +
                        casSource + " user:" + user + " callbackType:" + 
                        callbackType, e);
                }
            }
        }
    }

    public void deregisterAllUserCallbacks(
        String casSource, short deregistrationMode, String message)
    {
        String logMsg = "deregisterAllUserCallbacks: CAS:" + casSource +
                        " deregistrationMode:" + deregistrationMode +
                        " FE:" + feSource +
                        " message:" + message;
        // Mode 1 is logged as an alarm once for the whole sweep, whether or not any user matches.
        if (deregistrationMode == 1)
        {
            Log.alarm(logMsg);
        }
        else
        {
            Log.information(logMsg);
        }

        // Orders are swept before quotes, and each map is locked separately, so a registration may
        // land in the quote map while the order map is being swept.
        deregisterSubscribers(
            casSource, deregistrationMode, message, orderSubscribers, 
            (short) 0);
        deregisterSubscribers(
            casSource, deregistrationMode, message, quoteSubscribers, 
            (short) 1);
    }

    private String dumpSubscribers(Map subscribers)
    {
        synchronized (subscribers)
        {
            if (subscribers.isEmpty())
            {
                return "(empty)";
            }

            StringBuffer out = new StringBuffer();
            String separator = "";
            // Copying the keys into a TreeSet sorts users, so the output is stable; e.g. entries
            // u2 to c2 and u1 to c1 print as "u1@c1 u2@c2".
            for (Iterator it = (new TreeSet(subscribers.keySet())).iterator();
                 it.hasNext();)
            {
                String user = (String)it.next();
                out.append(separator).append(user).append("@")
                   .append(subscribers.get(user));
                separator = " ";
            }
            return out.toString();
        }
    }

    public String dump()
    {
        StringBuffer out = new StringBuffer();
        // Each map is locked only while its own section is built, so the two sections are not one
        // consistent snapshot.
        out.append(getClass().getName()).append("@").append(hashCode())
           .append(" {\n")
           .append("  orderSubscribers - ").append(
               dumpSubscribers(orderSubscribers)).append("\n")
           .append("  quoteSubscribers - ").append(
               dumpSubscribers(quoteSubscribers)).append("\n")
           .append("}");
        return out.toString();
    }

    private SMSRegistrar()
    {
        sms =
            FoundationFramework
            .getInstance()
            .getSessionManagementServiceV2();
        // feSource is the value sent to the service as the front-end source on every call; it
        // comes from the ORB.OrbName property.
        feSource = System.getProperty("ORB.OrbName");
        orderSubscribers = new HashMap();
        quoteSubscribers = new HashMap();

        String val = System.getProperty("spowRolloutInProgress");
        // The property must read "true" in any case; any other value or an absent property leaves
        // the flag false.
        if (val != null && "true".equalsIgnoreCase(val))
        {
            spowRolloutInProgress = true;
        }
        if (spowRolloutInProgress)
            Log.information("SMSRegistrar: spowRolloutInProgress flag set to true");
        
    }

    private static SMSRegistrar singleton;
    /**
     * Synchronized lazy creation ensures only one instance is built, and the private constructor
     * leaves this method as the only way to get it.
     */
    public static synchronized SMSRegistrar find()
    {
        if (singleton == null)
            singleton = new SMSRegistrar();
        return singleton;
    }
}
