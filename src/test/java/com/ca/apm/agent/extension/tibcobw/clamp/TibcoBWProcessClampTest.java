/*
 * Exercises the process-name clamp through the process name formatter. Each new process name seen
 * in a job is counted until the clamp is reached; after that, a new name formats as "default" and
 * its real path is kept under "Actual Path" on the invocation data. Names already counted keep
 * formatting as themselves. The counter is static for the whole JVM, and the static block
 * initializes the clamp with the test agent before any test formats a name.
 */
package com.ca.apm.agent.extension.tibcobw.clamp;

import static org.junit.Assert.*;

import com.ca.apm.agent.extension.tibcobw.TestAgent;
import com.ca.apm.agent.extension.tibcobw.processes.nameformatter.ProcessNameFormatter;
import com.ca.apm.agent.extension.tibcobw.processes.nameformatter.SubprocessNameFormatter;
import com.tibco.pe.activity.CallProcessActivity;
import com.tibco.pe.core.Job;
import com.tibco.pe.core.Workflow;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.trace.InvocationData;
import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Field;

/**
 * The clamp counts new process names for the whole JVM. Only the first test counts; the others
 * use a clamp of 0 (no new name, the count unchanged), -1 (off, nothing counted) or no agent.
 */
public class TibcoBWProcessClampTest {

	private static final String CLAMP = "introscope.agent.tibcobw.processes.clamp";
	private static final ProcessNameFormatter PROCESSES = new ProcessNameFormatter(TestAgent.AGENT);

	static {
		TibcoBWProcessClamp.init(TestAgent.AGENT);
	}

	/**
	 * The Job is the second argument of processJob, and the formatter takes the process name from
	 * its workflow.
	 */
	private static InvocationData job(String process) {
		return TestAgent.call("com.tibco.pe.core.JobDispatcher", "processJob", new Object(), new Job(new Workflow(process)));
	}

	private static String process(String process) {
		return PROCESSES.INameFormatter_format("Tibco|Processes|{processname}|Activities", job(process));
	}

	@After
	public void restoreDefault() {
		TestAgent.setProperty(CLAMP, null);
	}

	@Test
	public void processNamesPastTheDefaultClampAreReportedUnderDefault() {
		// Fills the default clamp of 200: P1 to P200 each count as new and keep their names.
		for (int i = 1; i <= 200; i++) {
			assertEquals("Tibco|Processes|P" + i + "|Activities", process("P" + i));
		}
		InvocationData data = job("P201");
		assertEquals("Tibco|Processes|default|Activities", PROCESSES.INameFormatter_format("Tibco|Processes|{processname}|Activities", data));
		assertEquals("Tibco|Processes|P201|Activities", data.get("Actual Path"));
		// P7 was counted earlier, so it keeps its name even while the clamp is full.
		assertEquals("Tibco|Processes|P7|Activities", process("P7"));
		// P201 went to default and was not counted, so the count is still 200. Raising the clamp
		// to 201 therefore admits exactly one more name, P202, and P203 goes to default.
		TestAgent.setProperty(CLAMP, "201");
		assertEquals("Tibco|Processes|P202|Activities", process("P202"));
		assertEquals("Tibco|Processes|default|Activities", process("P203"));
	}

	/** Until the agent is available no new name can be counted, so it is reported under default. */
	@Test
	public void newNamesGoUnderDefaultUntilTheAgentIsAvailable() throws Exception {
		// Reflection clears initialized and fProcessCounter and removes the agent, so the clamp
		// cannot set itself up. The finally block restores both fields and the agent, so later
		// tests see the same count.
		Field initialized = TibcoBWProcessClamp.class.getDeclaredField("initialized");
		Field counter = TibcoBWProcessClamp.class.getDeclaredField("fProcessCounter");
		initialized.setAccessible(true);
		counter.setAccessible(true);
		Object count = counter.get(null);
		initialized.set(null, false);
		counter.set(null, null);
		AgentShim.setAgent(null);
		try {
			assertEquals("Tibco|Processes|default|Activities", process("NoAgent"));
		} finally {
			AgentShim.setAgent(TestAgent.AGENT);
			counter.set(null, count);
			initialized.set(null, true);
		}
	}

	@Test
	public void negativeClampTurnsItOff() {
		// At 0, a new name is not admitted and Off goes to default. At -1 the clamp is off and Off
		// keeps its name. Back at 0, Off still keeps its name, so a name formatted while the clamp
		// was off is not sent to default afterwards.
		TestAgent.setProperty(CLAMP, "0");
		assertEquals("Tibco|Processes|default|Activities", process("Off"));
		TestAgent.setProperty(CLAMP, "-1");
		assertEquals("Tibco|Processes|Off|Activities", process("Off"));
		TestAgent.setProperty(CLAMP, "0");
		assertEquals("Tibco|Processes|Off|Activities", process("Off"));
	}
}
