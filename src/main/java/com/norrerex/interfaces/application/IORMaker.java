package com.norrerex.interfaces.application;

/**
 * Turns object references into IOR strings.
 */
public interface IORMaker
{
    String object_to_string(org.omg.CORBA.Object reference);
}
