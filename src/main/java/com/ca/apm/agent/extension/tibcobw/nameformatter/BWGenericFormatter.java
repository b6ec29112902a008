/*
 * Fills the {namespace}, {servicename} and {operationname} placeholders of a metric name from the
 * traced invocation. INameFormatter_format passes a non-null name to replacePlaceholders, which
 * runs one helper per placeholder in a fixed order. Each helper reuses a value cached in the
 * InvocationData under its own key. It calls the overridable getter when that value is absent or
 * equals the matching "Unknown..." sentinel. It then makes the value resource-safe, caches it back
 * and substitutes it. The base getters only log and return the sentinels.
 */
package com.ca.apm.agent.extension.tibcobw.nameformatter;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.StringUtils;

public class BWGenericFormatter implements INameFormatter {

    private final IAgent fAgent;

    public BWGenericFormatter(IAgent agent) {
        this.fAgent = agent;
    }

    /**
     * Replaces the namespace, service name and operation name placeholders
     * in the given name.
     *
     * @param name
     * @param data
     * @return
     */
    private String replacePlaceholders(final String name,
                                   final InvocationData data) {
        String newName;
        // The debug flag is read once per format call and passed to all three helpers.
        final boolean debugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
        // Order matters on failure: a helper whose getter returns null returns only its sentinel,
        // which has no placeholders, so the later helpers leave it unchanged.
        newName = nameSpaceExist(name, data, debugEnabled);
        newName = serviceExist(newName, data, debugEnabled);
        newName = operationExist(newName, data, debugEnabled);
        return newName;
    }

    public IAgent getAgent() {
        return fAgent;
    }

    /**
     * The helpers treat this sentinel like a missing value, so overriding the getter is the only
     * way to get a real namespace.
     */
    public String getNamespace(final InvocationData data) {
        TibcoBWUtils.getLogger().debug(data.toString());
        return "UnknownNamespace";
    }

    public String getOperationName(final InvocationData data) {
        TibcoBWUtils.getLogger().debug(data.toString());
        return "UnknownOperationName";
    }

    public String getWebServiceURI(final InvocationData data) {
        TibcoBWUtils.getLogger().debug(data.toString());
        return "UnknownServiceName";
    }

    /**
     * A null name is returned as null without any lookup.
     */
    public String INameFormatter_format(String name, InvocationData data) {
        if (name != null) {
            name = replacePlaceholders(name, data);
        }
        return name;
    }

    private String nameSpaceExist(String newName, final InvocationData data,
                                  final boolean debugEnabled) {

        String namespaceName;
        // Without the placeholder nothing is looked up or cached, so names that do not use it cost
        // no getter call.
        if (newName.indexOf("{namespace}", 0) >= 0) {
            namespaceName = (String) data
                    .get("com.ca.apm.agent.extension.tibcobw.NamespaceKey");
            // A cached sentinel counts as missing, so data holding "UnknownNamespace" makes every
            // later call ask getNamespace again.
            if (namespaceName == null
                    || (namespaceName.equals("UnknownNamespace"))) {
                namespaceName = getNamespace(data);
                // A null from the getter replaces the entire name, not just the placeholder:
                // "{namespace}|{servicename}" becomes "UnknownNamespace".
                if (namespaceName == null) {
                    return "UnknownNamespace";
                }
            }
            namespaceName = TibcoBWUtils
                    .formatToBeResourceSafe(namespaceName);
            if (debugEnabled) {
                TibcoBWUtils.getLogger().debug(
                        "Found Namespace: " + namespaceName);
            }
            // The already formatted value is cached, so a later call with the same InvocationData
            // skips both the getter and the formatting.
            data.put("com.ca.apm.agent.extension.tibcobw.NamespaceKey",
                    namespaceName);
            newName = StringUtils.replace(newName, "{namespace}",
                    namespaceName);
        }
        return newName;
    }

    private String operationExist(String newName, final InvocationData data,
                                  final boolean debugEnabled) {

        String operationName;
        if (newName.indexOf("{operationname}", 0) >= 0) {
            operationName = (String) data
                    .get("com.ca.apm.agent.extension.tibcobw.OperationNameKey");
            if (operationName == null
                    || operationName.equals("UnknownOperationName")) {
                operationName = getOperationName(data);
                if (operationName == null) {
                    return "UnknownOperationName";
                }
            }
            operationName = TibcoBWUtils
                    .formatToBeResourceSafe(operationName);
            if (debugEnabled) {
                TibcoBWUtils.getLogger().debug(
                        "Found OperationName: " + operationName);
            }
            data.put("com.ca.apm.agent.extension.tibcobw.OperationNameKey",
                    operationName);
            newName = StringUtils.replace(newName, "{operationname}",
                    operationName);
        }

        return newName;
    }

    private String serviceExist(String newName, final InvocationData data,
                                final boolean debugEnabled) {

        String webServiceURI;
        if (newName.indexOf("{servicename}", 0) >= 0) {
            webServiceURI = (String) data
                    .get("com.ca.apm.agent.extension.tibcobw.ServiceNameKey");
            if (webServiceURI == null
                    || (webServiceURI.equals("UnknownServiceName"))) {
                webServiceURI = getWebServiceURI(data);
                // A null URI turns the whole name into "UnknownServiceName", so any
                // {operationname} still in it is dropped before operationExist runs.
                if (webServiceURI == null) {
                    return "UnknownServiceName";
                }
            }
            webServiceURI = TibcoBWUtils.formatToBeResourceSafe(webServiceURI);
            if (debugEnabled) {
                TibcoBWUtils.getLogger().debug(
                        "Found WebService URI: " + webServiceURI);
            }
            data.put("com.ca.apm.agent.extension.tibcobw.ServiceNameKey", webServiceURI);
            newName = StringUtils
                    .replace(newName, "{servicename}", webServiceURI);
        }

        return newName;
    }

}
