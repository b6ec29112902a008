/*
 * Adds a correlation header element to outgoing SOAP requests, working only through reflection on
 * SOAP and XML classes resolved from the traced object's class loader. Start trace loads those
 * classes, builds the element and attribute names, creates a header element whose CorID attribute
 * holds the outgoing correlation id, and appends it to the request's header block list. The loaded
 * classes and built names sit in static fields shared by every instance; outside a container they
 * are set once and reused, while inside a container they are rebuilt on each call. Both trace
 * hooks return at once when SOAP insertion is disabled, and finish trace otherwise defers to the
 * parent.
 */
package com.ca.apm.agent.extension.tibcobw.correlation.tracer;

import com.ca.apm.agent.extension.tibcobw.util.BWObfuscationHelper;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoConstants;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Client tracer that inserts the correlation ID as a SOAP header into outgoing requests.
 */
public class SOAPClientCorrrelationTracer extends ClientCorrelationTracer {
	/**
	 * Fully qualified names resolved at run time with Class.forName against the traced object's
	 * loader, so these types are never imported.
	 */
	private static final String C_SOAP_MESSAGE = "com.tibco.xml.soap.api.SoapMessage";
	private static final String C_XML_CURSOR = "com.tibco.xml.data.cursor.XmlCursor";
	private static final String C_EXPANDED_NAME = "com.tibco.xml.data.primitive.ExpandedName";
	private static final String C_XML_ELEMENT_HELPER = "com.tibco.xml.soap.helpers.XmlElementHelper";
	private static final String C_CONTEXT_UTILS = "com.tibco.spin.utils.ContextUtils";

	
	/**
	 * Caches filled by the setters below; a null value outside a container means the class has not
	 * been loaded yet.
	 */
	private static Class clazzExpandedName = null;
	private static Class clazzXmlCursor = null;
	private static Class clazzSoapMessage = null;
	private static Class clazzXmlElementHelper = null;
	private static Class clazzContextUtil = null;
	/**
	 * Expanded name for the attribute "CorID" on the header element, which carries the correlation
	 * value.
	 */
	private static Object corIDAttribute = null;
	
	/**
	 * Expanded name of the header element itself, built from a namespace and the local name
	 * "WSCorIDSOAPHeader".
	 */
	private static Object expandedname = null;
	private static Class getClazzContextUtil() {
		return clazzContextUtil;
	}
	private static Class getClazzExpandedName() {
		return clazzExpandedName;
	}
	private static Class getClazzSoapMessage() {
		return clazzSoapMessage;
	}
	
	private static Class getClazzXmlCursor() {
		return clazzXmlCursor;
	}
	
	private static Class getClazzXmlElementHelper() {
		return clazzXmlElementHelper;
	}
	
	private static Object getCorIDAttribute() {
		return corIDAttribute;
	}
	
	private static Object getExpandedname() {
		return expandedname;
	}
	
	private static void setClazzContextUtil(Class clazzContextUtil) {
		SOAPClientCorrrelationTracer.clazzContextUtil = clazzContextUtil;
	}
	
	
	
	private static void setClazzExpandedName(Class clazzExpandedName) {
		SOAPClientCorrrelationTracer.clazzExpandedName = clazzExpandedName;
	}	
	
	private static void setClazzSoapMessage(Class clazzSoapMessage) {
		SOAPClientCorrrelationTracer.clazzSoapMessage = clazzSoapMessage;
	}
	
	private static void setClazzXmlCursor(Class clazzXmlCursor) {
		SOAPClientCorrrelationTracer.clazzXmlCursor = clazzXmlCursor;
	}
	
	private static void setClazzXmlElementHelper(Class clazzXmlElementHelper) {
		SOAPClientCorrrelationTracer.clazzXmlElementHelper = clazzXmlElementHelper;
	}
	private static void setCorIDAttribute(Object corIDAttribute) {
		SOAPClientCorrrelationTracer.corIDAttribute = corIDAttribute;
	}
	private static void setExpandedname(Object expandedname) {
		SOAPClientCorrrelationTracer.expandedname = expandedname;
	}	
	
	public SOAPClientCorrrelationTracer (IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
				
	}

