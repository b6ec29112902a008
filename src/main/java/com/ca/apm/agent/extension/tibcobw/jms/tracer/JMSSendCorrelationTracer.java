/*
 * Injects the current outgoing transaction correlation id into each outgoing JMS message as the
 * string property "CorID", and logs the destination the message went to. All the work happens in
 * ITracer_startTrace. It runs only in a Tibco environment, asks getMessageObject for the
 * javax.jms.Message among the first two call arguments, then sets the property through reflection.
 * The argument position of the message is kept in a static map shared by every instance and keyed
 * by probe method descriptor. Each probed method therefore pays for the class lookup only until a
 * message is first found. The end, abort and finish callbacks do nothing.
 */
package com.ca.apm.agent.extension.tibcobw.jms.tracer;

import com.ca.apm.agent.extension.tibcobw.bootstrap.BootstrapTracer;
import com.ca.apm.agent.extension.tibcobw.util.QueueNameHelper;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JMSSendCorrelationTracer extends ASingleInstanceTracerFactoryHC {

    /**
     * Values are 0 or 1. The map is static and concurrent because every tracer instance shares it
     * and any calling thread may write it.
     */
    private static Map<String, Integer> positionMap = new ConcurrentHashMap<String, Integer>();

    private static final String SET_STRING_PROPERTY = "setStringProperty";

    /**
     * Computed once per instance from kNone and returned unchanged by
     * ITracerFactory_getReentrancyLevel.
     */
    private ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);

    public JMSSendCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeID,
            Object tracedObject) {
        super(agent, parameters, probeID, tracedObject);
    }

    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {
        // do nothing

    }

    public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
        // do nothing

    }

    public void doOnStartTrace(int tracerIndex, IStackElement stackElement,
            ITransactionElement transactionElement) {
    }

    /**
     * Returns the invocation argument at position 0 or 1 that is a javax.jms.Message, or null if
     * neither is. A found position is cached per probe
     * method descriptor, so later calls read that argument directly without the class lookup.
     */
    private Object getMessageObject(InvocationData idata) { // find the Message, it could be in arg 0 or 1;
                                                           // the found position is cached per probe method
        Integer pos = positionMap.get(idata.getProbeInformation().getProbeIdentification().getProbeMethodDescriptor());
        Object msg = null;
        // Only a cached position skips the search; a missing entry, or -1, falls through to the
        // class check below.
        if (pos != null && pos.intValue() != -1) {
            msg = idata.getInvocationParameterAsObject(pos.intValue());
        } else {
            Object potentialMessage = idata.getInvocationParameterAsObject(0);

            try {
                // Resolved with initialize=false through the traced object's own class loader, so
                // the check matches the JMS interface the traced code itself sees.
                Class messageClass = Class.forName("javax.jms.Message", false, idata.getInvocationObject()
                        .getClass().getClassLoader());
                // The argument is the message when its runtime class implements javax.jms.Message.
                if (potentialMessage != null && messageClass.isAssignableFrom(potentialMessage.getClass())) {
                    msg = potentialMessage;
                    pos = Integer.valueOf(0);
                    positionMap.put(idata.getProbeInformation().getProbeIdentification().getProbeMethodDescriptor(),
                            pos);
                } else {
                    // When argument 0 is not a message, argument 1 is tried. If neither is,
                    // nothing is cached, and the next call for this probe repeats the search.
                    potentialMessage = idata.getInvocationParameterAsObject(1);
                    if (potentialMessage != null && messageClass.isAssignableFrom(potentialMessage.getClass())) {
                        msg = potentialMessage;
                        pos = Integer.valueOf(1);
                        positionMap.put(idata.getProbeInformation().getProbeIdentification().getProbeMethodDescriptor(),
                                pos);
                    }
                }
            } catch (Exception e) {
                // A failed lookup is reported and null is returned, so the caller injects nothing.
                this.getModuleFeedback().error("Error looking up Message class");
                this.getModuleFeedback().error(e);
            }
        }

        return msg;
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
        // do nothing

    }

    public void ITracer_startTrace(int tracerIndex, InvocationData idata) {
        // Outside a Tibco environment the call is left untouched and no message is looked at.
        if (!BootstrapTracer.isTibcoEnv()) {
            TibcoBWUtils.getLogger().debug("JMSSendCorrelationTracer Tibco Environment false");
            return;
        }

        Object msg = getMessageObject(idata);
        if (msg != null) {
            try {
                Method setPropertyMethod = msg.getClass().getMethod(SET_STRING_PROPERTY, String.class, String.class);
                // Lets the public setter be invoked even when the message's runtime class is not
                // itself public.
                setPropertyMethod.setAccessible(true);

                // A new CorrelationId is built on each call to read the outgoing id in the
                // stripped form a header property needs.
                String currentCorrelationID = (new CorrelationId()).getOutgoingCorrelationIdStrippedForHeader();

                setPropertyMethod.invoke(msg, "CorID", currentCorrelationID);
                // logging //
                Object destination = idata.getInvocationParameterAsObject(0);
                Object producer = idata.getInvocationObject();
                Object queueName = QueueNameHelper.extractQueueName(this.getAgent(), destination, producer);
                getModuleFeedback().info(
                        "Destination " + queueName + "- Injected CorID " + currentCorrelationID);

            } catch (Exception e) {
                // Any reflection or injection failure is logged and swallowed, so the traced send
                // continues without the property.
                TibcoBWUtils.getLogger().error("Error in correlation" + e);
            }
        }

    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return fReentrancyLevel;
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }
}
