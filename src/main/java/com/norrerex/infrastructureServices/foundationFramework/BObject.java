package com.norrerex.infrastructureServices.foundationFramework;

/**
 * Base of the business objects: a named object kept by its home.
 */
public class BObject
{
    private String name;
    private BOHome home;

    public BObject()
    {
    }

    /**
     * Names the object; subclasses extend it to set themselves up.
     */
    public void create(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public BOHome getBOHome()
    {
        return home;
    }

    public void setBOHome(BOHome home)
    {
        this.home = home;
    }
}
