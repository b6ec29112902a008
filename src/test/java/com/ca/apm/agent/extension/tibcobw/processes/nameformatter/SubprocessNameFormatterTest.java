/*
 * Tests the subprocess name formatter, which replaces {subprocessname} with the name of the called
 * process. The name is read from a CallProcessActivity, a CallCustomProcessActivity, or the second
 * parameter of Engine.callProcess. For CallProcessActivity, an expression such as $target is
 * evaluated against the job's current attributes, with the static name used when it resolves to
 * nothing. Found names are cached on the invocation under KEY; the placeholder
 * UnKnownSubprocessName is looked up again, and colons become underscores.
 */
package com.ca.apm.agent.extension.tibcobw.processes.nameformatter;

import static org.junit.Assert.*;

import com.ca.apm.agent.extension.tibcobw.TestAgent;
import com.tibco.pe.activity.CallCustomProcessActivity;
import com.tibco.pe.activity.CallProcessActivity;
import com.tibco.pe.core.Job;
import com.tibco.pe.core.Workflow;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;
import com.wily.introscope.agent.trace.InvocationData;
import org.junit.Test;

public class SubprocessNameFormatterTest {

	private static final String KEY = "com.ca.apm.agent.extension.tibcobw.SubprocessNameKey";
	private static final String SUB = "Tibco|Subprocesses|{subprocessname}";
	/**
	 * Agent property read by the formatter; set to 0 for one assertion and cleared in finally so
	 * later tests see no value.
	 */
	private static final String CLAMP = "introscope.agent.tibcobw.processes.clamp";

	private final SubprocessNameFormatter formatter = new SubprocessNameFormatter(TestAgent.AGENT);

	private static InvocationData activity(Object activity, Object job) {
		// The activity is the invoked object and the job its first parameter; the probe class is
		// the activity's own class name.
		return TestAgent.call(activity.getClass().getName(), "execute", activity, job);
	}

	private static InvocationData callProcess(Object name) {
		return TestAgent.call("com.tibco.pe.core.Engine", "callProcess", new Object(), name);
	}

	private String format(String template, InvocationData data) {
		return formatter.INameFormatter_format(template, data);
	}

	@Test
	public void callProcessActivityNamesSubprocessAndProcess() {
		InvocationData data = activity(new CallProcessActivity("Sub/Child.process", null), new Job(new Workflow("Main.process")));
		// The HC process formatter runs first on this invocation, so Main.process is counted
		// before the clamp is set to 0; the next assertion depends on this order.
		assertEquals("Tibco|Processes|Main.process", new ProcessNameFormatterHC(TestAgent.AGENT).INameFormatter_format("Tibco|Processes|{processname}", data));
		// with the clamp full, the process counted above keeps its name
		TestAgent.setProperty(CLAMP, "0");
		try {
			assertEquals("Tibco|Processes|Main.process|Subprocesses|Sub/Child.process",
					format("Tibco|Processes|{processname}|Subprocesses|{subprocessname}", data));
		} finally {
			TestAgent.setProperty(CLAMP, null);
		}
		assertEquals("Sub/Child.process", data.get(KEY));
	}

	@Test
	public void callProcessCustomActivityAndXPathOverride() {
		Job job = new Job(new Workflow("Caller.process"));
		// A colon in the called name becomes an underscore, and a null name gives the placeholder.
		assertEquals("Tibco|Subprocesses|Named_x.process", format(SUB, callProcess("Named:x.process")));
		assertEquals("Tibco|Subprocesses|UnKnownSubprocessName", format(SUB, callProcess(null)));
		assertEquals("Tibco|Subprocesses|Custom/Java.process", format(SUB, activity(new CallCustomProcessActivity("Custom/Java.process"), job)));
		// Adds a target element whose text is /Dynamic/Target.process; the result drops the
		// leading slash.
		job.getCurrentAttributes().appendChild(new XiNode(ExpandedName.makeName("target"), "/Dynamic/Target.process"));
		assertEquals("Tibco|Subprocesses|Dynamic/Target.process", format(SUB, activity(new CallProcessActivity("Static.process", "$target"), job)));
		// $missing resolves to nothing, so the activity's static name is used.
		assertEquals("Tibco|Subprocesses|Fallback.process", format(SUB, activity(new CallProcessActivity("Fallback.process", "$missing"), job)));
	}

	@Test
	public void cachedNameIsReusedPlaceholderRetriedAndUnreadableIsUnknown() {
		Job job = new Job(new Workflow("Cache.process"));
		InvocationData data = activity(new CallProcessActivity("Computed.process", null), job);
		data.put(KEY, "Cached.process");
		assertEquals("Tibco|Subprocesses|Cached.process", format(SUB, data));
		data.put(KEY, "UnKnownSubprocessName");
		assertEquals("Tibco|Subprocesses|Computed.process", format(SUB, data));
		// An activity object of unknown type gives the placeholder, and nothing is cached.
		InvocationData unreadable = activity(new Object(), job);
		assertEquals("Tibco|Subprocesses|UnKnownSubprocessName", format(SUB, unreadable));
		assertNull(unreadable.get(KEY));
	}
}
