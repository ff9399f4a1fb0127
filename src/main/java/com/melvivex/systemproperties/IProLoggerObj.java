/*
 * Holds one pending log entry: the file path and the text to append to it.
 */
package com.melvivex.systemproperties;

public class IProLoggerObj{
    public String path;
    public String log;
    public IProLoggerObj(String path, String log)
    {
        this.path = path;
        this.log = log;
    }
}
