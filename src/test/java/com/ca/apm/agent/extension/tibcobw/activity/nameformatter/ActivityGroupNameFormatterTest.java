/*
 * Runs both activity group name formatters, the field one and the HC one, against the same cases:
 * loop, transaction, critical-section and process groups, each named as an action with a Start or
 * End part. The tests also cover how names cached in the invocation under two keys are reused or
 * recomputed, and when the HC keys match. Each case builds an "eval" invocation whose target is a
 * group with its startOfGroup flag already set. All data goes through the shared agent in
 * TestAgent.
 */
package com.ca.apm.agent.extension.tibcobw.activity.nameformatter;

import static org.junit.Assert.*;

import com.ca.apm.agent.extension.tibcobw.TestAgent;
import com.tibco.pe.activity.ActivityGroup;
import com.tibco.pe.activity.CriticalSectionGroup;
import com.tibco.pe.activity.LoopGroup;
import com.tibco.pe.activity.ProcessGroup;
import com.tibco.pe.activity.TransactionGroup;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.cas.IBlameComponent;
import org.junit.Test;

public class ActivityGroupNameFormatterTest {

	/**
	 * The formatter replaces the placeholder with the group action. For example, a starting while
	 * loop turns this template into "Tibco|Groups|While_true|Start".
	 */
	private static final String GROUP = "Tibco|Groups|{groupaction}";
	private static final String FLOW = "Tibco|Flow|{processgroupaction}";
	/**
	 * These are invocation data keys under which the action part of a name is stored, and from
	 * which a stored name is read back.
	 */
	private static final String GROUP_KEY = "com.ca.apm.agent.extension.tibcobw.GroupActionNameKey";
	private static final String FLOW_KEY = "com.ca.apm.agent.extension.tibcobw.ProcessGroupActionNameKey";

	/**
	 * Kept in its own typed field as well as in FORMATTERS, because key() needs getKey, which the
	 * INameFormatter array type does not expose.
	 */
	private static final ActivityGroupNameFormatterHC HC = new ActivityGroupNameFormatterHC(TestAgent.AGENT);
	private static final INameFormatter[] FORMATTERS = { new ActivityGroupNameFormatterField(TestAgent.AGENT), HC };

	/**
	 * Builds a config node with one child element holding the text; the loop and transaction
	 * groups take their type from it.
	 */
	private static XiNode config(String child, String text) {
		XiNode config = new XiNode(ExpandedName.makeName("config"));
		config.appendChild(new XiNode(ExpandedName.makeName(child), text));
		return config;
	}

	/**
	 * The flag has to be set before the invocation is built and formatted, because it decides
	 * Start or End (lock or unlock for critical sections).
	 */
	private static InvocationData call(ActivityGroup group, boolean start) {
		group.startOfGroup = start;
		return TestAgent.call(group.getClass().getName(), "eval", group);
	}

	private static InvocationData loop(String type, boolean start) {
		return call(new LoopGroup(config("groupType", type)), start);
	}

	private static InvocationData transaction(String type, boolean start) {
		return call(new TransactionGroup(config("transactionType", type)), start);
	}

	private static InvocationData critical(String lock, boolean start) {
		return call(new CriticalSectionGroup(null, lock), start);
	}

	private static IBlameComponent key(InvocationData data) {
		return HC.getKey(TestAgent.AGENT.IAgent_getModuleFeedback(), GROUP, data);
	}

	@Test
	public void namesLoopGroupOnANewInvocation() {
		InvocationData data = loop("while", true);
		// Formatting does two things: it returns the full name and stores just the action part
		// under GROUP_KEY.
		assertEquals("Tibco|Groups|While_true|Start", FORMATTERS[0].INameFormatter_format(GROUP, data));
		assertEquals("While_true|Start", data.get(GROUP_KEY));
	}

