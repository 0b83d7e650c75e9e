/*
 * Stand-in for the generated SOAP 1.1 client of the ITR-V status web service, which can't be had
 * here. It posts an envelope with the PAN and the assessment year to the itax.portal setting plus
 * /itrvstatus/ws (through TextUtils) and returns the text of the answer's status element.
 */
package in.gov.incometaxindiaefiling.ditws.itrvstatus.v_1_0;

import com.in.tt.TextUtils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

public class itrvstatusPortSoap11Client
{
	public String GetITRVStatusCheck(String pan, String assessmentYear) throws Exception
	{
		String PostUrl = System.getProperty("itax.portal", "https://eportal.incometax.gov.in") + "/itrvstatus/ws";
		String sPostString = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><ns:ITRVStatusRequest xmlns:ns=\"urn:itrvstatus\">"
			+ "<ns:pan>" + pan + "</ns:pan><ns:assessmentYear>" + assessmentYear + "</ns:assessmentYear></ns:ITRVStatusRequest></soapenv:Body></soapenv:Envelope>";
		String WebResponse = new TextUtils().postRequest(PostUrl, PostUrl, null, sPostString);
		if (WebResponse.startsWith("Error"))
			throw new Exception("ITAXError:Error Occured While Resolving Url :" + PostUrl);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(WebResponse))).getElementsByTagNameNS("*", "status").item(0).getTextContent();
	}
}
