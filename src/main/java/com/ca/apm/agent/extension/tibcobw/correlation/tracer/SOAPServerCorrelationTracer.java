package com.ca.apm.agent.extension.tibcobw.correlation.tracer;

import com.ca.apm.agent.extension.tibcobw.util.BWObfuscationHelper;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoConstants;
import com.ca.apm.agent.extension.tibcobw.util.TibcoMBBSUtil;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

/**
 * Tracer to extract correlation id in the incoming message.
 */
public class SOAPServerCorrelationTracer extends CorrelationTracer {

		/**
		 * Resolved reflectively from the loader of the traced call's second argument, not this
		 * agent's loader. Stays null until first resolved.
		 */
		private static Class clazzContextUtils = null;
		private static final String C_CONTEXT_UTILS = "com.tibco.spin.utils.ContextUtils";
		private static Class clazzExpandedName = null;
		private static final String C_EXPAND_NAME = "com.tibco.xml.data.primitive.ExpandedName";
		private static Class clazzSoapMessage = null;
		private static final String C_SOAP_MESSAGE = "com.tibco.xml.soap.api.SoapMessage";
		/**
		 * The ExpandedName key "CorID" is looked up on each header element. It is built by
		 * checkClassLoading, on every call in a container and once otherwise.
		 */
		private static Object corIDAttribute = null;
	
		/**
		 * @return the clazzContextUtils
		 */
		private static Class getClazzContextUtils() {
			return clazzContextUtils;
		}

		/**
		 * @return the clazzExpandedName
		 */
		private static Class getClazzExpandedName() {
			return clazzExpandedName;
		}

		/**
		 * @return the clazzSoapMessage
		 */
		private static Class getClazzSoapMessage() {
			return clazzSoapMessage;
		}

		/**
		 * @return the corIDAttribute
		 */
		private static Object getCorIDAttribute() {
			return corIDAttribute;
		}

		/**
		 * @param clazzContextUtils the clazzContextUtils to set
		 */
		private static void setClazzContextUtils(Class clazzContextUtils) {
			SOAPServerCorrelationTracer.clazzContextUtils = clazzContextUtils;
		}

		/**
		 * @param clazzExpandedName the clazzExpandedName to set
		 */
		private static void setClazzExpandedName(Class clazzExpandedName) {
			SOAPServerCorrelationTracer.clazzExpandedName = clazzExpandedName;
		}

		/**
		 * @param clazzSoapMessage the clazzSoapMessage to set
		 */
		private static void setClazzSoapMessage(Class clazzSoapMessage) {
			SOAPServerCorrelationTracer.clazzSoapMessage = clazzSoapMessage;
		}

		/**
		 * @param corIDAttribute the corIDAttribute to set
		 */
		private static void setCorIDAttribute(Object corIDAttribute) {
			SOAPServerCorrelationTracer.corIDAttribute = corIDAttribute;
		}

		/**
		* Constructs a new ITracer with access to the instrumented object.
		*
		* @param agent the instance of the interface allowing access to
		*    any agent facility needed.
		* @param parameters the attributes read from the metric definition.
		*    The values are used to configure the instance of the ITracer.
		* @param probe information about the Probe and perhaps TracerFactory
		*    driving the construction of the ITracer.
		*/
		public SOAPServerCorrelationTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
		{
			super(agent, parameters, probe, sampleTracedObject);
		}
		
		/**
		 * Resolves ExpandedName and the "CorID" attribute name through the traced object's class
		 * loader. In a container both are rebuilt on every call, since each call may come from a
		 * different loader. Outside a container they are cached after the first success.
		 */
		private void checkClassLoading(InvocationData data) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException{
			
			// Parameter index 1 is the SOAP message. A null there throws NullPointerException,
			// which none of the catches here or in ITracer_startTrace handle.
			ClassLoader loader = data.getInvocationParameterAsObject(1).getClass().getClassLoader();
			if(BWObfuscationHelper.isContainer()) {
				setClazzExpandedName(Class.forName(C_EXPAND_NAME, false, loader));
			} else {
				if(getClazzExpandedName() == null) {
					setClazzExpandedName(Class.forName(C_EXPAND_NAME, false, loader));
				} 
			}
			// The real method name comes from the helper's map. If the key is absent the name is
			// null and the reflective call fails.
			String expandedNameMakeName = BWObfuscationHelper.getInstance().getMap().get("M_ExpandedName_makeName");
			
			
			if(BWObfuscationHelper.isContainer()) {
				setCorIDAttribute(TibcoBWUtils.invokeMethodOnClass(clazzExpandedName, expandedNameMakeName, 
					new Class[]{String.class}, new Object[]{"CorID"}));
			} else {
				if(getCorIDAttribute() == null) {
					setCorIDAttribute(TibcoBWUtils.invokeMethodOnClass(clazzExpandedName, expandedNameMakeName, 
							new Class[]{String.class}, new Object[]{"CorID"}));
				}
			}
		}
		
