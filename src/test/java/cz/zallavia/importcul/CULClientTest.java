/*
 * Checks CULClient.httpClient: a valid date yields a JSON object whose uuids array lists the
 * documents created that day, and a malformed date yields null.
 */
package cz.zallavia.importcul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

/** Needs the Alfresco stand-in running (test.sh starts it). */
public class CULClientTest {

	@Test
	public void fetchesTheUuidsCreatedOnADateAndNullForAMalformedDate() {
		JSONObject day = new CULClient().httpClient("2026-03-02");
		// Compared as sets, so the order of the uuids is not asserted.
		assertEquals(Set.of("5b1f0c3e-8d2a-4c61-9f0e-1a2b3c4d5e01", "5b1f0c3e-8d2a-4c61-9f0e-1a2b3c4d5e02"),
				new HashSet<>(day.getJSONArray("uuids").toList()));
		assertNull(new CULClient().httpClient("not-a-date"));
	}
}
