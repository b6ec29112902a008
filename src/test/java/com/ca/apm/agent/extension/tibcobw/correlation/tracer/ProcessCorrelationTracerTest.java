/*
 * Tests how a correlation id follows a TIBCO job through its context map. The job creator tracer's
 * finish on createJob stores the creator thread's CorID in the new job's map. The process tracer's
 * start on JobPool.run makes the running thread adopt the job's CorID, and its finish hands the
 * thread's correlation off into the map. The spawned-process tracer's finish copies the parent's
 * CorID into the child job returned by spawn and marks the child is_Spawned. With the
 * serialization property on, the map holds a SerializableSharedCrossProcessData instead of a
 * string. Each step runs on its own thread, which shows that the id crosses threads only through
 * the map.
 */
package com.ca.apm.agent.extension.tibcobw.correlation.tracer;

import static com.ca.apm.agent.extension.tibcobw.correlation.tracer.HttpCorrelationTracerTest.count;
import static com.ca.apm.agent.extension.tibcobw.correlation.tracer.HttpCorrelationTracerTest.currentId;
import static com.ca.apm.agent.extension.tibcobw.correlation.tracer.HttpCorrelationTracerTest.id;
import static com.ca.apm.agent.extension.tibcobw.correlation.tracer.HttpCorrelationTracerTest.onNewThread;
import static org.junit.Assert.*;

import com.ca.apm.agent.extension.tibcobw.TestAgent;
import com.ca.apm.agent.extension.tibcobw.util.TibcoMBBSUtil;
import com.tibco.pe.core.Job;
import com.tibco.pe.core.Workflow;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData.SerializableSharedCrossProcessData;
import com.wily.util.properties.AttributeListing;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

public class ProcessCorrelationTracerTest {

	private static final String SERIALIZATION = "com.ca.apm.agent.extension.tibcobw.correlation.serialization.enabled";
	private static final String MBBS = "com.ca.apm.agent.extension.tibcobw.mbbs.enabled";

	private static Job job() {
		// Every call returns a new job with a fresh context map, so tests do not share CorIDs.
		return new Job(new Workflow("Processes/Orders.process"));
	}

	private static ProcessCorrelationTracer process() {
		return new ProcessCorrelationTracer(TestAgent.AGENT, new AttributeListing(), null, null);
	}

	/** The job's process continues on this thread: returns the id the thread adopts. */
	private static String continueOn(Job job) {
		process().ITracer_startTrace(0, TestAgent.call("com.tibco.pe.core.JobPool", "run", null, job));
		return currentId();
	}

	/** The job's process hands off from this thread: its correlation goes into the job's context map. */
	private static void handOff(Job job) {
		process().ITracer_finishTrace(0, TestAgent.call("com.tibco.pe.core.JobPool", "run", null, job));
	}

	private static void create(Job job, String creator) {
		// The creator class named on the call becomes, with ".createJob", the front end name
		// registered when mbbs is on.
		new JobCreatorCorrelationTracer(TestAgent.AGENT, new AttributeListing(), null, null)
				.ITracer_finishTrace(0, TestAgent.call(creator, "createJob", job));
	}

	private static void spawn(Job parent, Job child) {
		InvocationData call = TestAgent.call("com.tibco.pe.core.Job", "spawn", parent);
		// The child job is given to the tracer as spawn's return value, with the parent as the
		// call's target.
		call.IParameterizedMethodTracer_setReturnValue(child);
		new SpawnedProcessCorrelationTracer(TestAgent.AGENT, new AttributeListing(), null, null).ITracer_finishTrace(0, call);
	}

	@After
	public void resetProperties() {
		TestAgent.setProperty(SERIALIZATION, null);
		TestAgent.setProperty(MBBS, null);
	}

	@Test
	public void corIdTravelsInTheJobsContextMapIntoNewAndSpawnedJobsAcrossThreads() throws Exception {
		Job job = job();
		Job child = job();
		// The creator thread's id is the one every later thread must adopt, on both the parent and
		// the spawned child.
		String creator = onNewThread(() -> {
			create(job, "com.tibco.pe.core.JobCreator");
			return currentId();
		});
		assertEquals(creator, id((String) job.contextMap.get("CorID")));
		assertEquals(creator, onNewThread(() -> {
			String adopted = continueOn(job);
			spawn(job, child);
			return adopted;
		}));
		assertEquals(creator, id((String) child.contextMap.get("CorID")));
		// The spawned child is also marked with the string "true" under is_Spawned.
		assertEquals("true", child.contextMap.get("is_Spawned"));
		assertEquals(creator, onNewThread(() -> continueOn(child)));
	}

