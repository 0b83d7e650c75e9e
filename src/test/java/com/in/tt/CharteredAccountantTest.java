/*
 * Checks assigning a Chartered Accountant from a JSON file, with its refusals, and the UDIN and
 * filed-forms lists. Assignments persist on the class's server, so a repeat test depends on what
 * earlier calls stored.
 */
package com.in.tt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CharteredAccountantTest extends PortalTestBase
{
	private String assignment(String membershipNo, String formName) throws Exception
	{
		// Writes ca.json with the form and membership number, always for the 2025 assessment year.
		return file("ca.json", "{\"membershipNo\":\"" + membershipNo + "\",\"formName\":\"" + formName + "\",\"assessmentYear\":\"2025\"}");
	}

	@Test
	public void assignmentsGetTransactionIdsAndRepeatsAreRefused() throws Exception
	{
		String first = client(PAN, "2025", assignment("123456", "Form 3CA-3CD")).assignCharteredAccountant();
		String second = client(PAN, "2025", assignment("234567", "Form 10B")).assignCharteredAccountant();
		assertTrue(first, first.matches("Chartered Accountant R SHARMA AND ASSOCIATES assigned successfully, Transaction Id: \\d{12}"));
		// Removing every non-digit leaves only the transaction ids, which must differ.
		assertNotEquals(first.replaceAll("\\D", ""), second.replaceAll("\\D", ""));
		// The same form and year is refused even with another membership number.
		assertEquals("ITAXError:Form 10B for Assessment Year 2025 is already assigned to a Chartered Accountant",
			client(PAN, "2025", assignment("123456", "Form 10B")).assignCharteredAccountant());
	}

	@Test
	public void unknownMembershipNumberIsRefused() throws Exception
	{
		assertEquals("ITAXError:Invalid Membership Number", client(PAN, "2025", assignment("999999", "Form 10B")).assignCharteredAccountant());
	}

	@Test
	public void udinListShowsFormsFiledByCas()
	{
		// Only forms filed with a membership number are listed. The second form has no UDIN, so it
		// shows Pending.
		assertEquals("823456789012345,Form 3CB-3CD,2024,20-09-2024,123456,24123456BKCDEF1234\n834567890123456,Form 10B,2023,28-09-2023,234567,Pending",
			client(PAN, "2024", "").getUdinList());
	}

	@Test
	public void filedFormsListsAllForms()
	{
		assertEquals("812345678901234,Form 10IE,2024,15-06-2024,SELF\n823456789012345,Form 3CB-3CD,2024,20-09-2024,CA\n834567890123456,Form 10B,2023,28-09-2023,CA",
			client(PAN, "2024", "").getFiledFormsList());
		// A PAN without filed forms answers No Record Found, not an empty string.
		assertEquals("No Record Found", client(EMPTY_PAN, "2024", "").getFiledFormsList());
	}
}
