/*
 * Checks the plain and HC process name formatters, which replace {processname} in a metric
 * template with the workflow name of the traced job. The job comes from the second parameter of
 * JobDispatcher.processJob, or from the invoked Job for addException. For eval and handleError the
 * name comes from the invoked Task's own workflow. A found name is cached on the invocation under
 * KEY and reused; the placeholder UnknownProcessName is never cached and is looked up again.
 * Colons in names become underscores.
 */
package com.ca.apm.agent.extension.tibcobw.processes.nameformatter;

import static org.junit.Assert.*;

import com.ca.apm.agent.extension.tibcobw.TestAgent;
import com.tibco.pe.core.Job;
import com.tibco.pe.core.Task;
import com.tibco.pe.core.Workflow;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import org.junit.Test;

public class ProcessNameFormatterTest {

	/**
	 * Invocation data key under which the formatters cache the process name between calls.
	 */
	private static final String KEY = "com.ca.apm.agent.extension.tibcobw.ProcessNameKey";
	private static final String TEMPLATE = "Tibco|Processes|{processname}|Activities";

	private static final INameFormatter[] FORMATTERS = { new ProcessNameFormatter(TestAgent.AGENT),
			new ProcessNameFormatterHC(TestAgent.AGENT) };

	private static Job job(String process) {
		return new Job(new Workflow(process));
	}

	private static InvocationData dispatch(Object job) {
		// processJob's first parameter is an unused object; the job is the second.
		return TestAgent.call("com.tibco.pe.core.JobDispatcher", "processJob", new Object(), job);
	}

	@Test
	public void namesTheProcessOfTheJobAndCachesIt() {
		InvocationData data = dispatch(job("Orders/Main.process"));
		assertEquals("Tibco|Processes|Orders/Main.process|Activities", FORMATTERS[0].INameFormatter_format(TEMPLATE, data));
		assertEquals("Orders/Main.process", data.get(KEY));
	}

	@Test
	public void probedJobOrTaskGivesTheWorkflowPerProbeMethod() {
		int i = 0;
		for (INameFormatter f : FORMATTERS) {
			String p = "P" + i++;
			// For addException the job is the invoked object and the exception parameter plays no
			// part.
			InvocationData added = TestAgent.call("com.tibco.pe.core.Job", "addException", job(p + "Job"), new RuntimeException());
			assertEquals("Tibco|Processes|" + p + "Job|Activities", f.INameFormatter_format(TEMPLATE, added));
			for (String method : new String[] { "eval", "handleError" }) {
				// For Task methods the task's workflow name is used; the job parameter's process
				// (suffix Other) never appears in the result.
				InvocationData data = TestAgent.call("com.tibco.pe.core.Task", method,
						new Task("Log", new Workflow(p + method)), job(p + "Other"));
				assertEquals("Tibco|Processes|" + p + method + "|Activities", f.INameFormatter_format(TEMPLATE, data));
			}
		}
	}

	@Test
	public void cachedNameIsReusedAndAPlaceholderLookedUpAgain() {
		for (INameFormatter f : FORMATTERS) {
			InvocationData data = dispatch(job("Fresh" + f.getClass().getSimpleName()));
			// A cached name is used as is, even though the job's own process is different.
			data.put(KEY, "Cached.process");
			assertEquals("Tibco|Processes|Cached.process|Activities", f.INameFormatter_format(TEMPLATE, data));
			// The placeholder in the cache is not reused; the formatter reads the job again and
			// gets the fresh name.
			data.put(KEY, "UnknownProcessName");
			assertEquals("Tibco|Processes|Fresh" + f.getClass().getSimpleName() + "|Activities", f.INameFormatter_format(TEMPLATE, data));
		}
	}

	@Test
	public void unreadableProcessIsUnknownAndNamesAreMadeResourceSafe() {
		for (INameFormatter f : FORMATTERS) {
			// A null job, a non-job object and a job whose workflow has a null name all yield
			// UnknownProcessName, and none is cached.
			for (Object notAJob : new Object[] { null, "not a job", job(null) }) {
				InvocationData data = dispatch(notAJob);
				assertEquals("Tibco|Processes|UnknownProcessName|Activities", f.INameFormatter_format(TEMPLATE, data));
				assertNull(data.get(KEY));
			}
			// Each colon in the process name becomes an underscore: a:b:X gives a_b_X.
			String safe = "a_b_" + f.getClass().getSimpleName();
			assertEquals("Tibco|Processes|" + safe + "|Activities",
					f.INameFormatter_format(TEMPLATE, dispatch(job("a:b:" + f.getClass().getSimpleName()))));
			// A template without the placeholder comes back unchanged.
			assertEquals("Tibco:Jobs", f.INameFormatter_format("Tibco:Jobs", dispatch(job("x"))));
		}
	}
}
