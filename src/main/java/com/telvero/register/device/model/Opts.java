package com.telvero.register.device.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The capture options of a PidOptions request; every attribute is optional and stays null when absent.
 */
@Root(name = "Opts", strict = false)
public class Opts {

    /**
     * Counts and types are kept as text, so callers must parse them and handle null or non-numeric
     * values.
     */
    @Attribute(name = "fCount", required = false)
    public String fCount;

    @Attribute(name = "fType", required = false)
    public String fType;

    @Attribute(name = "iCount", required = false)
    public String iCount;

    @Attribute(name = "iType", required = false)
    public String iType;

    @Attribute(name = "pCount", required = false)
    public String pCount;

    @Attribute(name = "pType", required = false)
    public String pType;

    @Attribute(name = "format", required = false)
    public String format;

    @Attribute(name = "pidVer", required = false)
    public String pidVer;

    /**
     * timeout is text as well and must be parsed before use.
     */
    @Attribute(name = "timeout", required = false)
    public String timeout;

    @Attribute(name = "otp", required = false)
    public String otp;

    @Attribute(name = "wadh", required = false)
    public String wadh;

    @Attribute(name = "posh", required = false)
    public String posh;

    /**
     * CryptoHelper.checkEnvironment accepts P, PP or S here, and treats null or empty as the
     * configured environment.
     */
    @Attribute(name = "env", required = false)
    public String env;

    /**
     * The getters return the raw attribute text, or null when the attribute is absent.
     */
    public String getFCount() {
        return fCount;
    }

    public String getFType() {
        return fType;
    }

    public String getICount() {
        return iCount;
    }

    public String getIType() {
        return iType;
    }

    public String getPCount() {
        return pCount;
    }

    public String getPType() {
        return pType;
    }

    public String getFormat() {
        return format;
    }

    public String getPidVer() {
        return pidVer;
    }

    public String getTimeout() {
        return timeout;
    }

    public String getOtp() {
        return otp;
    }

    public String getWadh() {
        return wadh;
    }

    public String getPosh() {
        return posh;
    }

    public String getEnv() {
        return env;
    }
}