	/**
	 * Loads every class the insertion needs and builds the CorID attribute name. The expanded-name
	 * class must be loaded first, because the attribute name is made by invoking a method on it.
	 * Class.forName is called with false, so static initializers of the loaded classes are not run
	 * here.
	 */
	private void checkClasses(InvocationData data) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException{
		ClassLoader loader = data.getInvocationObject().getClass().getClassLoader();
		
		expandedNameReflection(loader);

		elementHelperReflection(loader);

		// In a container the class is reloaded from the current invocation's loader on every call;
		// otherwise the first loaded class is kept.
		if(BWObfuscationHelper.isContainer()){
			setClazzXmlCursor(Class.forName(C_XML_CURSOR, false, loader));

		} else {
			if(clazzXmlCursor == null)
			{
				setClazzXmlCursor(Class.forName(C_XML_CURSOR, false, loader));
			}
		}

		if(BWObfuscationHelper.isContainer()){
			setClazzSoapMessage(Class.forName(C_SOAP_MESSAGE, false, loader));

		} else {
			if(getClazzSoapMessage() == null)
				setClazzSoapMessage(Class.forName(C_SOAP_MESSAGE, false, loader));
		}
		// The makeName method name is read from the helper's map under this key instead of being
		// written as a literal.
		String expandedNameMakeName = BWObfuscationHelper.getInstance().getMap().get("M_ExpandedName_makeName");
		
		if(BWObfuscationHelper.isContainer()){
			// In a container the "CorID" attribute name is built from the expanded-name class on every
			// call. It is the attribute that holds the correlation value on the header element.
			setCorIDAttribute(TibcoBWUtils.invokeMethodOnClass(clazzExpandedName, expandedNameMakeName, new Class[]{String.class}, new Object[]{"CorID"}));

		} else {
			if(getCorIDAttribute() == null)
				setCorIDAttribute(TibcoBWUtils.invokeMethodOnClass(clazzExpandedName, expandedNameMakeName, new Class[]{String.class}, new Object[]{"CorID"}));
		}
	
	}

	/**
	 * Follows the same pattern as the other loaders: always reload in a container, otherwise load
	 * only while the cached class is null.
	 */
	private void elementHelperReflection(ClassLoader loader)
	throws ClassNotFoundException {
		if(BWObfuscationHelper.isContainer()){
			setClazzXmlElementHelper(Class.forName(C_XML_ELEMENT_HELPER, false, loader));

		} else {
			if(clazzXmlElementHelper == null){
				setClazzXmlElementHelper(Class.forName(C_XML_ELEMENT_HELPER, false, loader));
			}
		}

	}

	/**
	 * Must succeed before any makeName call, since those calls use the class cached here.
	 */
	private void expandedNameReflection(ClassLoader loader)
	throws ClassNotFoundException {
		if(BWObfuscationHelper.isContainer()){
			setClazzExpandedName(Class.forName(C_EXPANDED_NAME, false, loader));

		} else {
			if(getClazzExpandedName() == null)
				setClazzExpandedName(Class.forName(C_EXPANDED_NAME, false, loader));
		}

	}
	
	/**
	 * Skipped when insertion is disabled, so the parent's finish work runs only when start trace
	 * was allowed to insert a header.
	 */
	@Override
	public void ITracer_finishTrace(int index, InvocationData data) 
    {
		if (!(TibcoBWUtils.correlationSOAPInsertionEnabled()))
		{
			return;
		}
		
		super.ITracer_finishTrace(index, data);
    }
	
	
	/**
	 * Retrieve the request message and inject the correlation ID in the request SOAP headers.
	 */
	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		boolean debug = false;
		
		// With insertion disabled nothing is loaded and the request is left untouched.
		if (!(TibcoBWUtils.correlationSOAPInsertionEnabled())){
			return;
		}

		Object soapMessage = null;
		Object msgContext = null;
		List soapHeaders = null;
		
