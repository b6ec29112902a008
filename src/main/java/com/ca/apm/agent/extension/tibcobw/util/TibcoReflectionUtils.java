package com.ca.apm.agent.extension.tibcobw.util;

import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*
 *  Cached reflective lookups of Tibco BW fields and methods. Most field and method names are
 *  resolved through the obfuscation map of BWObfuscationHelper.
 */
public final class TibcoReflectionUtils {
    // Class names used to find the EMS session class in the class hierarchy of the probed object,
    // since the runtime class may be a subclass of it.
    private static String emsProbedClassName1 = "TibjmsxSessionImp";
    /**
     * Matching uses String.contains on the fully qualified class name, so the walk in getEmsField
     * stops at any class whose name includes either text.
     */
    private static String emsProbedClassName2 = "TibjmsSession";
    /**
     * Shared zero-length arrays, used as parameter types for no-argument lookups and as the
     * argument list for no-argument invocations.
     */
    public static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
    /**
     * Each static Field or Method below is a cache slot. It is null until first resolved, then
     * reused while the check in its getter passes. Only getEmsField is synchronized; the other
     * getters write their slots without locking.
     */
    private static Field fCallCustomProcessActivityProcessName = null;
    private static Field fCallProcessActivityProcessName = null;
    private static Field fCallProcessActivityProcNameXPathField = null;
    private static Field fCallProcessActivityRunnerField = null;
    private static Field fDefaultSoapApplicationBodySoaplet = null;
    private static Field fDefaultSoapApplicationHeaderSoaplet = null;
    private static Field fDefaultXDataSoapletFinisherISoapServiceConfig = null;
    private static Field fDefaultXDataSoapletFinisherOperationContext = null;
    private static Field fDefaultXDataSoapletFinisherSoapMessage = null;
    private static Field fJobDataProcessInstanceVars = null;
    private static Field fJobM = null;
    private static Field fSoapCommonConfigWsdlNamespace = null;
    private static Field fSoapEndpointConfigurationKString = null;
    private static Field fSoapEngineConfigUrlToServiceConfigListMap = null;
    private static Field fSoapHttpRequestorSoapEndpointConfig = null;
    private static Field fSoapRequestorISoapServiceConfig = null;
    private static Field fSoapRequestorOperationName = null;
    private static Field fSoapRequestorSoapEngineConfig = null;
    private static Field fSoapSendReceiveActivityRequestor = null;
    private static Field fSoapServiceConfigAdapterEndpointName = null;
    private static Field fTibcoJMSSessionConnection = null;
    private static Field fXDataAdapterSoapletISoapServiceConfig = null;
    private static Field fXDataAdapterSoapletOperationName = null;
    /**
     * Methods found through getMethod can be declared on a superclass of the probed object.
     * Getters that compare the declaring class with obj.getClass() then resolve again on every
     * call.
     */
    private static Method mActivityGetConfigParms = null;
    private static Method mAddRequestHeader = null;
    private static Method mAttributeGetStringValue = null;
    private static Method mCallProcessActivityGetCurrentAttributes = null;
    private static Method mCallProcessActivityRunString = null;
    private static Method mExpandedNameGetLocalName = null;
    private static Method mExpandedNameGetNamespaceURI = null;
    private static Method mGetCurrentTrack = null;
    private static Method mGetData = null;
    private static Method mGetFullTaskName = null;
    private static Method mGetHeader = null;
    private static Method mGetJMSMessageID = null;
    private static Method mGetStringProperty = null;
    private static Method mJobGetWorkflow = null;
    private static Method mMessageContextGetSoapMessage = null;
    private static Method mOperationContextGetOperationName = null;
    private static Method mSetStringProperty = null;
    private static Method mSoapMessageGetSoapHeaderBlocks = null;
    private static Method mSoapMessageGetTransportContext = null;
    private static Method mSoapServiceConfigGetConcreteWsdlNamespace = null;
    private static Method mTaskGetName = null;
    private static Method mTaskGetWorkflow = null;
    private static Method mTransportContextGetTransportUri = null;
    private static Method mTransportContextGetUrl = null;
    private static Method mWorkflowGetName = null;
    private static Method mXiChildGetString = null;
    private static Method mXiNodeGetAttribute = null;
    private static Method mXiNodeGetName = null;
    private static Method mXinXmlElementGetElement = null;
    private static Method mXinXmlElementGetXmlCursor = null;
    private static Method mXmlCursorCreateElement = null;
    private static Method mXmlCursorSetAttributeStringValue = null;
    /**
     * Logger fetched once from TibcoBWUtils during class initialization; every log line below goes
     * through it.
     */
    private static IModuleFeedbackChannel sLogger = TibcoBWUtils.getLogger();
    /**
     * Prefix for debug lines, each of which appends the current Thread's toString.
     */
    private static final String THREAD_NAME = "ThreadName: ";

    /**
     * Looks up one candidate name on clazz. When isGetDeclaredField is true it searches only
     * fields declared by clazz itself, at any access level; otherwise it searches public fields,
     * inherited ones included. A miss arrives as NoSuchFieldException from the reflection call,
     * and findField catches it to move on to the next candidate.
     */
    private static Field resolveField(boolean isGetDeclaredField, Class clazz, String splitValue)
            throws NoSuchFieldException {
        Field field = null;
        if (isGetDeclaredField) {
            field = clazz.getDeclaredField(splitValue);
            if (field != null) {
                // setAccessible lets a later Field.get read a private or protected field found
                // through getDeclaredField.
                field.setAccessible(true);
            }
        } else {
            field = clazz.getField(splitValue);
            if (field != null) {
                field.setAccessible(true);
            }
        }
        return field;
    }

    /**
     * Tries each candidate name in order, returns the first Field found, and returns null when all
     * fail. The array is trimmed in place, so the caller's array changes. Example: map value "a,
     * b" splits into ["a", " b"]; if "a" is missing, the loop trims " b" to "b" and tries that.
     */
    private static Field findField(String[] splitValues, Class clazz, boolean isGetDeclaredField) {
        Field field = null;
        for (int i = 0; i < splitValues.length; i++) {
            // Trimming removes the spaces that split leaves around commas.
            splitValues[i] = splitValues[i].trim();
            String splitValue = splitValues[i];
            try {
                field = resolveField(isGetDeclaredField, clazz, splitValue);
                if (field != null) {
                    sLogger.debug("Field name found");
                    return field;
                }
            } catch (NoSuchFieldException e) {
                // Only the miss on the final candidate is logged at info level; earlier misses are
                // expected while candidates remain, so they go to debug.
                if (i == splitValues.length - 1) {
                    sLogger.info("Field Name not found " + e);
                } else {
                    sLogger.debug("Fetching field name in progress");
                }
            }
        }
        // Reached only when every candidate threw before an assignment, so the value here is still
        // null.
        return field;
    }

    /**
     * Resolves one method name on clazz with the given parameter types, and returns null instead
     * of throwing when the method is absent. i and splitValues only choose the log message for the
     * last candidate. A declared lookup sees methods of clazz alone at any access level; getMethod
     * sees public methods, inherited ones included.
     */
    private static Method resolveMethod(String splitValue, int i, boolean isGetDeclaredMethod, Class clazz, Class[] emptyClassArray, String [] splitValues) {
        Method method = null;
        try {
            if (isGetDeclaredMethod) {
                method = clazz.getDeclaredMethod(splitValue, emptyClassArray);
                method.setAccessible(true);

            } else {
                method = clazz.getMethod(splitValue, emptyClassArray);
                if (method != null) {
                    method.setAccessible(true);

                }
            }
            if (method != null)  {
                sLogger.debug("Method name found");
            }
        } catch (NoSuchMethodException e) {
            if (i == splitValues.length - 1) {
                sLogger.debug("Method Name not found");
            } else {
                sLogger.debug("Fetching method name in progress");
            }
        }
        return  method;
    }

