/*
 * Checks the prefill and AIS downloads, then the local decryption of the AIS JSON, against the
 * portal server that PortalTestBase starts for the class. Each saved file is read back from the
 * test's temporary folder.
 */
package com.in.tt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class AisTest extends PortalTestBase
{
	@Test
	public void prefillJsonHoldsProfileAndTds() throws Exception
	{
		// The prefill file is saved at FPath and then parsed back to check its fields.
		assertEquals("OK", client(PAN, "2024", path("prefill.json")).downloadPrefillJson());
		JSONObject prefill = (JSONObject) JSONValue.parse(read(path("prefill.json")));
		assertEquals("KIRAN KUMAR", ((JSONObject) prefill.get("personalInfo")).get("fullName"));
		assertEquals(2, ((JSONArray) prefill.get("tdsDetails")).size());
	}

	@Test
	public void aisFilesAreSaved() throws Exception
	{
		assertEquals("OK", client(PAN, "2024", path("ais.pdf")).downloadAisFile("PDF"));
		// Read as ISO-8859-1, so the PDF's first bytes compare as text.
		assertTrue(read(path("ais.pdf")).startsWith("%PDF"));
		assertEquals("OK", client(PAN, "2024", path("ais.json")).downloadAisFile("JSON"));
		// The JSON AIS is saved encrypted, so a deductor's TAN that appears in the plain data must
		// not appear in the file.
		assertFalse(read(path("ais.json")).contains("BLRA12345B"));
		assertEquals("OK", client(PAN, "2023", path("taxes.csv")).downloadAisFile("PAY_OF_TAXES"));
		// One header line, then one line for each paid challan of the year.
		assertEquals("CRN,BSR Code,Date of Deposit,Challan Serial No,Amount,Major Head,Minor Head\n23031000012345,0510032,12-03-2023,00123,15000,0021,300\n", read(path("taxes.csv")));
	}

	@Test
	public void aisJsonIsDecrypted() throws Exception
	{
		String ais = path("ais.json");
		assertEquals("OK", client(PAN, "2023", ais).downloadAisFile("JSON"));
		String decrypted = client(PAN, "2023", ais).decryptAisJson();
		// The output sits beside the input, with "_decrypted" put before the ".json" extension.
		assertEquals(path("ais_decrypted.json"), decrypted);
		JSONObject json = (JSONObject) JSONValue.parse(read(decrypted));
		// json-simple parses whole numbers as Long, so the amount is compared through
		// String.valueOf.
		assertEquals("850000", String.valueOf(((JSONObject) ((JSONArray) json.get("tdsDetails")).get(0)).get("amountPaid")));
		assertEquals(1, ((JSONArray) json.get("tdsDetails")).size());
		// Same PAN with another DOB derives another key, so decryption ends in ITAXError.
		ItrPortalClient wrongDob = new ItrPortalClient(PAN, "Itax@2024", "16/08/1980", "2023", ais, "false", "Text", "ZIP", "2023");
		assertTrue(wrongDob.decryptAisJson().startsWith("ITAXError:"));
		// A missing input file is answered as ITAXError rather than thrown.
		assertTrue(client(PAN, "2023", path("missing.json")).decryptAisJson().startsWith("ITAXError:"));
	}
}