		/**
		 * Takes the first header that carries a CorID attribute, adopts its value as the incoming
		 * correlation, and removes that header from the live list. When no header has the
		 * attribute, a fresh correlation is started instead.
		 */
		private void adoptCorrelationFromHeaders(List soapHeaders, 
			boolean debug, Object soapMessage, InvocationData data) 
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
			
			// Stays "" if the attribute's string value is null. The empty string is then still
			// passed to CorrelationId.
			String correlationIdAsString = "";
			Object headerElement = null;
			Object xiNode = null;
			Object attribute = null;
			boolean hasCorId = false;
					
			for (Iterator iterator = soapHeaders.iterator(); iterator.hasNext();) {
				
				headerElement = iterator.next();
				xiNode = TibcoReflectionUtils.getMXinXmlElementGetElement(headerElement);
				attribute = TibcoReflectionUtils.getMXiNodeGetAttribute(xiNode, 
					new Class[]{clazzExpandedName}, new Object[]{corIDAttribute});
						
				if(attribute == null) {
					continue;
				}
				Method mAttribute = TibcoReflectionUtils.getMAttributeGetStringValue(attribute);
				Object correlationIdObj = mAttribute.invoke(attribute, TibcoConstants.EMPTY_OBJECT_ARRAY);
				if(null != correlationIdObj){
					correlationIdAsString=(String) correlationIdObj;
				}
				
				// Reads the cached id before and after constructing CorrelationId. The
				// constructor's effect is seen only through this cache, so the two reads must stay
				// on either side of it.
				String prevCorID = getComponentTracer()
							.getCrossProcessDataCache().getCorrelationID();
				// The instance is discarded. Only its side effect on the cross-process cache is
				// relied on.
				new CorrelationId(correlationIdAsString, true);
				String newCorID = getComponentTracer()
						.getCrossProcessDataCache().getCorrelationID();
				updateFrontEnd(prevCorID, newCorID, debug);
				hasCorId = true;
				// Only the first matching header is used. The break also keeps headerElement
				// pointing at the header removed below.
				break;
			}
			
