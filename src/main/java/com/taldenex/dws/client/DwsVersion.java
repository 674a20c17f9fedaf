/*
 * Holds seven strings that describe the server's version, each null until its setter runs. Nothing
 * here parses, checks or compares them, so the code that fills the object decides their format.
 */
package com.taldenex.dws.client;

/**
 * The server's version, parsed from version().
 */
public class DwsVersion {
    private String pgVersion;

    private String gaussVersion;

    private String buildVersion;

    private String compiledTime;

    private String compiledVersion;

    private String lastMr;

    private String type;

    /**
     * The accessors below read and write the fields directly, with no conversion, check or
     * fallback value.
     */
    public String getPgVersion() {
        return pgVersion;
    }

    public void setPgVersion(String pgVersion) {
        this.pgVersion = pgVersion;
    }

    public String getGaussVersion() {
        return gaussVersion;
    }

    public void setGaussVersion(String gaussVersion) {
        this.gaussVersion = gaussVersion;
    }

    public String getBuildVersion() {
        return buildVersion;
    }

    public void setBuildVersion(String buildVersion) {
        this.buildVersion = buildVersion;
    }

    public String getCompiledTime() {
        return compiledTime;
    }

    public void setCompiledTime(String compiledTime) {
        this.compiledTime = compiledTime;
    }

    public String getCompiledVersion() {
        return compiledVersion;
    }

    public void setCompiledVersion(String compiledVersion) {
        this.compiledVersion = compiledVersion;
    }

    public String getLastMr() {
        return lastMr;
    }

    public void setLastMr(String lastMr) {
        this.lastMr = lastMr;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
