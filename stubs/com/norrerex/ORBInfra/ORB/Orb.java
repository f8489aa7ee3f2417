// Stand-in for the maker's own ORB (ORBInfra): hands every call on to the
// GlassFish ORB that the foundation framework started.
package com.norrerex.ORBInfra.ORB;

import com.norrerex.infrastructureServices.foundationFramework.FoundationFramework;

import org.omg.CORBA.Any;

public class Orb
{
    private static final Orb instance = new Orb();

    private Orb()
    {
    }

    /**
     * @return the one shared Orb of this process
     */
    public static Orb init()
    {
        return instance;
    }

    public Any create_any()
    {
        return FoundationFramework.getInstance().getOrb().create_any();
    }
}
