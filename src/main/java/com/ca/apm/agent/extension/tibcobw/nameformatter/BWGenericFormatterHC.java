/*
 * Abstract, cacheable blame-key variant of the same placeholder filling; getObjectKey uses the
 * traced call's invocation object as the cache key. replacePlaceholders checks for each
 * placeholder in the order namespace, service name, operation name, and only then runs that step:
 * two helper methods and an inline operation step. Each step takes the value cached in the
 * InvocationData unless it is null or the "Unknown..." sentinel. Otherwise it calls the
 * overridable getter, then sanitizes, caches and substitutes the value. A null from a getter makes
 * the whole name that sentinel.
 */
package com.ca.apm.agent.extension.tibcobw.nameformatter;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ICacheableBlameKeyNameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.StringUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;

public abstract class BWGenericFormatterHC implements
        ICacheableBlameKeyNameFormatter {

    private final IAgent fAgent;

    public BWGenericFormatterHC(IAgent agent) {
        this.fAgent = agent;
    }

    public IAgent getAgent() {
        return fAgent;
    }

    public String getNamespace(final InvocationData data) {
        TibcoBWUtils.getLogger().debug(data.toString());
        return "UnknownNamespace";
    }

    /**
     * The key comes from the invocation object alone; the feedback channel and index do not change
     * it.
     */
    public Object getObjectKey(final IModuleFeedbackChannel fModuleFeedback,
                               final int index, final InvocationData data) {
        return data.getInvocationObject();
    }

    public String getOperationName(final InvocationData data) {
        TibcoBWUtils.getLogger().debug(data.toString());
        return "UnknownOperationName";
    }

    public String getWebServiceURI(final InvocationData data) {
        TibcoBWUtils.getLogger().debug(data.toString());
        return "UnknownServiceName";
    }

    public String INameFormatter_format(String name, InvocationData data) {
        if (name != null) {
            name = replacePlaceholders(name, data);
        }
        return name;
    }

    private String namespaceExist(final InvocationData data, final boolean debugEnabled, String newName) {
        String namespaceName = null;

        namespaceName = (String) data
                .get("com.ca.apm.agent.extension.tibcobw.NamespaceKey");
        // Because && binds tighter than ||, the getter runs only when the cached value is null or
        // the sentinel, and the assignment inside the condition keeps its result for the branch.
        // Example: cached "Orders" is used directly, while cached "UnknownNamespace" leads to
        // getNamespace.
        if (namespaceName != null
                && !namespaceName.equals("UnknownNamespace")
                || ((namespaceName = getNamespace(data)) != null)) {
            namespaceName = TibcoBWUtils
                    .formatToBeResourceSafe(namespaceName);

            if (debugEnabled) {

                TibcoBWUtils.getLogger().debug(
                        "Found Namespace: " + namespaceName);
            }

            // Caching the formatted value lets later formatting of the same InvocationData skip
            // the getter.
            data.put("com.ca.apm.agent.extension.tibcobw.NamespaceKey",
                    namespaceName);
            newName = StringUtils.replace(newName, "{namespace}",
                    namespaceName);
        }

        else {
            // Reached only when the getter returned null; the sentinel replaces the whole name, so
            // no further placeholders are found in it.
            return "UnknownNamespace";
        }
        return newName;
    }

    private String serviceExist(final InvocationData data, final boolean debugEnabled, String newName) {
        String webServiceURI = null;

        webServiceURI = (String) data
                .get("com.ca.apm.agent.extension.tibcobw.ServiceNameKey");
        if (webServiceURI != null
                && !webServiceURI.equals("UnknownServiceName")
                || ((webServiceURI = getWebServiceURI(data)) != null)) {
            webServiceURI = TibcoBWUtils
                    .formatToBeResourceSafe(webServiceURI);
            if (debugEnabled) {
                TibcoBWUtils.getLogger().debug(
                        "Found WebService URI: " + webServiceURI);
            }

            data.put("com.ca.apm.agent.extension.tibcobw.ServiceNameKey",
                    webServiceURI);
            newName = StringUtils.replace(newName, "{servicename}",
                    webServiceURI);
        }

        else {
            return "UnknownServiceName";
        }

        return newName;
    }

    /**
     * set namespace, servicename and operation name on nameexist
     *
     * @param newName
     * @param data
     * @return
     */
    private String replacePlaceholders(String newName, final InvocationData data) {
        String operationName = null;
        final boolean debugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
        // if existed then set namespace, servicename and operation name
        if (newName.indexOf("{namespace}", 0) >= 0) {
            // The placeholder test sits here because namespaceExist itself looks up and caches the
            // value without checking the name.
            newName = namespaceExist(data, debugEnabled, newName);
        }
        // The test runs on the updated name, so after a namespace failure the bare
        // "UnknownNamespace" skips this and the operation step.
        if (newName.indexOf("{servicename}", 0) >= 0) {
            newName = serviceExist(data, debugEnabled, newName);
        }
        if (newName.indexOf("{operationname}", 0) >= 0) {
            operationName = (String) data
                    .get("com.ca.apm.agent.extension.tibcobw.OperationNameKey");
            // Same precedence as in namespaceExist: a valid cached value is used; otherwise
            // getOperationName's result is assigned and tested.
            if (operationName != null
                    && !operationName.equals("UnknownOperationName")
                    || ((operationName = getOperationName(data)) != null)) {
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
            } else {
                // A null operation name replaces the whole name with this sentinel.
                return "UnknownOperationName";
            }
        }

        return newName;
    }

}
