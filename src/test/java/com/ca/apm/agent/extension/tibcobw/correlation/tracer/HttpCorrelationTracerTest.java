/*
 * Tests HTTP correlation between a client tracer and a server tracer. The client tracer, across
 * its start and finish, writes a CorID request header; the server tracer's start makes its thread
 * adopt the id in that header. Each side runs on its own thread through onNewThread, so each
 * starts from that thread's SharedCrossProcessData.current(). The insertion and read properties
 * switch each side off, and resetProperties restores them after every test. The helpers
 * onNewThread, id, currentId and count are reused by the JMS, process and SOAP correlation tests.
 */
package com.ca.apm.agent.extension.tibcobw.correlation.tracer;

import static org.junit.Assert.*;

import com.ca.apm.agent.extension.tibcobw.TestAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

public class HttpCorrelationTracerTest {

	private static final String HTTP = "com.ca.apm.agent.extension.tibcobw.correlation.http.";

	/** An outgoing or incoming HTTP request as the probed methods see it. */
	public static class Request {
		/**
		 * Package-visible, so a test can check that the client wrote no header at all.
		 */
		final Map<String, String> headers = new HashMap<String, String>();

		public void addRequestHeader(String name, String value) {
			headers.put(name, value);
		}

		public String getHeader(String name) {
			return headers.get(name);
		}
	}

	/**
	 * Runs work on a new thread and joins it. out[0] holds the result and out[1] any throwable,
	 * which is rethrown on the calling thread so that assertion errors raised inside still fail
	 * the test.
	 */
	static <T> T onNewThread(Callable<T> work) throws Exception {
		Object[] out = new Object[2];
		Thread thread = new Thread(() -> {
			try {
				out[0] = work.call();
			} catch (Throwable t) {
				out[1] = t;
			}
		});
		thread.start();
		thread.join();
		if (out[1] instanceof Error) {
			throw (Error) out[1];
		}
		if (out[1] != null) {
			throw (Exception) out[1];
		}
		@SuppressWarnings("unchecked")
		T result = (T) out[0];
		return result;
	}

	/**
	 * The wire form is the id followed by ";"-separated extras, so "incoming-id;NBThreadTxn=true"
	 * gives "incoming-id". Null stays null.
	 */
	static String id(String wireForm) {
		return wireForm == null ? null : wireForm.split(";")[0];
	}

	static String currentId() {
		return SharedCrossProcessData.current().getCorrelationID();
	}

	static int count() {
		return SharedCrossProcessData.current().getCorrelationCount();
	}

	private static String serve(Request request) throws Exception {
		return onNewThread(() -> {
			InvocationData call = TestAgent.call("HttpServlet", "service", null, request);
			// The tracer is built with the probe identification of the call it traces.
			new HttpServerCorrelationTracer(TestAgent.AGENT, new AttributeListing(), call.getProbeInformation().getProbeIdentification(), null)
					.ITracer_startTrace(0, call);
			return currentId();
		});
	}

	/** Sends the request on a new thread; returns the client's id and how the call moved its correlation count. */
	private static Object[] send(Request request) throws Exception {
		return onNewThread(() -> {
			// Taken before the tracer runs: the first field of the header form of a CorrelationId
			// built on this thread, which is the id the header should carry.
			String own = id(new CorrelationId().getOutgoingCorrelationIdStrippedForHeader());
			InvocationData call = TestAgent.call("HttpClient", "execute", null, request);
			HttpClientCorrelationTracer client = new HttpClientCorrelationTracer(TestAgent.AGENT, new AttributeListing(),
					call.getProbeInformation().getProbeIdentification(), null);
			int before = count();
			client.ITracer_startTrace(0, call);
			client.ITracer_finishTrace(0, call);
			// The second element is the correlation count after finish minus the count before
			// start. The insertion-off test expects 0 from it.
			return new Object[] { own, Integer.valueOf(count() - before) };
		});
	}

	@After
	public void resetProperties() {
		TestAgent.setProperty(HTTP + "insertion", null);
		TestAgent.setProperty(HTTP + "read", null);
	}

	@Test
	public void serverThreadAdoptsTheCorIdHeaderTheClientAdds() throws Exception {
		Request request = new Request();
		Object[] client = send(request);
		String header = request.getHeader("CorID");
		assertEquals(client[0], id(header));
		// After the id, the header also carries NBThreadTxn=true.
		assertTrue(header, header.contains("NBThreadTxn=true"));
		assertEquals(client[0], serve(request));
	}

	@Test
	public void clientWritesNoHeaderAndCountsNothingWhenInsertionIsOff() throws Exception {
		TestAgent.setProperty(HTTP + "insertion", "false");
		Request request = new Request();
		assertEquals("neither start nor finish counts", 0, send(request)[1]);
		assertTrue(request.headers.isEmpty());
	}

	@Test
	public void serverStartsItsOwnCorrelationWithoutHeaderAndNoneWhenReadIsOff() throws Exception {
		// A request with no header, and one with an empty CorID, both leave the server thread with
		// a non-null id of its own. With read off, even a well-formed header leaves the thread
		// with none.
		assertNotNull(serve(new Request()));
		Request empty = new Request();
		empty.addRequestHeader("CorID", "");
		assertNotNull(serve(empty));
		TestAgent.setProperty(HTTP + "read", "false");
		Request request = new Request();
		request.addRequestHeader("CorID", "incoming-id;NBThreadTxn=true");
		assertNull(serve(request));
	}
}
