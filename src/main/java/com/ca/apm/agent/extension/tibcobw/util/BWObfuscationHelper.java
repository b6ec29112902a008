package com.ca.apm.agent.extension.tibcobw.util;

import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.IAgent;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads obfuscated names from the mapping file. Names common to all versions
 * are read from the CommonNames element, names for a single version from the
 * TBW element whose version attribute matches the running BW version.
 */

public class BWObfuscationHelper {

	private static final String NAME = "name";

	/**
	 * Set to true when PEVersion cannot be loaded and BWContainerVersion is used instead; false
	 * until getBwVersionClass runs.
	 */
	private static boolean isContainer = false;

	private static BWObfuscationHelper sInstance;

    /**
     * Chooses UnitTestMapping.xml over mapping.xml, but only if set before the first getInstance
     * call, since the map is built once in the constructor.
     */
    static boolean unitFlag =false;

	/**
	 * IAgent instance for obtaining moduleFeedBackChannel
	 */
	private IAgent fAgent;

	/**
	 * Lazy creation; the first caller builds the instance and reads the mapping file.
	 */
	public static synchronized BWObfuscationHelper getInstance() {

		if (null == sInstance) {
			sInstance = new BWObfuscationHelper();
		}
		return sInstance;

	}

	public static boolean isContainer() {
		return isContainer;
	}

    public static boolean isUnitFlag() {
        return unitFlag;
    }


	public static void setContainer(boolean isContainer) {
		BWObfuscationHelper.isContainer = isContainer;
	}


	public static void setUnitFlag(boolean unitFlag) {
		BWObfuscationHelper.unitFlag = unitFlag;
	}


	/*
	 * The map will hold the values of both common values from mapping.xml and
	 * special values from the TBW element of the current version
	 */
	private HashMap<String, String> obfuscationMap = new HashMap<String, String>();

	private Module sModule = TibcoConstants.MODULE;

	/**
	 * If the agent is unavailable fAgent stays null, and feedback goes to the extension's logger.
	 */
	private BWObfuscationHelper() {
		try {
			fAgent = AgentShim.getAgent();
		} catch (AgentNotAvailableException e) {
			TibcoBWUtils.getLogger().debug(e.getMessage(), e);
		}
		initializeMap();
	}

	/**
	 * Copies the children of one TBW element into the map, only when its version attribute equals
	 * the running version ignoring case; for example "5.14.0" matches "5.14.0" but not "5.14".
	 */
	private void loadVersionNames(Node item, String tbwVersion) {
		if (!(item instanceof Element)) {
			return;
		}
		if (!tbwVersion.equalsIgnoreCase(((Element) item).getAttribute("version"))) {
			return;
		}
		NodeList childNodes = item.getChildNodes();
		if (childNodes == null) {
			return;
		}
		for (int nodeIdx = 0; nodeIdx < childNodes.getLength(); nodeIdx++) {
			Node child = childNodes.item(nodeIdx);
			if (!(child instanceof Element)) {
				continue;
			}
			if (feedback().isDebugEnabled()) {
				feedback().debug(sModule,
						"Special item key is: " + child.getNodeName());
				feedback().debug(sModule,
						"Special item value is: " + ((Element) child).getAttribute(NAME));
			}
			// The child element's tag is the key and its name attribute the value; a later put
			// with the same key replaces the earlier value.
			obfuscationMap.put(child.getNodeName(), ((Element) child).getAttribute(NAME));
		}
	}

	private IModuleFeedbackChannel feedback() {
		return fAgent == null ? TibcoBWUtils.getLogger() : fAgent.IAgent_getModuleFeedback();
	}

	/**
	 * Both classes are looked up in the system class loader without initializing them; if neither
	 * exists, the second ClassNotFoundException propagates to the caller.
	 */
	private Class getBwVersionClass() throws ClassNotFoundException {

		Class bwVersionClass = null;

		try {

			bwVersionClass = Class.forName("com.tibco.pe.PEVersion", false,
					ClassLoader.getSystemClassLoader());
		} catch (ClassNotFoundException cle) {
			bwVersionClass = Class.forName("com.tibco.bw.container.BWContainerVersion", false,
					ClassLoader.getSystemClassLoader());

			// Reaching here means the running BW is the container edition.
			setContainer(true);
		}

		return bwVersionClass;
	}

	public Map<String, String> getMap() {
		return obfuscationMap;
	}