	@Test
	public void namesEveryGroupKindInBothFormatters() {
		String[][] loops = { { "errorLoop", "Repeat_onError_until_True" }, { "repeat", "Repeat_until_True" },
				{ "while", "While_true" }, { "inputLoop", "iterate" }, { "pickFirstGroup", "Pick_First" },
				{ "ifThenElse", "IfElse" }, { "forever", "None" } };
		String[][] transactions = { { "JTATransaction", "JTA User Transaction" }, { "XATransaction", "XA Transaction" },
				{ "JMSTransaction", "JMS Transaction" }, { "JDBCTransaction", "JDBC Transaction" },
				{ "LocalTransaction", "Unknown Transaction Group" } };
		// The same table runs against both formatters, so any change must keep the two in step.
		for (INameFormatter f : FORMATTERS) {
			for (String[] l : loops) {
				assertEquals("Tibco|Groups|" + l[1] + "|End", f.INameFormatter_format(GROUP, loop(l[0], false)));
			}
			for (String[] t : transactions) {
				assertEquals("Tibco|Groups|" + t[1] + "|Start", f.INameFormatter_format(GROUP, transaction(t[0], true)));
			}
			// By these cases, a lock name starting "sharedLock" counts as a Multiple Group, while
			// "lock-1" counts as a Single Group; start means lock and end means unlock.
			assertEquals("Tibco|Groups|Critical Section|Single Group|lock", f.INameFormatter_format(GROUP, critical("lock-1", true)));
			assertEquals("Tibco|Groups|Critical Section|Multiple Group|unlock", f.INameFormatter_format(GROUP, critical("sharedLock-2", false)));
			assertEquals("Tibco|Flow|Start", f.INameFormatter_format(FLOW, call(new ProcessGroup(null), true)));
			assertEquals("Tibco|Flow|End", f.INameFormatter_format(FLOW, call(new ProcessGroup(null), false)));
		}
	}

	@Test
	public void cachedNamesAreReusedPlaceholdersRecomputedOrReturned() {
		for (INameFormatter f : FORMATTERS) {
			InvocationData data = call(new ProcessGroup(null), true);
			// A real cached name is reused as it is, even though the group is starting.
			data.put(FLOW_KEY, "Cached");
			assertEquals("Tibco|Flow|Cached", f.INameFormatter_format(FLOW, data));
			// The placeholder name counts as no cache, so the name is computed again from the
			// group and comes out as Start.
			data.put(FLOW_KEY, "UnknownFlowAction");
			assertEquals("Tibco|Flow|Start", f.INameFormatter_format(FLOW, data));
			InvocationData loop = loop("repeat", true);
			loop.put(GROUP_KEY, "Cached");
			assertEquals("Tibco|Groups|Cached", f.INameFormatter_format(GROUP, loop));
			loop.put(GROUP_KEY, "UnknownGroupAction");
			assertEquals("Tibco|Groups|Repeat_until_True|Start", f.INameFormatter_format(GROUP, loop));
			// A loop group under the flow template gets the placeholder name, and nothing is
			// cached under FLOW_KEY.
			InvocationData notAProcessGroup = loop("while", true);
			assertEquals("Tibco|Flow|UnknownFlowAction", f.INameFormatter_format(FLOW, notAProcessGroup));
			assertNull(notAProcessGroup.get(FLOW_KEY));
		}
	}

	@Test
	public void keysAreEqualForEqualGroupsAndDifferByStartFlagAndType() {
		// Keys compare by group state, not by object: two separate ProcessGroups with the same
		// flag give equal keys.
		assertEquals(key(call(new ProcessGroup(null), true)), key(call(new ProcessGroup(null), true)));
		assertNotEquals(key(call(new ProcessGroup(null), true)), key(call(new ProcessGroup(null), false)));
		// Critical sections compare by Single or Multiple kind, so sharedLock-3 and sharedLock-4
		// give equal keys.
		assertEquals(key(critical("sharedLock-3", true)), key(critical("sharedLock-4", true)));
		assertNotEquals(key(critical("sharedLock-3", true)), key(critical("lock-3", true)));
		assertNotEquals(key(critical("lock-3", true)), key(critical("lock-3", false)));
		assertEquals(key(loop("while", true)), key(loop("while", true)));
		assertNotEquals(key(loop("while", true)), key(loop("repeat", true)));
		assertNotEquals(key(loop("inputLoop", true)), key(loop("inputLoop", false)));
		assertNotEquals(key(transaction("XATransaction", true)), key(transaction("XATransaction", false)));
		assertEquals(key(transaction("XATransaction", false)), key(transaction("XATransaction", false)));
		assertNotEquals(key(transaction("XATransaction", false)), key(transaction("JMSTransaction", false)));
		// The key depends on the probed class as well: the same ProcessGroup target under a
		// GroupActivity probe gets no key.
		assertNull(HC.getKey(TestAgent.AGENT.IAgent_getModuleFeedback(), GROUP,
				TestAgent.call("com.tibco.pe.activity.GroupActivity", "eval", new ProcessGroup(null))));
	}
}
