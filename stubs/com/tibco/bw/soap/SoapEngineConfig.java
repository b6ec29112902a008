/*
 * Stand-in for TIBCO's SOAP engine configuration, written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.bw.soap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SoapEngineConfig {

	private final Map<String, List<Object>> urlToServiceConfigListMap = new LinkedHashMap<String, List<Object>>();

	/** Lists a service configuration under a URL. */
	public void addServiceConfig(String url, Object serviceConfig) {
		List<Object> serviceConfigs = urlToServiceConfigListMap.get(url);
		if (serviceConfigs == null) {
			serviceConfigs = new ArrayList<Object>();
			urlToServiceConfigListMap.put(url, serviceConfigs);
		}
		serviceConfigs.add(serviceConfig);
	}
}