		try {
			
			// Runs first because the element name built below is made on the cached expanded-name
			// class.
			checkClasses(data);
			// Parameter 0 of the traced call is the message context, from which the SOAP message
			// is fetched by reflection.
			msgContext = data.getInvocationParameterAsObject(0);
			soapMessage = TibcoReflectionUtils.getMMessageContextGetSoapMessage(msgContext);
							
			
			
			String expandedNameMakeName = BWObfuscationHelper.getInstance().getMap().get("M_ExpandedName_makeName");
			
			if(BWObfuscationHelper.isContainer()){
				setExpandedname(TibcoBWUtils.invokeMethodOnClass(clazzExpandedName, expandedNameMakeName, new Class[] {String.class, String.class}, new Object[] {"http://www.apm-vendor.example/","WSCorIDSOAPHeader"}));

			} else {
				if(getExpandedname() == null)
					setExpandedname(TibcoBWUtils.invokeMethodOnClass(clazzExpandedName, expandedNameMakeName, new Class[] {String.class, String.class}, new Object[] {"http://www.apm-vendor.example/","WSCorIDSOAPHeader"}));
			}

			 
			// The header block list is fetched with no arguments; a null result leaves soapHeaders
			// null, so the element is still built but never added.
			Method mGetSoapHeaderBlocks = (TibcoReflectionUtils.getMSoapMessageGetSoapHeaderBlocks(soapMessage));
			Object soapHeadersObj = mGetSoapHeaderBlocks.invoke(soapMessage,TibcoConstants.EMPTY_OBJECT_ARRAY);
			if(null != soapHeadersObj)soapHeaders = (List)soapHeadersObj;
													
			// Creates an empty element through a static helper method named by the map; its cursor
			// then creates the header child element, passing null as the third argument.
			Object corIdHeaderElement = TibcoBWUtils.invokeMethodOnClass(getClazzXmlElementHelper(), BWObfuscationHelper.getInstance().getMap().get("M_XmlElementHelper_createXmlElement"));
			Object xmlcursor = TibcoReflectionUtils.getMXinXmlElementGetXmlCursor(corIdHeaderElement);
			TibcoReflectionUtils.getMXmlCursorCreateElement(xmlcursor, new Class[] {clazzExpandedName, String.class, getClazzXmlCursor()}, new Object[] {expandedname,"WSCorIDSOAPHeader", null});
			SharedCrossProcessData cache = getComponentTracer().getCrossProcessDataCache();
			// Marked before the outgoing correlation id is built on the next line, the same order
			// ProcessCorrelationTracer uses before it builds its outgoing data.
			cache.markNextCrossProcessCallAsNonBlocking();
			// The CorID attribute gets the outgoing correlation id in the stripped form meant for
			// a header.
			TibcoReflectionUtils.getMXmlCursorSetAttributeStringValue(xmlcursor, new Class[] {clazzExpandedName, String.class}, new Object[] {corIDAttribute, new CorrelationId().getOutgoingCorrelationIdStrippedForHeader()});
			debug = fLogger.isDebugEnabled(); 
			// Debug output prints the message before and after the add, so the two logs show it
			// without and with the new header.
			if(debug) printSOAPMessage(soapMessage,data,clazzSoapMessage,"Before Inserting the SOAP Header");									
					
			// Adding to the returned list is what inserts the header, so the returned list must be
			// the message's own list for the header to be sent.
			if(null != soapHeaders)soapHeaders.add(corIdHeaderElement);

				if(debug) printSOAPMessage(soapMessage,data,clazzSoapMessage,"After Inserting the SOAP Header");
						
				
		} catch (ClassNotFoundException e) {
			// Each reflection failure is logged with its stack trace and swallowed, so the traced
			// call goes on without a correlation header.
			fLogger.error("SOAPClientCorrrelationTracer :: ClassNotFoundException" + TibcoBWUtils.dumpStackTrace(e) );
		} catch (SecurityException e) {	
			fLogger.error("SOAPClientCorrrelationTracer :: SecurityException" + TibcoBWUtils.dumpStackTrace(e));			
		} catch (IllegalArgumentException e) {
			fLogger.error("SOAPClientCorrrelationTracer :: IllegalArgumentException"+ TibcoBWUtils.dumpStackTrace(e));			
		} catch (NoSuchMethodException e) {
			fLogger.error("SOAPClientCorrrelationTracer :: NoSuchMethodException" + TibcoBWUtils.dumpStackTrace(e));			
		}  catch (IllegalAccessException e) {
			fLogger.error("SOAPClientCorrrelationTracer :: IllegalAccessException" + TibcoBWUtils.dumpStackTrace(e));			
		} catch (InvocationTargetException e) {
			fLogger.error("SOAPClientCorrrelationTracer :: InvocationTargetException"+ TibcoBWUtils.dumpStackTrace(e));			
		} 
		
	}

	/**
	 * Converts the message to text through a static method whose name is read from the map, then
	 * logs it labelled with the given comment. The utility class is cached the same way as the
	 * other classes: reloaded in a container, otherwise loaded once.
	 */
	public void printSOAPMessage(Object soapMessage, InvocationData data, Class clazzSoapMessage, String comment) {
		try {
			Object soapMessageAsString = null;
			ClassLoader loader = data.getInvocationObject().getClass().getClassLoader();
			
			
			if(BWObfuscationHelper.isContainer()){
				setClazzContextUtil(Class.forName(C_CONTEXT_UTILS, false, loader));
			} else { 
				if(getClazzContextUtil() == null)
					setClazzContextUtil(Class.forName(C_CONTEXT_UTILS, false, loader));
			}
			soapMessageAsString = (TibcoBWUtils.invokeMethodOnClass(clazzContextUtil, BWObfuscationHelper.getInstance().getMap().get("M_ContextUtils_getSoapMessageAsString"),new Class[]{clazzSoapMessage},new Object[]{soapMessage}));
			// The comment is joined straight onto "Outbound SoapMessage", so callers supply any
			// spacing they want.
			fLogger.debug("printSOAPMessage ::" + comment + "Outbound SoapMessage :" + soapMessageAsString);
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
			// Unlike the other branches, this logs only the message of the wrapped exception
			// rather than a full stack dump.
			fLogger.error("printSOAPMessage :: InvocationTargetException" + e.getCause().getMessage());						
		} 
	}

	

}