    /**
     * Finds the class in obj's hierarchy whose name contains either EMS class name and returns its
     * declared field named by F_TibEMSSession_connection. Synchronized on the TibcoReflectionUtils
     * class. Returns null when the map has no entry for that key; throws NoSuchFieldException when
     * the matched class lacks the field.
     */
    private static synchronized Field getEmsField(Object obj) throws NoSuchFieldException {
        Class clazz = obj.getClass();
        // Walks up from the runtime class because the probed object can be a subclass; the first
        // class whose name matches ends the walk.
        while (!clazz.getName().contains(emsProbedClassName1) && !clazz.getName().contains(emsProbedClassName2)) {
            clazz = clazz.getSuperclass();
        }
        // With no map entry, null is returned, so getFemsConnection keeps its slot null and tries
        // again on the next call.
        String emSessionConnectionValue = BWObfuscationHelper.getInstance().getMap().get("F_TibEMSSession_connection");
        if (emSessionConnectionValue == null) {
            return null;
        }
        Field field = clazz.getDeclaredField(emSessionConnectionValue);
        field.setAccessible(true);
        return field;
    }

    /**
     * Returns the Field, not its value, named by F_CallCustomProcessActivity_processName on obj's
     * own class. getDeclaredField on obj.getClass() yields a Field whose declaring class is that
     * same class. The cache therefore hits on repeat calls with objects of one class and is
     * replaced when another class comes in.
     */
    public static Field getFCallCustomProcessActivityProcessName(Object obj) throws NoSuchFieldException {
        if (fCallCustomProcessActivityProcessName == null || !fCallCustomProcessActivityProcessName.getDeclaringClass().equals(obj.getClass())) {
            // getDeclaredField sees only fields declared on the exact runtime class, not inherited
            // ones; a miss throws NoSuchFieldException to the caller.
            fCallCustomProcessActivityProcessName = obj.getClass().getDeclaredField(BWObfuscationHelper.getInstance()
                            .getMap().get("F_CallCustomProcessActivity_processName"));
            fCallCustomProcessActivityProcessName.setAccessible(true);
        }
        return fCallCustomProcessActivityProcessName;
    }

    public static String getFCallProcessActivityProcessName(Object obj, Object processContext) throws NoSuchFieldException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException{
        //try resolving dynamic override property first
        String name = resolveProcessNameDynamicOverrideProperty(obj,processContext);
        String processName;
        // An empty string from the override counts as absent, so the static name is used. A
        // whitespace-only XPath never gets this far, because
        // resolveProcessNameDynamicOverrideProperty already returns null for it.
        if (name != null && name.length()>0) {
            processName=name;
        } else {
            processName = getFCallProcessActivityProcessNameFieldValue(obj);
        }
        return processName;
    }