	@Test
	public void withSerializationTheCorIdTravelsInSerializedForm() throws Exception {
		TestAgent.setProperty(SERIALIZATION, "true");
		Job job = job();
		Job child = job();
		String first = onNewThread(() -> {
			handOff(job);
			return currentId();
		});
		// With serialization on, a hand-off stores an object rather than a string; its toString
		// still begins with the id.
		Object corId = job.contextMap.get("CorID");
		assertTrue(String.valueOf(corId), corId instanceof SerializableSharedCrossProcessData);
		assertEquals(first, id(corId.toString()));
		assertEquals(first, onNewThread(() -> {
			String adopted = continueOn(job);
			spawn(job, child);
			return adopted;
		}));
		assertTrue(child.contextMap.get("CorID") instanceof SerializableSharedCrossProcessData);
		assertEquals(first, onNewThread(() -> continueOn(child)));
		// A newly created job also gets the serialized form, so the job creator tracer follows the
		// same property.
		Job created = job();
		onNewThread(() -> {
			create(created, "com.tibco.pe.core.JobCreator");
			return null;
		});
		assertTrue(created.contextMap.get("CorID") instanceof SerializableSharedCrossProcessData);
	}

	@Test
	public void handOffCarriesTheTransactionTraceIdAndMarksTheCallNonBlocking() throws Exception {
		Job fresh = job();
		Job traced = job();
		onNewThread(() -> {
			handOff(fresh);
			return null;
		});
		String corId = (String) fresh.contextMap.get("CorID");
		// Even when no trace id was set, the handed-off string carries a non-empty TxnTraceId
		// field and NBThreadTxn=true. The second hand-off shows that a TxnTraceId added as an out
		// parameter on the thread is the value carried.
		assertTrue(corId, corId.matches(".*;TxnTraceId=[^;]+.*") && corId.contains("NBThreadTxn=true"));
		onNewThread(() -> {
			SharedCrossProcessData.current().addParamOut("TxnTraceId", "txn-1");
			handOff(traced);
			return null;
		});
		assertTrue(((String) traced.contextMap.get("CorID")).contains("TxnTraceId=txn-1"));
	}

	@Test
	public void continuingAJobWithoutCorIdStaysUncorrelatedAndClientCallsAreNotStitched() throws Exception {
		// A job with no CorID leaves the thread with no id.
		assertNull(onNewThread(() -> continueOn(job())));
		Job job = job();
		job.contextMap.put("CorID", "incoming-id;NBThreadTxn=true");
		// Callers and kept values pair by index. A web service client or backend caller is cleared
		// to "" when the job's id is adopted, while a front end caller is kept.
		String[] callers = { "WebServices|Client|ws", "Backends|db", "Frontends|Apps|orders" };
		String[] kept = { "", "", "Frontends|Apps|orders" };
		for (int i = 0; i < callers.length; i++) {
			String caller = callers[i];
			assertEquals(kept[i], onNewThread(() -> {
				SharedCrossProcessData.current().setIncomingCalledByNodeId(caller);
				assertEquals("incoming-id", continueOn(job));
				return SharedCrossProcessData.current().getIncomingCalledByNodeId();
			}));
		}
	}

	@Test
	public void jobCreatorKeepsAnExistingCorIdFillsAMissingMapAndRegistersTheFrontEnd() throws Exception {
		Job existing = job();
		existing.contextMap.put("CorID", "existing-id");
		Job noMap = job();
		// A null context map is replaced, so the creator's CorID can still be stored.
		noMap.contextMap = null;
		TestAgent.setProperty(MBBS, "true");
		String creator = onNewThread(() -> {
			create(existing, "CreatorKeep");
			create(noMap, "CreatorNew");
			return currentId();
		});
		// An existing CorID is left exactly as it was, not replaced by the creator's id.
		assertEquals("existing-id", existing.contextMap.get("CorID"));
		assertEquals(creator, id((String) noMap.contextMap.get("CorID")));
		assertEquals("CreatorNew.createJob", TibcoMBBSUtil.getFrontend(creator));
	}

	@Test
	public void clientCorrelationFinishLowersTheCorrelationCount() throws Exception {
		int change = onNewThread(() -> {
			// A correlation is set up on the fresh thread first, so the count has one to lower:
			// the finish moves it by -1.
			new CorrelationId();
			int before = count();
			new ClientCorrelationTracer(TestAgent.AGENT, new AttributeListing(), null, null)
					.ITracer_finishTrace(0, TestAgent.call("Client", "call", null));
			return count() - before;
		});
		assertEquals(-1, change);
	}
}
