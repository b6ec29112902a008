/*
 * Tests the reflection helpers that find a field or method from a comma-separated list of
 * candidate names. Each name is trimmed, and the first that resolves is returned, or null when
 * none does. With true the private member is found; with false the private one is passed over for
 * the public one. getFCallProcessActivityProcessName evaluates the activity's override expression
 * against the job's attributes and falls back to the static process name when the expression is
 * null, blank, unresolved or yields an empty string.
 */
package com.ca.apm.agent.extension.tibcobw.util;

import static org.junit.Assert.*;

import com.ca.apm.agent.extension.tibcobw.TestAgent;
import com.tibco.bw.soap.RequestExecutor;
import com.tibco.pe.activity.CallProcessActivity;
import com.tibco.pe.core.Job;
import com.tibco.pe.core.Workflow;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.soap.api.TransportContext;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;

import org.junit.Test;

public class ReflectionUtilsTest {

	private static final IModuleFeedbackChannel FEEDBACK = TestAgent.AGENT.IAgent_getModuleFeedback();

	/**
	 * One private and one public field and method, so the effect of the boolean argument can be
	 * seen in which name is returned.
	 */
	@SuppressWarnings("unused")
	private static class Holder {
		private String alpha;
		public String beta;

		private String one() {
			return null;
		}

		public String two() {
			return null;
		}
	}

	private static Job jobWithTarget(String target) {
		Job job = new Job(new Workflow("Caller"));
		// Builds vars/target in the job's attributes so the expression $vars/target resolves to
		// the given text.
		XiNode vars = job.getCurrentAttributes().appendChild(new XiNode(ExpandedName.makeName("vars")));
		vars.appendChild(new XiNode(ExpandedName.makeName("target"), target));
		return job;
	}

	/** Job 3: a member found by its mapped name; the call-process name override evaluated. */
	@Test
	public void findsMappedMembersAndEvaluatesTheProcessNameOverride() throws Exception {
		TransportContext context = new TransportContext("http://host/svc", "/svc");
		RequestExecutor executor = new RequestExecutor(context);
		// The field is found through the map entry F_RequestExecutor_JakartaTransportContext,
		// which gives transportContext.
		Field field = ReflectionUtils.getFRequestExecutorJakartaTransportContext(executor, FEEDBACK);
		assertEquals("transportContext", field.getName());
		assertSame(context, field.get(executor));

		CallProcessActivity activity = new CallProcessActivity("Static/Sub.process", "$vars/target");
		// The override value /Dynamic/Sub.process is returned without its leading slash.
		assertEquals("Dynamic/Sub.process",
				TibcoReflectionUtils.getFCallProcessActivityProcessName(activity, jobWithTarget("/Dynamic/Sub.process")));
	}

	@Test
	public void firstResolvingCandidateWinsAndNoneGivesNull() {
		// Spaces around candidates are trimmed; the unresolvable nope is skipped for alpha.
		assertEquals("alpha", ReflectionUtils.getFieldReflection(" nope , alpha ", Holder.class, true, FEEDBACK).getName());
		// With false the private alpha is passed over and the public beta returned.
		assertEquals("beta", ReflectionUtils.getFieldReflection("alpha,beta", Holder.class, false, FEEDBACK).getName());
		assertNull(ReflectionUtils.getFieldReflection("nope,zip", Holder.class, true, FEEDBACK));
		// Lists with no usable name, such as only commas or the empty string, give null.
		assertNull(ReflectionUtils.getFieldReflection(",,", Holder.class, true, FEEDBACK));
		assertNull(ReflectionUtils.getFieldReflection("", Holder.class, true, FEEDBACK));

		assertEquals("alpha", TibcoReflectionUtils.getFieldReflection("nope, alpha, beta", Holder.class, true).getName());
		assertNull(TibcoReflectionUtils.getFieldReflection("nope,zip", Holder.class, false));
		Class<?>[] none = TibcoReflectionUtils.EMPTY_CLASS_ARRAY;
		assertEquals("one", TibcoReflectionUtils.getMethodReflection("nope , one, two", Holder.class, none, true).getName());
		assertEquals("two", TibcoReflectionUtils.getMethodReflection("one,two", Holder.class, none, false).getName());
		assertNull(TibcoReflectionUtils.getMethodReflection("nope,zip", Holder.class, none, true));
	}

	@Test
	public void processNameOverrideFallsBackToTheStaticName() throws Exception {
		Job job = jobWithTarget("Other/Sub.process");
		// An override value with no leading slash is returned unchanged.
		assertEquals("Other/Sub.process",
				TibcoReflectionUtils.getFCallProcessActivityProcessName(new CallProcessActivity("Static/A.process", "$vars/target"), job));
		assertEquals("Static/A.process",
				TibcoReflectionUtils.getFCallProcessActivityProcessName(new CallProcessActivity("Static/A.process", null), job));
		// A blank override expression counts as absent.
		assertEquals("Static/B.process",
				TibcoReflectionUtils.getFCallProcessActivityProcessName(new CallProcessActivity("Static/B.process", "  "), job));
		assertEquals("Static/C.process",
				TibcoReflectionUtils.getFCallProcessActivityProcessName(new CallProcessActivity("Static/C.process", "$vars/missing"), job));
		// When the target exists but its text is empty, the static name is used.
		assertEquals("Static/D.process",
				TibcoReflectionUtils.getFCallProcessActivityProcessName(new CallProcessActivity("Static/D.process", "$vars/target"), jobWithTarget("")));
	}
}
