/*
 * Stand-in for the vendor transport client library's Configuration, which no registry serves.
 * It keeps what ESTranportClient sets; the secure-mode flags are kept but not acted on.
 */
package com.huawei.fusioninsight.elasticsearch.transport.common;

import java.util.Set;

import org.elasticsearch.common.transport.TransportAddress;

public class Configuration
{
    private String clusterName;

    private Set<TransportAddress> transportAddress;

    private boolean secureMode;

    private boolean sniff;

    private boolean sslEnabled;

    private String customJaasPath;

    public String getClusterName()
    {
        return clusterName;
    }

    public void setClusterName(String clusterName)
    {
        this.clusterName = clusterName;
    }

    public Set<TransportAddress> getTransportAddress()
    {
        return transportAddress;
    }

    public void setTransportAddress(Set<TransportAddress> transportAddress)
    {
        this.transportAddress = transportAddress;
    }

    public boolean isSecureMode()
    {
        return secureMode;
    }

    public void setSecureMode(boolean secureMode)
    {
        this.secureMode = secureMode;
    }

    public boolean isSniff()
    {
        return sniff;
    }

    public void setSniff(boolean sniff)
    {
        this.sniff = sniff;
    }

    public void setSslEnabled(boolean sslEnabled)
    {
        this.sslEnabled = sslEnabled;
    }

    public void setCustomJaasPath(String customJaasPath)
    {
        this.customJaasPath = customJaasPath;
    }
}
