/*
 * Submits ITR JSON files for EMPTY_PAN and checks the acknowledgement numbers, the refusals and
 * e-verification by Aadhaar OTP, whose code the tests pass through swapped standard streams. All
 * tests share one server per class, so each uses its own assessment year to keep its returns out
 * of the others' checks.
 */
package com.in.tt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class SubmitReturnTest extends PortalTestBase
{
	private String itr(String pan, String year, int section) throws Exception
	{
		// A minimal ITR-1 JSON with the given PAN, year and ReturnFileSec. The first name holds a
		// non-ASCII letter, so the request body must arrive as valid UTF-8, which the server
		// requires.
		return file("itr.json", "{\"ITR\":{\"ITR1\":{\"PersonalInfo\":{\"AssesseeName\":{\"FirstName\":\"REN\u00c9E\"},\"PAN\":\"" + pan + "\"},\"Form_ITR1\":{\"AssessmentYear\":\"" + year
			+ "\"},\"FilingStatus\":{\"ReturnFileSec\":" + section + "}}}}");
	}

	private static String ackNo(String result)
	{
		// The acknowledgement number is taken as the 15 digits that end the answer, and the assert
		// shows the answer when they are missing.
		Matcher ack = Pattern.compile("Acknowledgement No: (\\d{15})$").matcher(result);
		assertTrue(result, ack.find());
		return ack.group(1);
	}

	@Test
	public void submittedReturnsAreFiled() throws Exception
	{
		// ReturnFileSec 11 files an original return and 17 a revised one.
		String original = ackNo(client(EMPTY_PAN, "2025", itr(EMPTY_PAN, "2025", 11)).submitReturn());
		// The revised return is accepted because the original of 2025 now exists.
		String revised = ackNo(client(EMPTY_PAN, "2025", itr(EMPTY_PAN, "2025", 17)).submitReturn());
		String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
		// Both returns appear in the original status in filing order, dated today and pending
		// e-verification.
		assertEquals(original + ",ITR-1,Original,SELF," + today + ",Submitted and pending for e-verification\n"
			+ revised + ",ITR-1,Revised,SELF," + today + ",Submitted and pending for e-verification", client(EMPTY_PAN, "2025#", "").getOriginalItrStatus());
	}

	@Test
	public void submitRefusals() throws Exception
	{
		// The PAN in the JSON differs from the logged-in one.
		assertEquals("ITAXError:PAN in the return does not match the logged in user", client(EMPTY_PAN, "2030", itr(PAN, "2030", 11)).submitReturn());
		// A revised return needs an earlier return of the year, and the refusal above stored none
		// for 2030.
		assertEquals("ITAXError:No earlier return found for Assessment Year 2030", client(EMPTY_PAN, "2030", itr(EMPTY_PAN, "2030", 17)).submitReturn());
		// Text that isn't an ITR JSON is refused as a whole.
		assertEquals("ITAXError:The uploaded file is not a valid ITR JSON", client(EMPTY_PAN, "2030", file("itr.txt", "ITR1 PQRPS5678M")).submitReturn());
	}

	@Test
	public void rightOtpEVerifies() throws Exception
	{
		// After the right OTP, the ITR-V status service reports the 2026 return as received today.
		String result = submitWithOtp(client(EMPTY_PAN, "2026", itr(EMPTY_PAN, "2026", 11)), true);
		assertTrue(result, result.startsWith("Return submitted and e-Verified successfully"));
		assertEquals("ITR-V Received on " + LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), itrvStatus(EMPTY_PAN, "2026"));
	}

	@Test
	public void wrongOtpLeavesTheReturnPending() throws Exception
	{
		// A wrong OTP is refused, and the 2027 return stays unverified.
		assertEquals("ITAXError:Invalid OTP", submitWithOtp(client(EMPTY_PAN, "2027", itr(EMPTY_PAN, "2027", 11)), false));
		assertEquals("ITR-V Not Received", itrvStatus(EMPTY_PAN, "2027"));
	}

	/* Job 612, answering on standard input the OTP that the stand-in "sent" on standard output, or another one */
	private static String submitWithOtp(ItrPortalClient client, boolean rightOtp)
	{
		// Both streams are swapped for the call and restored in finally, even when the job fails.
		PrintStream out = System.out;
		InputStream in = System.in;
		// The server runs in this JVM, so the SMS line it prints to System.out lands in this
		// buffer.
		ByteArrayOutputStream sms = new ByteArrayOutputStream();
		System.setOut(new PrintStream(sms, true));
		// Standard input is produced lazily. The first read comes only when the job reads the OTP
		// line, after generateAadhaarOtp has already printed the code.
		System.setIn(new InputStream()
		{
			private byte[] line;
			private int next;

			@Override
			public int read()
			{
				if (line == null)
				{
					// Fails the test if no SMS line was printed before the read.
					Matcher otp = Pattern.compile("SMS to 9123456780: (\\d{6})").matcher(sms.toString());
					assertTrue(otp.find());
					int sent = Integer.parseInt(otp.group(1));
					// A wrong OTP is the sent one plus one, wrapped to six digits: 123456 gives
					// 123457, and 999999 gives 000000.
					line = (String.format("%06d", rightOtp ? sent : (sent + 1) % 1000000) + "\n").getBytes();
				}
				// After the one line, -1 ends the stream.
				return next < line.length ? line[next++] : -1;
			}
		});
		try
		{
			return client.submitWithAadhaarOtp();
		}
		finally
		{
			System.setOut(out);
			System.setIn(in);
		}
	}
}
