package com.valronor.vtool.checks;

import com.valronor.vtool.ArgumentReader;
import com.valronor.vtool.resources.JsonUtils;
import com.valronor.vtool.result.ResultReporter;

import java.io.IOException;
import java.util.Map;

/**
 * This class checks for CPP document for the Satellite checks
 * 
 */
public final class SatelliteChecker extends ResultReporter {
	private final Map<String, Object> satelliteChecksConfig;

	private static SatelliteChecker satelliteInstance;

	private SatelliteChecker() throws IOException {
		satelliteChecksConfig = JsonUtils.loadResourceMap("config/xml/satellites-checks.json");
	}

	/**
	 * This method checks for the extension namespaces for the
	 * document
	 * 
	 * @param satelliteNamespaces Satellite namespace prefix
	 * @param namespace Document namespace
	 * @param exceptions
	 */
	public final void checkSatelliteNamespaces(String satelliteNamespaces, String namespace, final Map<String, String> exceptions) {
		if (exceptions.containsKey("SAT501")) {
			return;
		}

		final Map<String, Object> defmap = ArgumentReader.asObjectMap(satelliteChecksConfig.get("SAT501"));
		// This check runs only when the exceptions map contains the "satellite" key. Absence of
		// that key disables it, while an "SAT501" key suppresses it outright.
		if (exceptions.containsKey("satellite")) {
			final Map<String, String> satlitens = ArgumentReader.asStringMap(defmap.get("namespace"));
			String message = defmap.get("message").toString();
			final String emsg = message.replace("[[prefix]]", satelliteNamespaces);

			// A prefix not listed in the configured table produces no report. Only a listed prefix
			// bound to a different URI is reported, at fixed position "1:1".
			if (satlitens.containsKey(satelliteNamespaces)) {
				final String defuri = satlitens.get(satelliteNamespaces);
				if (!defuri.equals(namespace)) {
					reportError("SAT501", defmap.get("type").toString(), emsg, "1:1");
				}
			}
		}
	}

	/**
	 * This creates single instance of Satellite checker
	 * 
	 * @return Instance of Satellite checker
	 * @throws IOException
	 */
	public static SatelliteChecker getInstance() throws IOException {
		if (satelliteInstance == null) {
			satelliteInstance = new SatelliteChecker();
		}
		return satelliteInstance;
	}
}
