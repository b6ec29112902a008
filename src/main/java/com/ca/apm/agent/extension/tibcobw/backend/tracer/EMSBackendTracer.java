/*
 * Backend tracer for EMS calls that adds the message server name to the parameters reported for a
 * trace. Before the blame point trace starts, it registers itself as the parameter callback on the
 * invocation data. That callback then copies the value stored under the EMS server key into the
 * parameter map.
 */
package com.ca.apm.agent.extension.tibcobw.backend.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BackendTracer;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

public class EMSBackendTracer extends BackendTracer implements IInvocationDataParameterCallback {

	public EMSBackendTracer(IAgent anAgent, AttributeListing anAttributeListing, ProbeIdentification aProbeId, Object aSampleTracedObject) {
		super(anAgent,anAttributeListing,aProbeId,aSampleTracedObject);
	}

	protected void doStartBlamePointTrace(int tracerIndex, InvocationData invocationData) {
		// Set before delegating, so the callback is attached to this invocation's data by the time
		// the base trace starts.
		invocationData.setParameterCallback(this);
		super.doStartBlamePointTrace(tracerIndex, invocationData);
	}

	protected long getFilterEnablerBit() {
		return 8L;
	}
		
	public void IInvocationDataParameterCallback_addParameters(InvocationData inInvocationData, Map inAppendTo) {
		String messageServerName = (String) inInvocationData.get("com.ca.apm.agent.extension.tibcobw.EMSServerKey");
		TibcoBWUtils.getLogger().info("EMSBackendTracer addParameters: messageServerName for SOA TT Filter = " + messageServerName);
		// A null or empty server name adds no entry, so the map gets a messageserver key only when
		// a name was stored.
		if (messageServerName != null && messageServerName.length() > 0) {
			inAppendTo.put("messageserver", messageServerName);
		}		
	}
}
