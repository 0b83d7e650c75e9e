/*
 * Gives every test class a fresh portal server on a free port, announced through the itax.portal
 * system property. It builds ItrPortalClient objects with the password and DOB that belong to each
 * of the two test PANs. The helpers put job files in the per-test temporary folder and read them
 * back byte for byte.
 */
package com.in.tt;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import in.gov.incometaxindiaefiling.ditws.itrvstatus.v_1_0.itrvstatusPortSoap11Client;
import portal.PortalStandIn;

/* Each test class gets a stand-in of its own with fresh data; the clients are built as ItaxData builds them. */
public abstract class PortalTestBase
{
	/**
	 * PAN has filed returns, forms, challans and statements. EMPTY_PAN starts with no filed forms
	 * and is used where a test adds records that must not disturb PAN's expected lists.
	 */
	static final String PAN = "ABCPK1234D";
	static final String EMPTY_PAN = "PQRPS5678M";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs once per test class. Port 0 takes a free port, and the itax.portal property points the
	 * clients there, including the ITR-V status client, which reads it.
	 */
	@BeforeClass
	public static void startStandIn() throws Exception
	{
		System.setProperty("itax.portal", "http://127.0.0.1:" + new PortalStandIn(0, "stubs/portal-data.json").port());
	}

	static ItrPortalClient client(String pan, String assYear, String fPath, String boolItrv, String view, String downType, String t26asYear)
	{
		// The two accounts differ in password and DOB. The DOB also serves as the 26AS zip
		// password and as part of the AIS key.
		boolean empty = pan.equalsIgnoreCase(EMPTY_PAN);
		return new ItrPortalClient(pan.toUpperCase(), empty ? "Second#2024" : "Itax@2024", empty ? "01/01/1990" : "15/08/1980", assYear, fPath, boolItrv, view, downType, t26asYear);
	}

	static ItrPortalClient client(String pan, String assYear, String fPath)
	{
		// The defaults are no ITR-V, the Text view, a ZIP download and a 26AS year equal to
		// assYear.
		return client(pan, assYear, fPath, "false", "Text", "ZIP", assYear);
	}

	/* Job 991, as ItaxData runs it */
	static String itrvStatus(String pan, String year) throws Exception
	{
		ItrPortalClient itrClient = client(pan, year, "");
		// Sends the client's userId and trimmed year to the SOAP client, with no portal login.
		return new itrvstatusPortSoap11Client().GetITRVStatusCheck(itrClient.userId, itrClient.assessmentYear.trim()).trim();
	}

	String path(String name)
	{
		// Files live in the per-test temporary folder, so each test starts without earlier files.
		return new File(folder.getRoot(), name).getPath();
	}

	String file(String name, String content) throws Exception
	{
		Files.write(new File(path(name)).toPath(), content.getBytes(StandardCharsets.UTF_8));
		return path(name);
	}

	static String read(String path) throws Exception
	{
		// ISO-8859-1 maps each byte to one char, so PDFs and zips read back without decoding
		// errors.
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
	}
}
