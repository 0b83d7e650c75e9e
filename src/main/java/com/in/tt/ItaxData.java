/*
 * Command-line entry point that reads twelve positional arguments, checks a code derived from
 * today's date, then runs one portal operation chosen by a page code and prints its result string
 * to standard output. Nothing is built until args[7] equals the computed code. Most page codes
 * first set JVM-wide SSL properties and then call one ItrPortalClient method. Page code 991
 * queries the SOAP status client instead. Any exception, including a short argument list or a code
 * mismatch, ends in printing only its message.
 */
package com.in.tt;

import in.gov.incometaxindiaefiling.ditws.itrvstatus.v_1_0.itrvstatusPortSoap11Client;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ItaxData
{
	public static void main(String[] args)
	{
		try
		{
			// Index 11 is the highest index read, so this check gives a readable message instead
			// of an ArrayIndexOutOfBoundsException.
			if(args.length<12)
				throw new Exception("Invalid Number of arguments");
			
			String UserId = args[0];
			String Pwd = args[1];
			String DOB = args[2];
			String AssYear = args[3];
			String PageCode = args[4];
			String FPath = args[5];
			String BoolITRV = args[6];
			String CCode = args[7];
			String T26AS_View = args[9];
			String T26AS_DownType = args[10];
			String T26AS_AY = args[11];
			String Result = "";
	
			DateFormat dateFormat = new SimpleDateFormat("yyyyddMM");
			Date Cdate = new Date();
			// The pattern yyyyddMM puts the day before the month, so the eight-digit number is
			// year, then day, then month, and not a sortable date.
			double SysTimeCode = Double.parseDouble(dateFormat.format(Cdate));
			SysTimeCode = SysTimeCode*56.27;
			// The format "#.###" keeps at most three decimals and drops trailing zeros, so 12.5
			// prints as "12.5" and 3.14159 as "3.142". CCode must match this exact text.
			DecimalFormat df = new DecimalFormat("#.###");
			
			String CurrentTimeCode = df.format(SysTimeCode);
			if(!CurrentTimeCode.equals(CCode))
				throw new Exception("UnAuthorised Access!");
			
			// Special characters arrive spelled out as words, and each word is turned back into
			// its character in this order before the password is used.
			Pwd = Pwd.replace("Ampercent", "&").replace("Persent", "%").replace("Caret", "^").replace("Astrick", "*");

			ItrPortalClient itrClient = new ItrPortalClient(UserId.toUpperCase(),Pwd,DOB,AssYear,FPath,BoolITRV,T26AS_View,T26AS_DownType,T26AS_AY);

		if(PageCode.equals("101"))
		{
			Result = "UnAuthorised Access !";
		}
		else if(PageCode.equals("843") || PageCode.equals("348") || PageCode.equals("901") || PageCode.equals("610") || PageCode.equals("612") || PageCode.equals("555") || PageCode.equals("100") || PageCode.equals("102") || PageCode.equals("105") || PageCode.equals("107") || PageCode.equals("205") || PageCode.equals("206") || PageCode.equals("844") || PageCode.equals("556") || PageCode.equals("557") || PageCode.equals("558") || PageCode.equals("207"))
		{
			System.setProperty("javax.net.ssl.trustStore", "cert/cacerts");
			System.setProperty("https.protocols", "TLSv1.2");
			if(PageCode.equals("843"))
			{
				// The assessment year must contain '#'. Without it, an error text is returned and
				// the portal is not contacted.
				if(AssYear.contains("#"))
					Result = itrClient.getOriginalItrStatus();
				else
					Result = "Invalid Accessment Year";
			}

			if(PageCode.equals("844"))
			{
				if(AssYear.contains("#"))
					Result = itrClient.getUpdatedItrStatus();
				else
					Result = "Invalid Accessment Year";
			}
				
			else if(PageCode.equals("348"))
				Result = itrClient.download26AsOnly();
			else if(PageCode.equals("901"))
				Result = itrClient.downloadPrefillJson();
			else if(PageCode.equals("610"))
				Result = itrClient.submitReturn();
			else if(PageCode.equals("612"))
				Result = itrClient.submitWithAadhaarOtp();
			else if(PageCode.equals("555"))
				Result = itrClient.downloadAisFile("PDF");
			else if(PageCode.equals("556"))
				Result = itrClient.downloadAisFile("JSON");
			else if(PageCode.equals("557"))
				Result = itrClient.downloadAisFile("PAY_OF_TAXES");
			else if(PageCode.equals("558"))
				Result = itrClient.decryptAisJson();
			else if(PageCode.equals("100"))
				Result = itrClient.assignCharteredAccountant();
			else if(PageCode.equals("102"))
				Result = itrClient.getEverifyList();
			else if(PageCode.equals("105"))
				Result = itrClient.getUdinList();
			else if(PageCode.equals("107"))
				Result = itrClient.getChallanCsi();
			else if(PageCode.equals("205"))
				Result = itrClient.getFiledFormsList();
			else if(PageCode.equals("206"))
				Result = itrClient.payTaxChallan();
			else if(PageCode.equals("207"))
				Result = itrClient.getPaymentHistory();

		}
		else if(PageCode.equals("991"))
		{
			
			// Reads the client's package-visible fields; userId holds the upper-cased value passed
			// to the constructor.
			String assessmentYear = itrClient.assessmentYear.trim();
			itrvstatusPortSoap11Client statusClient = new itrvstatusPortSoap11Client();
			Result = statusClient.GetITRVStatusCheck(itrClient.userId,assessmentYear).trim();
		}
		else
		{
			Result = "UnAuthorised Access !";
		}
		
		// Uses print with no trailing newline, while the error path below uses println.
		System.out.print(Result);
		}
		catch(Exception ex)
		{
			System.out.println(ex.getMessage());
		}
	}

}