	/**
	 * This method gets TBW version using class reflection. PEVersion (or
	 * BWContainerVersion in a container) is the class having the version
	 * constant of TBW
	 */
	public String getTBWVersion() {
		String bwVersion = null;

		try {
			Class bwVersionClass = getBwVersionClass();
			Field versionField = bwVersionClass.getField("version");
			// The version is read as a public static field, so the class argument is ignored as
			// the target.
			bwVersion = (String) versionField.get(bwVersionClass);

			if (feedback().isDebugEnabled()) {
				feedback().debug(sModule, "Tibco BusinessWorks Version is: " + bwVersion);
			}
			
		} catch (Exception e) {
			// Any failure, including a missing class or field, leaves the result null, which makes
			// loadSpecifiedNames skip version-specific names.
			feedback().debug(sModule, "Exception while getting BW version");
		}
		return bwVersion;
	}

	/**
	 * This method gets the Rendezvous version using class reflection. Tibrv is
	 * the class having the VERSION_STRING constant
	 */
	public String getTibRVVersion() {
		Class rvVersionClass;
		String rvVersion = null;
		try {
			rvVersionClass = Class.forName("com.tibco.tibrv.Tibrv", false,
					ClassLoader.getSystemClassLoader());
			// VERSION_STRING is fetched as a declared field and made accessible, so it need not be
			// public.
			Field fVersion = rvVersionClass.getDeclaredField("VERSION_STRING");
			fVersion.setAccessible(true);
			rvVersion = (String) fVersion.get(rvVersionClass);

			if (feedback().isDebugEnabled()) {
				feedback().debug(sModule, "Tibco Rendezvous Version is: " + rvVersion);
			}

		} catch (Exception e) {
			feedback().debug(sModule, "Exception while getting RV version");
		}
		return rvVersion;
	}

	/**
	 * Read the common names and the TBW element of the current version from
	 * the mapping file into the map
	 */
	private void initializeMap() {
		InputStream is = null;
		try {
            if(!unitFlag){
			    is = this.getClass().getResourceAsStream("/mapping.xml");
            }
            else {

                is = this.getClass().getResourceAsStream("/UnitTestMapping.xml");
            }
			if (is != null) {
				readMappingFileAsStream(is);
			} else {
				feedback().debug(sModule, "Mapping file input Stream is null.");
			}
		} catch (Exception e) {
			feedback().debug(sModule, "An Error occured " + e.toString());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					feedback().verbose(sModule,
							"An Error occured while closing IO stream " + e.toString());
				}
			}
		}
	}

	private void loadCommonNames(Document doc) {

		// Assumes at least one CommonNames element exists; with none, item(0) returns null and
		// getChildNodes throws, which initializeMap catches and logs. Only the first one is read.
		NodeList list = doc.getElementsByTagName("CommonNames");
		Node childNode = list.item(0);
		list = childNode.getChildNodes();
		Node item;

		for (int i = 0; i < list.getLength(); i++) {
			item = list.item(i);

			// Skips text and comment nodes such as the whitespace between elements.
			if (!(item instanceof Element)) {
				continue;
			}
			if (feedback().isDebugEnabled()) {
				feedback().debug(sModule,
						"Common item key is: " + item.getNodeName());
				feedback().debug(sModule,
						"Common item value is: "
								+ ((Element) item).getAttribute(NAME));
			}
			obfuscationMap.put(item.getNodeName(), ((Element) item)
					.getAttribute(NAME));

		}
	}

	private void loadSpecifiedNames(Document doc) {

		NodeList list;
		Node item;
		String tbwVersion = getTBWVersion();
		if (tbwVersion == null) {
			return;
		}

		// Every TBW element is visited, so several entries for the same version are merged, with
		// later entries overriding earlier keys.
		list = doc.getElementsByTagName("TBW");
		for (int nodeIdx = 0; nodeIdx < list.getLength(); nodeIdx++) {
			item = list.item(nodeIdx);

			loadVersionNames(item, tbwVersion);

		}
	}

	/**
	 * Reads the mapping Xml file as stream
	 * 
	 * @param is
	 *            the mapping file stream
	 * 
	 * @return the parsed document, or null on error
	 */
	private Document parseMappingFileAsStream(InputStream is) {
		Document doc = null;
		try {

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are never resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			// get the builder and build the XML Document
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(is);

		} catch (Exception e) {
			feedback().error(sModule, "Exception while reading mapping file. " + e.toString());
		}

		return doc;
	}

	private void readMappingFileAsStream(InputStream is) {

		Document doc = parseMappingFileAsStream(is);
		if (doc != null) {
			// Common names load first so a version-specific entry with the same key overrides the
			// common value.
			loadCommonNames(doc);
			loadSpecifiedNames(doc);
		}
	}
}
