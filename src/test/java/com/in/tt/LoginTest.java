/*
 * Covers login against the class's portal server: profile fields, a second login while a session
 * is open, refusals and lockout. It also checks how postRequest follows a redirected POST, using a
 * throwaway HttpServer, and what ItaxData.main prints for argument lists it refuses.
 */
package com.in.tt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class LoginTest extends PortalTestBase
{
	@Test
	public void loginAnswersTheProfile()
	{
		ItrPortalClient client = client(PAN, "2024", "");
		// The raw login answer is JSON text that holds the profile.
		assertTrue(client.login().contains("\"fullName\":\"KIRAN KUMAR\""));
		assertEquals("9876543210", client.getMobileNo());
		assertEquals("kiran.kumar@example.com", client.getEmail());
	}

	@Test
	public void anOpenSessionIsResumed()
	{
		ItrPortalClient first = client(PAN, "2024", "");
		ItrPortalClient second = client(PAN, "2024", "");
		// first's session stays open, so the server answers second's password step with "Session
		// already active". second still logs in, and the server then ends first's session and sets
		// a new cookie.
		first.login();
		assertTrue(second.login().contains("fullName"));
		assertNotEquals(first.getSessionCookie(), second.getSessionCookie());
	}

	@Test
	public void refusals()
	{
		// A PAN the server does not know is refused at the first step.
		assertTrue(client("ZZZPZ9999Z", "2024", "").login().startsWith("ITAXError:"));
		ItrPortalClient wrong = new ItrPortalClient(EMPTY_PAN, "wrong", "01/01/1990", "2024", "", "false", "Text", "ZIP", "2024");
		// Each wrong password is counted, and three in a row lock the account.
		for (int attempt = 0; attempt < 3; attempt++)
			assertEquals("ITAXError:Invalid Password, Please retry.", wrong.login());
		// The lock now refuses even the right password. Only EMPTY_PAN is locked, so the other
		// tests here, which use PAN, are unaffected.
		assertTrue(client(EMPTY_PAN, "2024", "").login().contains("account has been locked"));
	}

	/* The first login step is a POST through postRequest; a 302 to a path of the same server is fetched from there */
	@Test
	public void aPostRedirectedToAPathIsFollowed() throws Exception
	{
		// Port 0 lets the system pick a free port, read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers every POST with a 302 to a bare path and no body, and any other request with its
		// own path as the body.
		server.createContext("/", ex -> {
			byte[] body = ex.getRequestURI().getPath().getBytes();
			boolean post = ex.getRequestMethod().equals("POST");
			if (post)
				ex.getResponseHeaders().add("Location", "/iec/foservices/");
			// A length of -1 sends no body at all.
			ex.sendResponseHeaders(post ? 302 : 200, post ? -1 : body.length);
			if (!post)
				ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try
		{
			// The echoed path shows that postRequest followed the 302 to /iec/foservices/ on the
			// same host and answered that page's body.
			assertEquals("/iec/foservices/", new TextUtils().postRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/iec/loginapi/login", "", null, "{}"));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void itaxDataAnswersBeforeAnyJob()
	{
		// Two arguments are rejected before anything else.
		assertEquals("Invalid Number of arguments", printed(new String[] { PAN, "Itax@2024" }).trim());
		// A full twelve-argument list is answered with "UnAuthorised Access!"; the printed text is
		// compared after trimming.
		assertEquals("UnAuthorised Access!", printed(new String[] { PAN, "Itax@2024", "15/08/1980", "2024#", "843", "x.pdf", "false", "0", "", "Text", "ZIP", "2024" }).trim());
	}

	private static String printed(String[] args)
	{
		// System.out is swapped for the call and restored in finally, so a main that throws can't
		// leave it captured.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			ItaxData.main(args);
		}
		finally
		{
			System.setOut(out);
		}
		return printed.toString();
	}
}
