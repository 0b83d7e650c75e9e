/*
 * Fetches Form 26AS through TRACES in three cases: as a password-protected zip that the client
 * extracts, as a PDF, and for a year without entries.
 */
package com.in.tt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class Form26AsTest extends PortalTestBase
{
	@Test
	public void zipIsExtractedBesideFPath() throws Exception
	{
		String extracted = client(PAN, "2024", path("26as.zip"), "false", "Text", "ZIP", "2024").download26AsOnly();
		// The extracted file sits in the temporary folder root, named after the PAN and the
		// statement year, with .txt for the Text view.
		assertEquals(new File(folder.getRoot(), PAN + "-2024.txt").getPath(), extracted);
		assertEquals("Form 26AS - Annual Tax Statement\nPAN^ABCPK1234D^Name^KIRAN KUMAR^Assessment Year^2024\n"
			+ "TDS^ACME SOFTWARE PVT LTD^BLRA12345B^920000^71500\nTDS^STATE BANK OF INDIA^DELS98765C^45000^4500\n"
			+ "Tax Paid^6390009^12-09-2023^00456^20000^0021^100\n", read(extracted));
	}

	@Test
	public void pdfIsSavedAtFPath() throws Exception
	{
		// The assessment year is 2024 but T26AS_AY is 2023, and the PDF content follows T26AS_AY.
		assertEquals("OK", client(PAN, "2024", path("26as.pdf"), "false", "HTML", "PDF", "2023").download26AsOnly());
		String pdf = read(path("26as.pdf"));
		assertTrue(pdf.startsWith("%PDF") && pdf.contains("BLRA12345B  850000  62000"));
	}

	@Test
	public void yearWithoutEntriesAnswersTracesMessage()
	{
		// A TRACES page without downloadPath becomes ITAXError plus its tracesMessage.
		assertEquals("ITAXError:No transactions present for Assessment Year 2022", client(PAN, "2024", path("26as.zip"), "false", "Text", "ZIP", "2022").download26AsOnly());
	}
}
