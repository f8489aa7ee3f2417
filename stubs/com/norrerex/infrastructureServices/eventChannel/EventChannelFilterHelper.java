// Stand-in for the event channel client: publishes a consumer's IOR as <channel.directory>/<channel>.ior
// so that the back end can push events to it, and keeps the channel keys (filter constraints) in force.
package com.norrerex.infrastructureServices.eventChannel;

import com.norrerex.infrastructureServices.foundationFramework.FoundationFramework;
import com.norrerex.infrastructureServices.foundationFramework.POAHelper;
import com.norrerex.infrastructureServices.foundationFramework.utilities.Log;
import com.norrerex.util.ChannelKey;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.omg.PortableServer.Servant;

public class EventChannelFilterHelper
{
    public static final String DIRECTORY_PROPERTY = "channel.directory";

    /** channel key -> number of adds not yet removed */
    private final Map<ChannelKey, Integer> constraints = new HashMap<>();
    private String channelName;

    public EventChannelFilterHelper()
    {
    }

    public void connectConsumer(String channelName, String interfaceRepId, Servant consumer) throws Exception
    {
        String directoryName = System.getProperty(DIRECTORY_PROPERTY);
        if (directoryName == null)
        {
            throw new IllegalStateException("System property " + DIRECTORY_PROPERTY + " is not set");
        }
        org.omg.CORBA.Object reference = POAHelper.reference(consumer);
        Path directory = Files.createDirectories(Paths.get(directoryName));
        Path file = directory.resolve(channelName + ".ior");
        Files.writeString(file, FoundationFramework.getInstance().getOrb().object_to_string(reference));
        this.channelName = channelName;
        Log.information(this, "connected " + interfaceRepId + " consumer to channel " + channelName + ": " + file);
    }

    public synchronized void addConstraint(ChannelKey key)
    {
        int count = constraints.merge(key, 1, Integer::sum);
        Log.information(this, "channel " + channelName + " addConstraint " + key + " count:" + count);
    }

    public synchronized void removeConstraint(ChannelKey key)
    {
        Integer count = constraints.computeIfPresent(key, (k, c) -> c > 1 ? c - 1 : null);
        Log.information(this, "channel " + channelName + " removeConstraint " + key + " count:" + (count == null ? 0 : count));
    }
}
