/*
 * Checks challan creation, its refusals, the payment history and the CSI file. The server and its
 * data last for the whole class, so only EMPTY_PAN gets a challan added outside the history test,
 * which keeps PAN's expected list exact.
 */
package com.in.tt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;

public class ChallanTest extends PortalTestBase
{
	/**
	 * Writes challan.json with a fixed cess of 400 and interest of 150, so each challan's total is
	 * tax + 550.
	 */
	private String challan(String minorHead, int tax) throws Exception
	{
		return file("challan.json", "{\"assessmentYear\":\"2025\",\"majorHead\":\"0021\",\"minorHead\":\"" + minorHead + "\",\"tax\":" + tax
			+ ",\"surcharge\":0,\"cess\":400,\"interest\":150,\"penalty\":0,\"others\":0}");
	}

	@Test
	public void challanIsCreated() throws Exception
	{
		String result = client(EMPTY_PAN, "2025", challan("300", 10000)).payTaxChallan();
		// A tax of 10000 plus 550 gives 10550. Using EMPTY_PAN keeps this challan out of PAN's
		// payment history.
		assertTrue(result, result.matches("Challan created successfully, CRN: \\d{14}, Amount: 10550"));
	}

	@Test
	public void challanRefusals() throws Exception
	{
		// Minor head 200 is not one of 100, 300 or 400.
		assertEquals("ITAXError:Invalid Minor Head 200", client(PAN, "2025", challan("200", 10000)).payTaxChallan());
		// -550 + 550 = 0, which is not greater than zero.
		assertEquals("ITAXError:Total amount should be greater than zero", client(PAN, "2025", challan("300", -550)).payTaxChallan());
	}

	@Test
	public void paymentHistoryListsAllChallans() throws Exception
	{
		// Adds a generated challan of 2000 + 550 = 2550 to PAN and keeps its CRN from the answer
		// text.
		String crn = client(PAN, "2025", challan("100", 2000)).payTaxChallan().replaceAll(".*CRN: (\\d+),.*", "$1");
		// Lists paid and generated challans of every year in the order they are kept. A generated
		// challan has no challan number, so its last column is empty, and its creation date is
		// today.
		assertEquals("23031000012345,2023,0021,300,15000,10-03-2023,Paid,00123\n23091000054321,2024,0021,100,20000,10-09-2023,Paid,00456\n"
			+ "24110100067890,2024,0021,400,5000,01-11-2024,Generated,\n" + crn + ",2025,0021,100,2550," + LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) + ",Generated,",
			client(PAN, "2025", "").getPaymentHistory());
	}

	@Test
	public void challanCsiHoldsTheYearsPaidChallans() throws Exception
	{
		assertEquals("OK", client(PAN, "2023", path("csi.txt")).getChallanCsi());
		// Only the paid challans of 2023 appear, with fields joined by ^ and dates as ddMMyyyy.
		assertEquals("0510032^12032023^00123^15000^0021^300\n", read(path("csi.txt")));
		// 2022 has no paid challan, so the empty file is reported as No Record Found.
		assertEquals("No Record Found", client(PAN, "2022", path("csi2.txt")).getChallanCsi());
	}
}