    /**
     * Reads the static process name from obj's declared field named by
     * F_CallProcessActivity_processName. The Field is resolved and cached when the slot is empty
     * or belongs to a different class.
     */
    public static String getFCallProcessActivityProcessNameFieldValue(Object obj) throws NoSuchFieldException, IllegalAccessException {
        // Reading isDebugEnabled once means the debug strings are not built when debug is off.
        boolean isDbgEnabled = sLogger.isDebugEnabled();
        // The local copy holds the Field that passed the class check, so the read below uses it
        // even if another call replaces the shared slot in the meantime.
        Field field = fCallProcessActivityProcessName;
        if (field != null && field.getDeclaringClass().equals(obj.getClass())) {
            if (isDbgEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread()
                        + " F_CallProcessActivity_processName field is already present: " + field);
            }
        } else {
            if (isDbgEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread()
                        + " Getting the F_CallProcessActivity_processName field... ");
            }
            field = obj.getClass().getDeclaredField(BWObfuscationHelper.getInstance()
                            .getMap().get("F_CallProcessActivity_processName"));
            field.setAccessible(true);
            fCallProcessActivityProcessName = field;
            if (isDbgEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread()
                        + " Getting the F_CallProcessActivity_processName field...: " + field);
            }
        }

        // The cast expects the field to hold a String or null; any other type throws
        // ClassCastException.
        String processName = (String) field.get(obj);
        if (isDbgEnabled) {
            sLogger.debug(THREAD_NAME + Thread.currentThread() + " static process name: " + processName);
        }
        return processName;
    }

    /**
     * Reads obj's declared field procNameXPath, whose name is a literal rather than a map lookup.
     * It holds the dynamic override expression, and is null or blank when none is set. The Field
     * is cached by declaring class, like the other CallProcessActivity helpers.
     */
    private static final String getFCallProcessActivityProcessNameXpathFieldValue(Object obj) throws NoSuchFieldException, IllegalAccessException {
        boolean isDebugEnabled = sLogger.isDebugEnabled();
        if (fCallProcessActivityProcNameXPathField != null && fCallProcessActivityProcNameXPathField.getDeclaringClass().equals(obj.getClass())) {
            if (isDebugEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread() + " procNameXPath field is already present: " + fCallProcessActivityProcNameXPathField);
            }
        } else {
            if (isDebugEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread() + " Getting the procNameXPath field... ");
            }
            // If obj's exact class does not declare procNameXPath, NoSuchFieldException leaves
            // resolveProcessNameDynamicOverrideProperty, and getFCallProcessActivityProcessName
            // then never reaches its static-field branch.
            fCallProcessActivityProcNameXPathField = obj.getClass().getDeclaredField("procNameXPath");
            fCallProcessActivityProcNameXPathField.setAccessible(true);
            if (isDebugEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread() + " Got the procNameXPath field: " + fCallProcessActivityProcNameXPathField);
            }
        }
        if (isDebugEnabled) {
            sLogger.debug(THREAD_NAME + Thread.currentThread() + " getting procNameXPath field value ...");
        }
        String procNameXPathVal = (String) fCallProcessActivityProcNameXPathField.get(obj);
        if (isDebugEnabled) {
            sLogger.debug(THREAD_NAME + Thread.currentThread() + " got procNameXPath field value as: " + procNameXPathVal);
        }
        return procNameXPathVal;
    }

    /**
     * Reads obj's declared field runner, the object whose runString method evaluates the override
     * expression in invokeCallProcessActivityRunStringMethod.
     */
    private static final Object getFCallProcessActivityRunnerFieldValue(Object obj) throws NoSuchFieldException, IllegalAccessException {
        boolean isDebugEnabled = sLogger.isDebugEnabled();
        if (fCallProcessActivityRunnerField != null && fCallProcessActivityRunnerField.getDeclaringClass().equals(obj.getClass())) {
            if (isDebugEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread() + " runner field is already present: " + fCallProcessActivityRunnerField);
            }
        } else {
            if (isDebugEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread() + " Getting the runner field... ");
            }
            fCallProcessActivityRunnerField = obj.getClass().getDeclaredField("runner");
            fCallProcessActivityRunnerField.setAccessible(true);
            if (isDebugEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread() + " Got the runner field: " + fCallProcessActivityRunnerField);
            }
        }
        if (isDebugEnabled) {
            sLogger.debug(THREAD_NAME + Thread.currentThread() + " getting runner field value ...");
        }
        // The value can be null; invokeCallProcessActivityRunStringMethod would then throw
        // NullPointerException on runnerObject.getClass().
        Object runnerObject = fCallProcessActivityRunnerField.get(obj);
        if (isDebugEnabled) {
            sLogger.debug(THREAD_NAME + Thread.currentThread() + " got runner field value as: " + runnerObject);
        }
        return runnerObject;
    }

    /**
     * Returns the value of the field named by F_DefaultSoapApplication_bodySoaplet. It tries a
     * field declared on obj's class first and a public, possibly inherited, field second. A public
     * inherited field has a superclass as its declaring class, so the class check fails and the
     * lookup repeats on each call.
     */
    public static Object getFDefaultSoapApplicationBodySoaplet(Object obj) throws NoSuchFieldException, IllegalAccessException {
		if (fDefaultSoapApplicationBodySoaplet == null
				|| !fDefaultSoapApplicationBodySoaplet.getDeclaringClass().equals(obj.getClass())) {
			Class clazz = obj.getClass();
            String defaultSoapApplicationBodySoaplet = BWObfuscationHelper.getInstance().getMap()
                    .get("F_DefaultSoapApplication_bodySoaplet");
            try {
                fDefaultSoapApplicationBodySoaplet = clazz.getDeclaredField(defaultSoapApplicationBodySoaplet);
            } catch (NoSuchFieldException e) {
                // If neither lookup finds the name, this getField's NoSuchFieldException reaches
                // the caller and the slot keeps its previous value.
                fDefaultSoapApplicationBodySoaplet = clazz.getField(defaultSoapApplicationBodySoaplet);
            }
            fDefaultSoapApplicationBodySoaplet.setAccessible(true);
		}
		return fDefaultSoapApplicationBodySoaplet.get(obj);
	}

    /**
     * Same declared-then-public lookup as the body soaplet getter, for key
     * F_DefaultSoapApplication_headerSoaplet; returns the field's value, not the Field.
     */
    public static Object getFDefaultSoapApplicationHeaderSoaplet(Object obj) throws NoSuchFieldException, IllegalAccessException{
        if (fDefaultSoapApplicationHeaderSoaplet == null || !fDefaultSoapApplicationHeaderSoaplet
                .getDeclaringClass().equals(obj.getClass())) {
            Class clazz = obj.getClass();
            String defaultSoapApplicationHeaderSoaplet = BWObfuscationHelper.getInstance().getMap()
                    .get("F_DefaultSoapApplication_headerSoaplet");

            try {
                fDefaultSoapApplicationHeaderSoaplet = clazz.getDeclaredField(defaultSoapApplicationHeaderSoaplet);
            } catch (NoSuchFieldException e) {
                fDefaultSoapApplicationHeaderSoaplet = clazz.getField(defaultSoapApplicationHeaderSoaplet);
            }
            fDefaultSoapApplicationHeaderSoaplet.setAccessible(true);
        }
        return fDefaultSoapApplicationHeaderSoaplet.get(obj);
    }

    /**
     * Returns the value of the field named by F_DefaultXDataSoapletFinisher_ISoapServiceConfig, or
     * null when no candidate name matches. The slot is checked only for null, so the Field found
     * on the first object's class is reused for every later obj.
     */
    public static Object getFDefaultXDataSoapletFinisherISoapServiceConfig(Object obj) throws IllegalAccessException{
        if (fDefaultXDataSoapletFinisherISoapServiceConfig == null){
        	Class clazz =obj.getClass();
        	String defaultXDataSoapletFinisherSoapServiceConfig=BWObfuscationHelper.getInstance()
                    .getMap().get("F_DefaultXDataSoapletFinisher_ISoapServiceConfig");
            // All candidates are tried as declared fields first, then all as public fields. For
            // "a,b" the order is declared a, declared b, public a, public b.
            fDefaultXDataSoapletFinisherISoapServiceConfig = TibcoReflectionUtils.getFieldReflection(defaultXDataSoapletFinisherSoapServiceConfig, clazz, true);
            if (fDefaultXDataSoapletFinisherISoapServiceConfig == null){
            	fDefaultXDataSoapletFinisherISoapServiceConfig = TibcoReflectionUtils.getFieldReflection(defaultXDataSoapletFinisherSoapServiceConfig,clazz,false);
            }
            if (fDefaultXDataSoapletFinisherISoapServiceConfig != null){
            	fDefaultXDataSoapletFinisherISoapServiceConfig.setAccessible(true);
            }
        }
        // While resolution keeps failing the slot stays null, so each call searches again and
        // returns null.
        return fDefaultXDataSoapletFinisherISoapServiceConfig == null ? null : fDefaultXDataSoapletFinisherISoapServiceConfig.get(obj);
    }

    /**
     * Same two-pass candidate search and null-only caching as the ISoapServiceConfig finisher
     * getter, for key F_DefaultXDataSoapletFinisher_OperationContext.
     */
    public static Object getFDefaultXDataSoapletFinisherOperationContext(Object obj) throws IllegalAccessException{
        if (fDefaultXDataSoapletFinisherOperationContext == null){
        	Class clazz =obj.getClass();
        	String defaultXDataSoapletFinisherOperationContext = BWObfuscationHelper.getInstance()
                    .getMap().get("F_DefaultXDataSoapletFinisher_OperationContext");
            fDefaultXDataSoapletFinisherOperationContext = TibcoReflectionUtils.getFieldReflection(defaultXDataSoapletFinisherOperationContext, clazz, true);
            if (fDefaultXDataSoapletFinisherOperationContext == null){
            	fDefaultXDataSoapletFinisherOperationContext = TibcoReflectionUtils.getFieldReflection(defaultXDataSoapletFinisherOperationContext,clazz,false);
            }
            if (fDefaultXDataSoapletFinisherOperationContext != null){
            	fDefaultXDataSoapletFinisherOperationContext.setAccessible(true);
            }
        }
        return fDefaultXDataSoapletFinisherOperationContext == null ? null : fDefaultXDataSoapletFinisherOperationContext.get(obj);
    }

    /**
     * Same two-pass candidate search and null-only caching, for key
     * F_DefaultXDataSoapletFinisher_SoapMessage; null when nothing matches.
     */
    public static Object getFDefaultXDataSoapletFinisherSoapMessage(Object obj) throws IllegalAccessException{
        if (fDefaultXDataSoapletFinisherSoapMessage == null){
        	Class clazz =obj.getClass();
        	String defaultXDataSoapletFinisherSoapMessage = BWObfuscationHelper.getInstance()
                    .getMap().get("F_DefaultXDataSoapletFinisher_SoapMessage");
            fDefaultXDataSoapletFinisherSoapMessage = TibcoReflectionUtils.getFieldReflection(defaultXDataSoapletFinisherSoapMessage, clazz, true);
            if (fDefaultXDataSoapletFinisherSoapMessage == null){
            	fDefaultXDataSoapletFinisherSoapMessage = TibcoReflectionUtils.getFieldReflection(defaultXDataSoapletFinisherSoapMessage,clazz,false);
            }
            if (fDefaultXDataSoapletFinisherSoapMessage != null){
            	fDefaultXDataSoapletFinisherSoapMessage.setAccessible(true);
            }
        }
        return fDefaultXDataSoapletFinisherSoapMessage == null ? null : fDefaultXDataSoapletFinisherSoapMessage.get(obj);
    }

    /**
     * Returns the EMS session connection Field found through getEmsField. When the field is
     * declared on a superclass of obj's runtime class, its declaring class differs from
     * obj.getClass(), so the synchronized getEmsField runs again on each call.
     */
    public static Field getFemsConnection(Object obj) throws NoSuchFieldException {
        if ((fTibcoJMSSessionConnection == null) || (!fTibcoJMSSessionConnection.getDeclaringClass().equals(obj.getClass()))){
            fTibcoJMSSessionConnection=getEmsField(obj);
        }
        return fTibcoJMSSessionConnection;
    }

    /**
     * Splits a comma-separated list of candidate names and returns the first one findField
     * resolves on clazz, or null. A single call searches either declared or public fields, so
     * callers that want both call it twice.
     */
    public static Field getFieldReflection(String mapValues,Class clazz,boolean isGetDeclaredField){
    	String[] splitValues=mapValues.split(",");
         Field field =null;
        if (splitValues != null && splitValues.length > 0) {
            field = TibcoReflectionUtils.findField(splitValues, clazz, isGetDeclaredField);
        }
        return field;
    }

    /**
     * Returns the Field, not its value, named by F_JobData_processInstanceVars and declared on
     * obj's own class; it is resolved again when an object of a different class is passed.
     */
    public static Field getfJobDataProcessInstanceVars(Object obj) throws NoSuchFieldException{
        if (fJobDataProcessInstanceVars == null || !fJobDataProcessInstanceVars.getDeclaringClass().equals(obj.getClass())) {
            fJobDataProcessInstanceVars = obj.getClass().getDeclaredField(BWObfuscationHelper.getInstance()
                            .getMap().get("F_JobData_processInstanceVars"));
            fJobDataProcessInstanceVars.setAccessible(true);
            sLogger.debug("Accessed getF_JobData_processInstanceVars");
        }
        return fJobDataProcessInstanceVars;
    }

    /**
     * Only declared fields are tried here, never public inherited ones. The Field is not made
     * accessible beyond what resolveField already does, and the result may be null when
     * no candidate name matches.
     */
    public static Field getFJobM(Object obj){
        if (fJobM == null || !fJobM.getDeclaringClass().equals(obj.getClass())){
        	Class clazz = obj.getClass();
        	// When no candidate matches, fJobM stays null and the next call searches again. The
        	// null test comes first in the condition above, so an empty slot never reaches
        	// getDeclaringClass.
        	fJobM = TibcoReflectionUtils.getFieldReflection(BWObfuscationHelper.getInstance().getMap().get("F_Job_M"), clazz, true);
        }
        return fJobM;
    }

    /**
     * Returns the value of the field named by F_SoapCommonConfig_wsdlNamespace, searching declared
     * fields from obj's class up through its superclasses. Example: obj is a C, C extends B, and B
     * declares the field. C misses, B hits and the loop breaks. The Field's declaring class is B,
     * not C, so later calls walk the chain again.
     */
    public static Object getFSoapCommonConfigWsdlNamespace(Object obj) throws NoSuchFieldException, IllegalAccessException {
        if (fSoapCommonConfigWsdlNamespace == null || !fSoapCommonConfigWsdlNamespace.getDeclaringClass().equals(obj.getClass())) {
            Class clazz = obj.getClass();
            // The loop ends at the first class that declares the name, or when getSuperclass
            // returns null above Object.
            while (clazz != null) {
                try {
                    fSoapCommonConfigWsdlNamespace = clazz.getDeclaredField(BWObfuscationHelper.getInstance()
                            .getMap().get("F_SoapCommonConfig_wsdlNamespace"));
                    fSoapCommonConfigWsdlNamespace.setAccessible(true);
                    break;
                } catch (NoSuchFieldException e) {
                    clazz = clazz.getSuperclass();
                }
            }
        }
        // A null slot means the field was never found, and null is returned instead of a read.
        return fSoapCommonConfigWsdlNamespace == null ? null : fSoapCommonConfigWsdlNamespace.get(obj);
    }

    /**
     * Value of the field named by F_SoapEndpointConfiguration_kString, found by the two-pass
     * candidate search. It is cached on the first success without a class check, and null is
     * returned while it is unresolved.
     */
    public static Object getFSoapEndpointConfigurationkString(Object obj) throws IllegalAccessException {
        if (fSoapEndpointConfigurationKString == null){
        	Class clazz = obj.getClass();
			String soapEndpointConfigurationKString = BWObfuscationHelper.getInstance().getMap()
                .get("F_SoapEndpointConfiguration_kString");
            fSoapEndpointConfigurationKString = TibcoReflectionUtils.getFieldReflection(soapEndpointConfigurationKString, clazz, true);
            if (fSoapEndpointConfigurationKString == null){
                fSoapEndpointConfigurationKString = TibcoReflectionUtils.getFieldReflection(soapEndpointConfigurationKString,clazz,false);
            }
            if (fSoapEndpointConfigurationKString != null){
                fSoapEndpointConfigurationKString.setAccessible(true);
            }
        }
        return fSoapEndpointConfigurationKString == null ? null : fSoapEndpointConfigurationKString.get(obj);
    }

    /**
     * Value of the field named by F_SoapEngineConfig_urlToServiceConfigListMap: a declared field,
     * else a public one, cached after the first success for every later object. A miss in both
     * lookups throws NoSuchFieldException and leaves the slot null.
     */
    public static Object getFSoapEngineConfigUrlToServiceConfigListMap(Object obj) throws NoSuchFieldException, IllegalAccessException {
        if (fSoapEngineConfigUrlToServiceConfigListMap == null) {
        	Class clazz = obj.getClass();
            String soapEngineConfigUrlToServiceConfigListMap = BWObfuscationHelper
                    .getInstance().getMap()
                    .get("F_SoapEngineConfig_urlToServiceConfigListMap");
            try {
            	fSoapEngineConfigUrlToServiceConfigListMap = clazz.getDeclaredField(soapEngineConfigUrlToServiceConfigListMap);
            } catch (NoSuchFieldException e) {
            	fSoapEngineConfigUrlToServiceConfigListMap = clazz.getField(soapEngineConfigUrlToServiceConfigListMap);
            }
            fSoapEngineConfigUrlToServiceConfigListMap.setAccessible(true);
        }
        return fSoapEngineConfigUrlToServiceConfigListMap.get(obj);
    }

    /**
     * Value of the field named by F_SoapHttpRequestor_SoapEndpointConfig, looked up as a declared
     * field of obj's class and cached for all later calls whatever their class.
     */
    public static Object getFSoapHttpRequestorSoapEndpointConfig (Object obj) throws NoSuchFieldException, IllegalAccessException {
        Object value =null;
        if (fSoapHttpRequestorSoapEndpointConfig == null){
        	Class clazz = obj.getClass();
        	String soapHttpRequestorSoapEndpointConfig = BWObfuscationHelper
                    .getInstance().getMap()
                    .get("F_SoapHttpRequestor_SoapEndpointConfig");
            // getDeclaredField reports a miss by throwing NoSuchFieldException, which propagates
            // out of this method.
            fSoapHttpRequestorSoapEndpointConfig = clazz.getDeclaredField(soapHttpRequestorSoapEndpointConfig);
            if (fSoapHttpRequestorSoapEndpointConfig == null){
            	fSoapHttpRequestorSoapEndpointConfig = clazz.getField(soapHttpRequestorSoapEndpointConfig);
            }
            if (fSoapHttpRequestorSoapEndpointConfig != null) {
            	fSoapHttpRequestorSoapEndpointConfig.setAccessible(true);
            }
        }
        // Once the Field is cached, a null obj yields null instead of a read.
        if(obj != null && fSoapHttpRequestorSoapEndpointConfig != null){
        	value= fSoapHttpRequestorSoapEndpointConfig.get(obj);
        }
        return value;
    }

    /**
     * Value of the field named by F_SoapRequestor_ISoapServiceConfig, found by walking declared
     * fields up the superclass chain as in getFSoapCommonConfigWsdlNamespace, and re-walked when
     * the cached declaring class differs from obj's class.
     */
    public static Object getFSoapRequestorISoapServiceConfig(Object obj) throws NoSuchFieldException, IllegalAccessException{
        if (fSoapRequestorISoapServiceConfig == null || !fSoapRequestorISoapServiceConfig.getDeclaringClass().equals(obj.getClass())) {
            Class clazz = obj.getClass();
            while (clazz != null) {
                try {
                    fSoapRequestorISoapServiceConfig = clazz.getDeclaredField(BWObfuscationHelper.getInstance()
                            .getMap().get("F_SoapRequestor_ISoapServiceConfig"));
                    fSoapRequestorISoapServiceConfig.setAccessible(true);
                    break;
                } catch (NoSuchFieldException e) {
                    clazz = clazz.getSuperclass();
                }
            }
        }
        return fSoapRequestorISoapServiceConfig == null ? null : fSoapRequestorISoapServiceConfig.get(obj);
    }

    /**
     * Same superclass walk and class check, for key F_SoapRequestor_operationName; null when no
     * class in the chain declares it.
     */
    public static Object getFSoapRequestorOperationName(Object obj) throws NoSuchFieldException, IllegalAccessException {
        if (fSoapRequestorOperationName == null || !fSoapRequestorOperationName.getDeclaringClass().equals(obj.getClass())) {
            Class clazz = obj.getClass();
            while (clazz != null) {
                try {
                    fSoapRequestorOperationName = clazz.getDeclaredField(BWObfuscationHelper.getInstance()
                            .getMap().get("F_SoapRequestor_operationName"));
                    fSoapRequestorOperationName.setAccessible(true);
                    break;
                } catch (NoSuchFieldException e) {
                    clazz = clazz.getSuperclass();
                }
            }
        }
        return fSoapRequestorOperationName == null ? null : fSoapRequestorOperationName.get(obj);
    }

    /**
     * Same superclass walk for F_SoapRequestor_SoapEngineConfig, but the slot is checked only for
     * null, so the first Field found is reused for later objects.
     */
    public static Object getFSoapRequestorSoapEngineConfig(Object obj) throws NoSuchFieldException, IllegalAccessException {
        if (fSoapRequestorSoapEngineConfig == null) {
            Class clazz = obj.getClass();
            while (clazz != null) {
                try {
                    fSoapRequestorSoapEngineConfig = clazz.getDeclaredField(BWObfuscationHelper.getInstance()
                            .getMap().get("F_SoapRequestor_SoapEngineConfig"));
                    fSoapRequestorSoapEngineConfig.setAccessible(true);
                    break;
                } catch (NoSuchFieldException e) {
                    clazz = clazz.getSuperclass();
                }
            }
        }
        return fSoapRequestorSoapEngineConfig == null ? null : fSoapRequestorSoapEngineConfig.get(obj);
    }

    /**
     * Value of the field named by F_SoapSendReceiveActivity_requestor: declared lookup, then
     * public lookup, resolved again when the cached declaring class differs from obj's class.
     */
    public static Object getFSoapSendReceiveActivityRequestor(Object obj) throws NoSuchFieldException, IllegalAccessException{
        if (fSoapSendReceiveActivityRequestor == null || !fSoapSendReceiveActivityRequestor.getDeclaringClass().equals(obj.getClass())) {
            Class clazz = obj.getClass();
			String soapSendReceiveActivityRequestor = BWObfuscationHelper.getInstance()
                    .getMap().get("F_SoapSendReceiveActivity_requestor");
            try {
                fSoapSendReceiveActivityRequestor = clazz.getDeclaredField(soapSendReceiveActivityRequestor);
            } catch (NoSuchFieldException e) {
                fSoapSendReceiveActivityRequestor = clazz.getField(soapSendReceiveActivityRequestor);
            }
            fSoapSendReceiveActivityRequestor.setAccessible(true);
        }
        return fSoapSendReceiveActivityRequestor.get(obj);
    }

    /**
     * Declared-then-public lookup with the class check, for
     * F_SoapServiceConfigAdapter_endpointName; a miss in both throws NoSuchFieldException.
     */
    public static Object getFSoapServiceConfigAdapterEndpointName(Object obj) throws NoSuchFieldException, IllegalAccessException{
        if (fSoapServiceConfigAdapterEndpointName == null || !fSoapServiceConfigAdapterEndpointName.getDeclaringClass().equals(obj.getClass())) {
            Class clazz = obj.getClass();
			String soapServiceConfigAdapterEndpointName = BWObfuscationHelper.getInstance()
                    .getMap().get("F_SoapServiceConfigAdapter_endpointName");
            try {
                fSoapServiceConfigAdapterEndpointName = clazz.getDeclaredField(soapServiceConfigAdapterEndpointName);
            } catch (NoSuchFieldException e) {
                fSoapServiceConfigAdapterEndpointName = clazz.getField(soapServiceConfigAdapterEndpointName);
            }
            fSoapServiceConfigAdapterEndpointName.setAccessible(true);
        }
        return fSoapServiceConfigAdapterEndpointName.get(obj);
    }

    /**
     * Declared-then-public lookup with the class check, for
     * F_XDataAdapterSoaplet_ISoapServiceConfig.
     */
    public static Object getFXDataAdapterSoapletISoapServiceConfig(Object obj) throws NoSuchFieldException, IllegalAccessException{
        if (fXDataAdapterSoapletISoapServiceConfig == null || !fXDataAdapterSoapletISoapServiceConfig.getDeclaringClass().equals(obj.getClass())) {
            Class clazz = obj.getClass();
            String xDataAdapterSoapletISoapServiceConfig = BWObfuscationHelper.getInstance()
                    .getMap().get("F_XDataAdapterSoaplet_ISoapServiceConfig");
            try {
                fXDataAdapterSoapletISoapServiceConfig = clazz.getDeclaredField(xDataAdapterSoapletISoapServiceConfig);
            } catch (NoSuchFieldException e) {
                fXDataAdapterSoapletISoapServiceConfig = clazz.getField(xDataAdapterSoapletISoapServiceConfig);
            }
            fXDataAdapterSoapletISoapServiceConfig.setAccessible(true);
        }
        return fXDataAdapterSoapletISoapServiceConfig.get(obj);
    }

    /**
     * Declared-then-public lookup with the class check, for F_XDataAdapterSoaplet_operationName.
     */
    public static Object getFXDataAdapterSoapletOperationName(Object obj) throws NoSuchFieldException, IllegalAccessException {
        if (fXDataAdapterSoapletOperationName == null || !fXDataAdapterSoapletOperationName.getDeclaringClass().equals(obj.getClass())) {
            Class clazz = obj.getClass();
            String xDataAdapterSoapletOperationName = BWObfuscationHelper.getInstance()
                    .getMap().get("F_XDataAdapterSoaplet_operationName");
            try {
                fXDataAdapterSoapletOperationName = clazz.getDeclaredField(xDataAdapterSoapletOperationName);
            } catch (NoSuchFieldException e) {
                fXDataAdapterSoapletOperationName = clazz.getField(xDataAdapterSoapletOperationName);
            }
            fXDataAdapterSoapletOperationName.setAccessible(true);
        }
        return fXDataAdapterSoapletOperationName.get(obj);
    }



    /**
     * Returns, without invoking it, the public no-argument Method named by M_Job_getWorkflow.
     * getMethod also finds inherited methods; an inherited one has a superclass as its declaring
     * class, so the lookup then repeats on every call.
     */
    public static Method getMJobGetWorkflow(Object obj) throws NoSuchMethodException {
        if (mJobGetWorkflow == null || !mJobGetWorkflow.getDeclaringClass().equals(obj.getClass())) {
            mJobGetWorkflow = obj.getClass().getMethod(BWObfuscationHelper.getInstance().getMap()
                            .get("M_Job_getWorkflow"),EMPTY_CLASS_ARRAY);
            mJobGetWorkflow.setAccessible(true);
        }
        return mJobGetWorkflow;
    }

    /**
     * Invokes the public no-argument method named by M_Activity_getConfigParms on obj and returns
     * its result. The Method is resolved from the first object's class and reused for every later
     * obj. Method.invoke throws IllegalArgumentException if a later obj is not an instance of that
     * method's declaring class.
     */
    public static Object getMActivityGetConfigParms(Object obj)throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (mActivityGetConfigParms == null) {
            mActivityGetConfigParms = obj.getClass().getMethod(BWObfuscationHelper.getInstance().getMap()
                            .get("M_Activity_getConfigParms"), EMPTY_CLASS_ARRAY);
            mActivityGetConfigParms.setAccessible(true);
        }
        return mActivityGetConfigParms.invoke (obj, EMPTY_OBJECT_ARRAY);
    }

    /**
     * Invokes the public addRequestHeader on obj with args. parameterTypes are used only when the
     * Method is resolved; a cache hit ignores them, so args must fit the signature first found for
     * that class.
     */
    public static Object getMAddRequestHeader(Object obj , Class[] parameterTypes, Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException{
        if (mAddRequestHeader == null || !mAddRequestHeader.getDeclaringClass()
                .equals(obj.getClass())) {
            mAddRequestHeader = obj.getClass().getMethod("addRequestHeader",parameterTypes);
            mAddRequestHeader.setAccessible(true);
        }
        return mAddRequestHeader.invoke(obj,args);
    }

    /**
     * Returns, without invoking it, the public no-argument Method named by
     * M_Attribute_getStringValue, resolved again on a class mismatch.
     */
    public static Method getMAttributeGetStringValue(Object obj) throws NoSuchMethodException {
        if (mAttributeGetStringValue == null || !mAttributeGetStringValue.getDeclaringClass().equals(obj.getClass())) {
            mAttributeGetStringValue = obj.getClass().getMethod(BWObfuscationHelper.getInstance().getMap()
                            .get("M_Attribute_getStringValue"),EMPTY_CLASS_ARRAY);
            mAttributeGetStringValue.setAccessible(true);
        }
        return mAttributeGetStringValue;
    }

    /**
     * Method counterpart of getFieldReflection. It splits mapValues on commas, trims each entry in
     * place, and returns the first name resolveMethod finds with the given parameter types, or
     * null. Example: "x, y" tries x, then y, and gives null if neither exists.
     */
    public static Method getMethodReflection(String mapValues, Class clazz, Class[] emptyClassArray, boolean isGetDeclaredMethod) {
        Method method = null;
        String[] splitValues = mapValues.split(",");
        if (splitValues != null && splitValues.length > 0) {
            for (int i = 0; i < splitValues.length; i++) {
                splitValues[i] = splitValues[i].trim();
                String splitValue = splitValues[i];
                method = TibcoReflectionUtils.resolveMethod(splitValue, i, isGetDeclaredMethod, clazz, emptyClassArray, splitValues);
                // The first match wins; later candidates are never tried.
                if (method != null) {
                    return method;
                }
            }
            return method;
        }else{
            return method;
        }
    }

    /**
     * Invokes the method named by M_ExpandedName_getLocalName on obj. It is resolved once and
     * reused for every obj without a class check.
     */
    public static Object getMExpandedNameGetLocalName(Object obj) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (mExpandedNameGetLocalName == null) {
            mExpandedNameGetLocalName = obj.getClass().getMethod(BWObfuscationHelper.getInstance().getMap()
                            .get("M_ExpandedName_getLocalName"),EMPTY_CLASS_ARRAY);
            mExpandedNameGetLocalName.setAccessible(true);
        }
        return mExpandedNameGetLocalName.invoke(obj,EMPTY_OBJECT_ARRAY);
    }

    /**
     * Invokes the method named by M_ExpandedName_getNamespaceURI, resolving it again when the
     * cached declaring class differs from obj's class.
     */
    public static Object getMExpandedNameGetNamespaceURI(Object obj) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (mExpandedNameGetNamespaceURI == null || !mExpandedNameGetNamespaceURI.getDeclaringClass().equals(obj.getClass())) {
            mExpandedNameGetNamespaceURI = obj.getClass().getMethod(BWObfuscationHelper.getInstance().getMap()
                            .get("M_ExpandedName_getNamespaceURI"),EMPTY_CLASS_ARRAY);
            mExpandedNameGetNamespaceURI.setAccessible(true);
        }
        return mExpandedNameGetNamespaceURI.invoke(obj,EMPTY_OBJECT_ARRAY);
    }

    /**
     * Invokes getCurrentTrack, looked up with getDeclaredMethod, so it must be declared on obj's
     * exact class, at any access level. It is cached from the first object for all later calls.
     */
    public static Object getMGetCurrentTrack(Object obj) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (mGetCurrentTrack == null) {
            mGetCurrentTrack = obj.getClass().getDeclaredMethod("getCurrentTrack", EMPTY_CLASS_ARRAY);
            mGetCurrentTrack.setAccessible(true);
        }
        return mGetCurrentTrack.invoke(obj,EMPTY_OBJECT_ARRAY);
    }

    /**
     * Invokes the public no-argument getData on obj; the Method comes from the first object's
     * class and is reused for all later calls.
     */
    public static Object getMgetData (Object obj) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException{
        if (mGetData == null){
        	mGetData =obj.getClass().getMethod("getData", EMPTY_CLASS_ARRAY);
            mGetData.setAccessible(true);
        }
        return mGetData.invoke(obj,EMPTY_OBJECT_ARRAY);
    }

    /**
     * Invokes the public no-argument getFullTaskName on obj, cached from the first object's class.
     */
    public static Object getMGetFullTaskName(Object obj) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException{
        if (mGetFullTaskName == null){
        	mGetFullTaskName = obj.getClass().getMethod("getFullTaskName",EMPTY_CLASS_ARRAY);
            mGetFullTaskName.setAccessible(true);
        }
        return mGetFullTaskName.invoke(obj,EMPTY_OBJECT_ARRAY);
    }

    /**
     * Invokes the public getHeader on obj with args. As in getMAddRequestHeader, parameterTypes
     * count only when the Method is resolved.
     */
    public static Object getMGetHeader(Object obj ,Class[] parameterTypes, Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (mGetHeader == null || !mGetHeader.getDeclaringClass().equals(obj.getClass())) {
            mGetHeader = obj.getClass().getMethod("getHeader",parameterTypes);
            mGetHeader.setAccessible(true);
        }
        return mGetHeader.invoke(obj,args);
    }

    /**
     * Returns, without invoking it, the public no-argument getJMSMessageID Method, resolved again
     * on a class mismatch.
     */
    public static Method getmGetJMSMessageID(Object obj) throws NoSuchMethodException {
        if (mGetJMSMessageID == null || !mGetJMSMessageID.getDeclaringClass().equals(obj.getClass())) {
            mGetJMSMessageID = obj.getClass().getMethod("getJMSMessageID",EMPTY_CLASS_ARRAY);
            mGetJMSMessageID.setAccessible(true);
        }
        return mGetJMSMessageID;
    }

    /**
     * Invokes the public getStringProperty with args. It is resolved once with the first call's
     * parameterTypes, and later args must fit that signature.
     */
    public static Object getMGetStringProperty (Object obj , Class[] parameterTypes, Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException{
        if (mGetStringProperty == null){
            mGetStringProperty = obj.getClass().getMethod("getStringProperty",parameterTypes);
            mGetStringProperty.setAccessible(true);
        }
        return mGetStringProperty.invoke(obj,args);
    }

    /**
     * Invokes the method named by M_MessageContext_getSoapMessage, resolving it again when the
     * cached declaring class differs from obj's class.
     */
    public static Object getMMessageContextGetSoapMessage(Object obj)throws NoSuchMethodException, IllegalAccessException, InvocationTargetException{
        if (mMessageContextGetSoapMessage == null || !mMessageContextGetSoapMessage.getDeclaringClass().equals(obj.getClass())) {
            mMessageContextGetSoapMessage = obj.getClass().getMethod(BWObfuscationHelper.getInstance().getMap()
                            .get("M_MessageContext_getSoapMessage"),EMPTY_CLASS_ARRAY);
            mMessageContextGetSoapMessage.setAccessible(true);
        }
        return mMessageContextGetSoapMessage.invoke(obj,EMPTY_OBJECT_ARRAY);
    }

    /**
     * Invokes the method named by M_OperationContext_getOperationName, cached once without a class
     * check.
     */
    public static Object getMOperationContextGetOperationName(Object obj) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException{
        if (mOperationContextGetOperationName == null ){
            mOperationContextGetOperationName = obj.getClass().getMethod(BWObfuscationHelper.getInstance().getMap()
                            .get("M_OperationContext_getOperationName"),EMPTY_CLASS_ARRAY);
            mOperationContextGetOperationName.setAccessible(true);
        }
        return mOperationContextGetOperationName.invoke(obj,EMPTY_OBJECT_ARRAY);
    }

    /**
     * Invokes the public setStringProperty, resolved once like getMGetStringProperty.
     * Method.invoke returns null when the invoked method is void.
     */
    public static Object getMSetStringProperty (Object obj , Class[] parameterTypes, Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException{
        if (mSetStringProperty == null){
            mSetStringProperty = obj.getClass().getMethod("setStringProperty",parameterTypes);
            mSetStringProperty.setAccessible(true);
        }
        return mSetStringProperty.invoke(obj,args);
    }

    /**
     * Returns, without invoking it, the Method named by M_SoapMessage_getSoapHeaderBlocks.
     */
    public static Method getMSoapMessageGetSoapHeaderBlocks(Object obj) throws NoSuchMethodException {
        if (mSoapMessageGetSoapHeaderBlocks == null || !mSoapMessageGetSoapHeaderBlocks.getDeclaringClass().equals(obj.getClass())) {
            mSoapMessageGetSoapHeaderBlocks = obj.getClass().getMethod(BWObfuscationHelper.getInstance().getMap()
                            .get("M_SoapMessage_getSoapHeaderBlocks"),EMPTY_CLASS_ARRAY);
            mSoapMessageGetSoapHeaderBlocks.setAccessible(true);
        }
        return mSoapMessageGetSoapHeaderBlocks;
    }

    /**
     * Invokes the method named by M_SoapMessage_getTransportContext, cached once without a class
     * check.
     */
    public static Object getMSoapMessageGetTransportContext(Object obj) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException{
        if (mSoapMessageGetTransportContext == null ){
            mSoapMessageGetTransportContext = obj.getClass().getMethod(BWObfuscationHelper.getInstance().getMap()
                            .get("M_SoapMessage_getTransportContext"),EMPTY_CLASS_ARRAY);
            mSoapMessageGetTransportContext.setAccessible(true);
        }
        return mSoapMessageGetTransportContext.invoke(obj,EMPTY_OBJECT_ARRAY);
    }

	/**
	 * Invokes the method named by M_SoapServiceConfig_getConcreteWsdlNamespace, resolving it again
	 * on a class mismatch.
	 */
	public static Object getMSoapServiceConfigGetConcreteWsdlNamespace(
			Object obj)
			throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException {
		if (mSoapServiceConfigGetConcreteWsdlNamespace == null
				|| !mSoapServiceConfigGetConcreteWsdlNamespace
						.getDeclaringClass().equals(obj.getClass())) {
			mSoapServiceConfigGetConcreteWsdlNamespace = obj
					.getClass()
					.getMethod(
							BWObfuscationHelper
									.getInstance()
									.getMap()
									.get("M_SoapServiceConfig_getConcreteWsdlNamespace"),
							EMPTY_CLASS_ARRAY);
            mSoapServiceConfigGetConcreteWsdlNamespace.setAccessible(true);
		}
		return mSoapServiceConfigGetConcreteWsdlNamespace.invoke(obj,
				EMPTY_OBJECT_ARRAY);
	}

    /**
     * Returns, without invoking it, the Method named by M_Task_getName.
     */
    public static Method getMTaskGetName(Object obj) throws NoSuchMethodException{
        if (mTaskGetName == null || !mTaskGetName.getDeclaringClass().equals(obj.getClass())){
        	mTaskGetName= obj.getClass().getMethod(BWObfuscationHelper.getInstance().getMap()
                            .get("M_Task_getName"),EMPTY_CLASS_ARRAY);
            mTaskGetName.setAccessible(true);
        }
        return mTaskGetName;
    }

    /**
     * Returns, without invoking it, the Method named by M_Task_getWorkflow.
     */
    public static Method getMTaskGetWorkflow(Object obj) throws NoSuchMethodException{
        if (mTaskGetWorkflow ==null || !mTaskGetWorkflow.getDeclaringClass().equals(obj.getClass())){
        	mTaskGetWorkflow = obj.getClass().getMethod(BWObfuscationHelper.getInstance().getMap()
                            .get("M_Task_getWorkflow"),EMPTY_CLASS_ARRAY);
            mTaskGetWorkflow.setAccessible(true);
        }
        return mTaskGetWorkflow;
    }

    /**
     * Invokes the method named by M_TransportContext_getTransportUri, cached once without a class
     * check.
     */
    public static Object getMTransportContextGetTransportUri(Object obj) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException{
        if (mTransportContextGetTransportUri == null ){
            mTransportContextGetTransportUri = obj.getClass().getMethod(BWObfuscationHelper.getInstance().getMap()
                            .get("M_TransportContext_getTransportUri"),EMPTY_CLASS_ARRAY);
            mTransportContextGetTransportUri.setAccessible(true);
        }
        return mTransportContextGetTransportUri.invoke(obj,EMPTY_OBJECT_ARRAY);
    }

    /**
     * Invokes the method named by M_TransportContext_getUrl, cached once without a class check.
     */
    public static Object getMTransportContextGetUrl(Object obj) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException{
        if (mTransportContextGetUrl == null ){
            mTransportContextGetUrl = obj.getClass().getMethod(BWObfuscationHelper.getInstance().getMap()
                            .get("M_TransportContext_getUrl"),EMPTY_CLASS_ARRAY);
            mTransportContextGetUrl.setAccessible(true);
        }
        return mTransportContextGetUrl.invoke(obj,EMPTY_OBJECT_ARRAY);
    }

    /**
     * Returns, without invoking it, the Method named by M_Workflow_getName.
     */
    public static Method getMworkflowGetName(Object obj) throws NoSuchMethodException{
        if (mWorkflowGetName == null || !mWorkflowGetName.getDeclaringClass().equals(obj.getClass())){
            mWorkflowGetName = obj.getClass().getMethod(BWObfuscationHelper.getInstance().getMap()
                            .get("M_Workflow_getName"),EMPTY_CLASS_ARRAY);
            mWorkflowGetName.setAccessible(true);
        }
        return mWorkflowGetName;
    }

    /**
     * Invokes the method named by M_XiChild_getString, looked up among the methods declared on
     * obj's own class with parameterTypes. It is resolved once and reused for any later obj.
     */
    public static Object getMXiChildGetString (Object obj , Class[] parameterTypes, Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException{
        if (mXiChildGetString == null){
        	mXiChildGetString = obj.getClass().getDeclaredMethod(BWObfuscationHelper.getInstance().getMap()
                    .get("M_XiChild_getString"),parameterTypes);
            mXiChildGetString.setAccessible(true);
        }
        return mXiChildGetString.invoke(obj,args);
    }

    /**
     * Invokes the method named by M_XiNode_getAttribute with args, resolving it again on a class
     * mismatch.
     */
    public static Object getMXiNodeGetAttribute (Object obj , Class[] parameterTypes, Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException{
        if (mXiNodeGetAttribute == null || !mXiNodeGetAttribute.getDeclaringClass().equals(obj.getClass())){
            mXiNodeGetAttribute = obj.getClass().getMethod(BWObfuscationHelper.getInstance().getMap()
                    .get("M_XiNode_getAttribute"),parameterTypes);
            mXiNodeGetAttribute.setAccessible(true);
        }
        return mXiNodeGetAttribute.invoke(obj,args);
    }

    /**
     * Invokes the method named by M_XiNode_getName, cached once without a class check.
     */
    public static Object getMXiNodeGetName(Object obj) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException{
        if (mXiNodeGetName == null){
            mXiNodeGetName = obj.getClass().getMethod(BWObfuscationHelper.getInstance().getMap()
                    .get("M_XiNode_getName"),EMPTY_CLASS_ARRAY);
            mXiNodeGetName.setAccessible(true);
        }
        return mXiNodeGetName.invoke(obj,EMPTY_OBJECT_ARRAY);
    }

    /**
     * Invokes the method named by M_XinXmlElement_getElement, resolving it again on a class
     * mismatch.
     */
    public static Object getMXinXmlElementGetElement(Object obj) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException{
        if (mXinXmlElementGetElement == null || !mXinXmlElementGetElement.getDeclaringClass().equals(obj.getClass())){
            mXinXmlElementGetElement = obj.getClass().getMethod(BWObfuscationHelper.getInstance().getMap()
                            .get("M_XinXmlElement_getElement"),EMPTY_CLASS_ARRAY);
            mXinXmlElementGetElement.setAccessible(true);
        }
        return mXinXmlElementGetElement.invoke(obj,EMPTY_OBJECT_ARRAY);
    }

    /**
     * Invokes the method named by M_XinXmlElement_getXmlCursor, resolving it again on a class
     * mismatch.
     */
    public static Object getMXinXmlElementGetXmlCursor(Object obj) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException{
        if (mXinXmlElementGetXmlCursor == null || !mXinXmlElementGetXmlCursor.getDeclaringClass().equals(obj.getClass())){
            mXinXmlElementGetXmlCursor = obj.getClass().getMethod(BWObfuscationHelper.getInstance().getMap()
                    .get("M_XinXmlElement_getXmlCursor"),EMPTY_CLASS_ARRAY);
            mXinXmlElementGetXmlCursor.setAccessible(true);
        }
        return mXinXmlElementGetXmlCursor.invoke(obj,EMPTY_OBJECT_ARRAY);
    }

    /**
     * Invokes the method named by M_XmlCursor_createElement with the caller's args; parameterTypes
     * count only when it is resolved.
     */
    public static Object getMXmlCursorCreateElement (Object obj , Class[] parameterTypes, Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (mXmlCursorCreateElement == null || !mXmlCursorCreateElement.getDeclaringClass().equals(obj.getClass())) {
            mXmlCursorCreateElement = obj.getClass().getMethod(BWObfuscationHelper.getInstance()
                    .getMap().get("M_XmlCursor_createElement"), parameterTypes);
            mXmlCursorCreateElement.setAccessible(true);
        }
        return mXmlCursorCreateElement.invoke(obj, args);
    }

    /**
     * Invokes the method named by M_XmlCursor_setAttributeStringValue with the caller's args;
     * parameterTypes count only when it is resolved.
     */
    public static Object getMXmlCursorSetAttributeStringValue(Object obj , Class[] parameterTypes, Object[] args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (mXmlCursorSetAttributeStringValue == null || !mXmlCursorSetAttributeStringValue.getDeclaringClass()
                .equals(obj.getClass())) {
            mXmlCursorSetAttributeStringValue = obj.getClass().getMethod(BWObfuscationHelper
                    .getInstance().getMap().get("M_XmlCursor_setAttributeStringValue"),parameterTypes);
            mXmlCursorSetAttributeStringValue.setAccessible(true);
        }
        return mXmlCursorSetAttributeStringValue.invoke(obj,args);
    }

    /**
     * Invokes the declared no-argument getCurrentAttributes on processContext and returns the
     * attributes object that runString takes. getDeclaredMethod on processContext's class gives
     * that class as the declaring class, so repeat calls with the same class reuse the slot.
     */
    public static final Object invokeCallProcessActivityGetCurrentAttributesMethod(Object processContext) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        boolean isDebugEnabled = sLogger.isDebugEnabled();
        if (mCallProcessActivityGetCurrentAttributes != null && mCallProcessActivityGetCurrentAttributes.getDeclaringClass().equals(processContext.getClass())) {
            if (isDebugEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread() + " getCurrentAttributes method is already present");
            }
        } else {
            if (isDebugEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread() + " Getting the getCurrentAttributes method ... ");
            }
            // The method must be declared on processContext's exact class; an inherited one is not
            // found, and NoSuchMethodException propagates out of the dynamic name path.
            mCallProcessActivityGetCurrentAttributes = processContext.getClass().getDeclaredMethod("getCurrentAttributes", EMPTY_CLASS_ARRAY);
            mCallProcessActivityGetCurrentAttributes.setAccessible(true);
            if (isDebugEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread() + " Got the getCurrentAttributes method: " + mCallProcessActivityGetCurrentAttributes);
            }
        }
        if (isDebugEnabled) {
            sLogger.debug(THREAD_NAME + Thread.currentThread() + " invoking the getCurrentAttributes method ... ");
        }
        Object currAttsObj = mCallProcessActivityGetCurrentAttributes.invoke(processContext, EMPTY_OBJECT_ARRAY);
        if (isDebugEnabled) {
            sLogger.debug(THREAD_NAME + Thread.currentThread()
                    + " result of invoking the getCurrentAttributes method: currAttsObj: " + currAttsObj);
        }
        return currAttsObj;
    }

    /**
     * Invokes runnerObject.runString(currAttsObj) and returns the result, which
     * resolveProcessNameDynamicOverrideProperty casts to String.
     */
    public static final Object invokeCallProcessActivityRunStringMethod(Object runnerObject, Object currAttsObj) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        boolean isDebugEnabled = sLogger.isDebugEnabled();
        if (mCallProcessActivityRunString != null && mCallProcessActivityRunString.getDeclaringClass().equals(runnerObject.getClass())) {
            if (isDebugEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread() + " runner.runString method is already there: " + mCallProcessActivityRunString);
            }
        } else {
            if (isDebugEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread() + " Getting the runner.runString method ... ");
            }
            // getDeclaredMethod matches parameter types exactly, so runString must be declared
            // with currAttsObj's runtime class as its parameter, and currAttsObj must be non-null.
            // The class check above compares only the runner's class, so a later call reuses this
            // Method even when currAttsObj's class changes.
            mCallProcessActivityRunString = runnerObject.getClass().getDeclaredMethod("runString", currAttsObj.getClass());
            mCallProcessActivityRunString.setAccessible(true);
            if (isDebugEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread() + " Got the runner.runString method: " + mCallProcessActivityRunString);
            }
        }
        if (isDebugEnabled) {
            sLogger.debug(THREAD_NAME + Thread.currentThread() + " invoking the runner.runString(job.getCurrentAttributes()) ... ");
        }
        Object strObj = mCallProcessActivityRunString.invoke(runnerObject, currAttsObj);
        if (isDebugEnabled) {
            sLogger.debug(THREAD_NAME + Thread.currentThread() + " result of invoking the runner.runString(job.getCurrentAttributes()): " + strObj);
        }
        return strObj;
    }

    /**
     * Removes the first character of the string if the string starts with the given prefix, e.g. the
     * leading / of a resolved XPath value, so that it matches the process name form.
     */
    private static final String removeCharsFromStart(String s, String charsToRemove) {
        String name;
        // null and empty strings come back unchanged.
        if ((s == null) || (s.length() < 1)){
            name = s;
        } else if (s.startsWith(charsToRemove)) {
            // substring(1) drops exactly one character whatever the length of charsToRemove; with
            // "/" the two agree. Example: "/Proc/Sub" becomes "Proc/Sub", and "//Proc" becomes
            // "/Proc".
            name = s.substring(1);
        } else {
            name = s;
        }
        return name;
    }

    /**
     * Evaluates the dynamic override. It returns null when obj's procNameXPath is null or blank.
     * Otherwise it gets the current attributes from processContext and the runner from obj,
     * evaluates runner.runString(attributes), and strips one leading slash. Any exception on the
     * way reaches getFCallProcessActivityProcessName, which then does not fall back to the static
     * name.
     */
    public static final String resolveProcessNameDynamicOverrideProperty(Object obj , Object processContext) throws NoSuchFieldException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        boolean isDebugEnabled = sLogger.isDebugEnabled();
        String procNameXPathVal = TibcoReflectionUtils.getFCallProcessActivityProcessNameXpathFieldValue(obj);
        String processName;
        // trim makes a whitespace-only expression count as unset.
        if (procNameXPathVal != null && procNameXPathVal.trim().length()>0){
            sLogger.debug(THREAD_NAME + Thread.currentThread() + " Dynamic Override Property is specified");
            // Attributes first, then the runner, then the evaluation, which needs both.
            Object currAttsObj = TibcoReflectionUtils.invokeCallProcessActivityGetCurrentAttributesMethod(processContext);
            Object runnerObject = TibcoReflectionUtils.getFCallProcessActivityRunnerFieldValue(obj);
            Object strObj = TibcoReflectionUtils.invokeCallProcessActivityRunStringMethod(runnerObject, currAttsObj);
            if (isDebugEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread() + " Dynamic Process Name resolved: before removeCharsFromStart ->: " + strObj);
            }
            // The cast expects runString to return a String or null.
            processName = removeCharsFromStart((String)strObj, "/");
            if (sLogger.isDebugEnabled()) {
                sLogger.debug(THREAD_NAME + Thread.currentThread() + " Dynamic Process Name resolved: after removeCharsFromStart ->: " + processName);
            }
        } else {
            if (isDebugEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread() + " Dynamic Override Property is not specified");
            }
            // null tells getFCallProcessActivityProcessName to read the static processName field
            // instead.
            processName = null;
        }
        return processName;
    }

	/**
	 * Private constructor: the class is used only through its static members.
	 */
	private TibcoReflectionUtils(){
    }
}