			if(hasCorId) {
				// Removes the header from the list returned by the message, so it is missing for
				// later processing. This only works if that list is mutable and backed by the
				// message.
				soapHeaders.remove(headerElement);
				if (debug) {
					printSOAPMessage(soapMessage, data, "SOAP Message at server side After Processing : ");
				}
			} else {
				// No matching header was found, so a new correlation is started. With no headers
				// at all, this method is not called and no CorrelationId is created.
				new CorrelationId();
			}
		}
		
		
		/**
		 * Starts a correlation trace for a SOAP message .
		 * @param tracerIndex allocated location to store a trace.
		 * @param data the data about the invocation of the traced method
		 *        at the time this tracer is started.
		 */
		@Override
		public void ITracer_startTrace(int tracerIndex, InvocationData data) {
				
			boolean debug = false;
		
			// Read correlation is switched off by configuration, so nothing at all is done.
			if (!TibcoBWUtils.correlationSOAPReadEnabled()){
				return;
			}
			
			Object soapMessage = null;
			List soapHeaders = null;
				
			try {
				// The loader-specific classes and the CorID key are static and, in a container,
				// resolved again on every call, so one call resolves and uses them at a time.
				synchronized (SOAPServerCorrelationTracer.class) {
					checkClassLoading(data);
					soapMessage = data.getInvocationParameterAsObject(1);
					Method mGetSoapHeaderBlocks = TibcoReflectionUtils.getMSoapMessageGetSoapHeaderBlocks(soapMessage);
					Object soapHeadersObj = mGetSoapHeaderBlocks.invoke(soapMessage, TibcoConstants.EMPTY_OBJECT_ARRAY);
					// A null header list is treated the same as an empty one.
					if(soapHeadersObj != null)
						soapHeaders = (List) soapHeadersObj;
				
					debug = fLogger.isDebugEnabled();
					if (debug) {
						printSOAPMessage(soapMessage, data, "SOAP Message at server side Before Processing :");
					}	
		
					if(soapHeaders != null && !soapHeaders.isEmpty()) {
						adoptCorrelationFromHeaders(soapHeaders, debug, soapMessage, data);
					}
				}
			} catch (ClassNotFoundException e) {
				fLogger.error("SOAPServerCorrelationTracer :: ClassNotFoundException" + TibcoBWUtils.dumpStackTrace(e));
			} catch (SecurityException e) {
				fLogger.error("SOAPServerCorrelationTracer :: SecurityException" + TibcoBWUtils.dumpStackTrace(e));
			} catch (IllegalArgumentException e) {
				fLogger.error("SOAPServerCorrelationTracer :: IllegalArgumentException" + TibcoBWUtils.dumpStackTrace(e));
			} catch (NoSuchMethodException e) {
				fLogger.error("SOAPServerCorrelationTracer :: NoSuchMethodException" + TibcoBWUtils.dumpStackTrace(e));
			} catch (IllegalAccessException e) {
				fLogger.error("SOAPServerCorrelationTracer :: IllegalAccessException" + TibcoBWUtils.dumpStackTrace(e));
			} catch (InvocationTargetException e) {
				// getCause() may be null, in which case this handler itself throws.
				fLogger.error("SOAPServerCorrelationTracer :: InvocationTargetException" + e.getCause().getMessage());
			}
		}
		
		/**
		 * Logs the message as text through ContextUtils. It lazily resolves the same
		 * loader-specific classes in the same way checkClassLoading does.
		 */
		public void printSOAPMessage (Object soapMessage, InvocationData data, String prependMsg) {
			try {
				Object soapMessageAsString = null;
				ClassLoader loader = data.getInvocationParameterAsObject(1).getClass().getClassLoader();
				
				if(BWObfuscationHelper.isContainer()) {
					setClazzContextUtils(Class.forName(C_CONTEXT_UTILS, false, loader));
				} else {
					if(getClazzContextUtils() == null) {
						setClazzContextUtils(Class.forName(C_CONTEXT_UTILS, false, loader));
					} 
				}
				if(BWObfuscationHelper.isContainer()) {
					setClazzSoapMessage(Class.forName(C_SOAP_MESSAGE, false, loader));
				} else {
					if(getClazzSoapMessage() == null) {
						setClazzSoapMessage(Class.forName(C_SOAP_MESSAGE, false, loader));
					} 
				}
				
					// Fails with a reflection error if clazzContextUtils or clazzSoapMessage could
					// not be set.
					soapMessageAsString = TibcoBWUtils.invokeMethodOnClass(clazzContextUtils, 
						BWObfuscationHelper.getInstance().getMap().get("M_ContextUtils_getSoapMessageAsString"), 
						new Class[]{clazzSoapMessage}, new Object[]{soapMessage});
				
				fLogger.debug(prependMsg + " " +soapMessageAsString);
				
			} catch (ClassNotFoundException e) {
				fLogger.error("printSOAPMessage :: ClassNotFoundException" + TibcoBWUtils.dumpStackTrace(e));
			} catch (SecurityException e) {
				fLogger.error("printSOAPMessage :: SecurityException" + TibcoBWUtils.dumpStackTrace(e));
			} catch (IllegalArgumentException e) {
				fLogger.error("printSOAPMessage :: IllegalArgumentException" + TibcoBWUtils.dumpStackTrace(e));
			} catch (NoSuchMethodException e) {
				fLogger.error("printSOAPMessage :: NoSuchMethodException" + TibcoBWUtils.dumpStackTrace(e));
			} catch (IllegalAccessException e) {
				fLogger.error("printSOAPMessage :: IllegalAccessException" + TibcoBWUtils.dumpStackTrace(e));
			} catch (InvocationTargetException e) {
				fLogger.error("printSOAPMessage :: InvocationTargetException" + e.getCause().getMessage());
			}
		}
		
		/**
		 * Passes the id switch to MBBS only when that feature is enabled. The debug log line is
		 * written either way when debugging is on.
		 */
		private void updateFrontEnd(String prevCorID, String newCorID, boolean debug){
			if(TibcoBWUtils.isMBBSEnabled()) {
				TibcoMBBSUtil.updateFrontend(prevCorID, newCorID);
			}
			if (debug){
				fLogger.debug("SOAPServerCorrelationTracer ITracer_startTrace :: Override with new correlationId" + newCorID);
			}
		}

}
