/*
 * Checks the original and updated ITR status lists, saving the ITR-V, the acknowledgement filter,
 * the SOAP ITR-V status and the e-verification list. All of them run against the returns filed for
 * the test PAN.
 */
package com.in.tt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItrStatusTest extends PortalTestBase
{
	@Test
	public void originalStatusListsTheYearsReturns()
	{
		// "2024#" has an empty acknowledgement part, so both the original and the revised return
		// of 2024 are listed.
		assertEquals("734567890123456,ITR-2,Original,ERI,20-07-2024,Submitted and pending for e-verification\n"
			+ "745678901234567,ITR-2,Revised,SELF,05-08-2024,Submitted and pending for e-verification", client(PAN, "2024#", "").getOriginalItrStatus());
	}

	@Test
	public void updatedStatusSavesTheItrv() throws Exception
	{
		String itrv = path("itrv.pdf");
		// "True" passes the case-insensitive check, so the first row's ITR-V is saved to the itrv
		// path and "ITRV:OK" is appended.
		assertEquals("623456789012345,ITR-1,Updated Return,SELF,10-02-2024,Successfully e-Verified\nITRV:OK",
			client(PAN, "2023#", itrv, "True", "Text", "ZIP", "2023").getUpdatedItrStatus());
		String pdf = read(itrv);
		assertTrue(pdf.startsWith("%PDF") && pdf.contains(PAN) && pdf.contains("623456789012345"));
	}

	@Test
	public void statusRules()
	{
		// With an acknowledgement number after "#", only that return is listed.
		assertEquals("745678901234567,ITR-2,Revised,SELF,05-08-2024,Submitted and pending for e-verification", client(PAN, "2024#745678901234567", "").getOriginalItrStatus());
		assertEquals("No Record Found", client(PAN, "2022#", "").getOriginalItrStatus());
	}

	@Test
	public void itrvStatusFollowsTheReturnsOfTheYear() throws Exception
	{
		// Asks the SOAP service directly, with no login. 2023 has a verified return, 2024 none
		// verified, and 2022 none filed.
		assertEquals("ITR-V Received on 28-07-2023", itrvStatus(PAN, "2023"));
		assertEquals("ITR-V Not Received", itrvStatus(PAN, "2024"));
		assertEquals("No Return Filed", itrvStatus(PAN, "2022"));
	}

	@Test
	public void everifyListsThePendingReturns()
	{
		// Pending returns of every year are listed, each row carrying its year.
		assertEquals("734567890123456,2024,ITR-2,Original,20-07-2024\n745678901234567,2024,ITR-2,Revised,05-08-2024", client(PAN, "2024", "").getEverifyList());
	}
}
