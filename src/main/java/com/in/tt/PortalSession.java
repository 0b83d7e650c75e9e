/*
 * Holds a user's credentials and, after login, the session cookie along with the mobile number,
 * email and client IP taken from the login reply. login runs a two-step exchange with the portal's
 * login endpoint. A first post with the user id returns request fields, and these are spliced with
 * the Base64 password into a second post whose cookies become the session. Failures come back as
 * strings starting with "ITAXError:" instead of exceptions. postRequest and postForCookies are
 * inherited from TextUtils.
 */
package com.in.tt;

import java.util.Base64;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class PortalSession extends TextUtils
{
    String userId;
	
	private String password;

	private String sessionCookie;

	/* The portal's address, from the system property itax.portal */
	final String portal = System.getProperty("itax.portal", "https://eportal.incometax.gov.in");
	
	/* Extracts */
	private String mobileNo;
	private String email;
	private String clientIp;

	/* Constructors */
	public PortalSession(String userId,String Pwd,String DOB)
    {
		this.userId=userId;
		this.password=Pwd;
    }
	
	public final String login()
    {
		String PostUrl=null;
		String cCookie=null;
		String WebResponse = null;
		String[] ArrResponse;
		String ReferUrl;
		int Attempt;
		String sPostString;
        try
        {
			// ReferUrl keeps the foservices address while PostUrl switches to the login endpoint,
			// and both are passed to every post below.
			PostUrl = portal + "/iec/foservices/";
			sPostString ="{\"entity\":\""+userId.trim()+"\",\"serviceName\":\"wLoginService\"}";
			ReferUrl = PostUrl;
			PostUrl = portal + "/iec/loginapi/login";

			// Up to four tries, one second apart. A reply counts as good only if it is not "Error"
			// and contains both reqId and an OK description. After the loop, WebResponse holds the
			// last reply, which the checks below inspect to pick the message.
			for (Attempt = 0; Attempt < 4; Attempt++)
			{
				WebResponse = this.postRequest(PostUrl, ReferUrl, null, sPostString);
				if (WebResponse.equals("Error") || !WebResponse.contains("reqId") || !WebResponse.contains("\"desc\":\"OK\""))
				{
					Thread.sleep(1000);
				}
				else
					break;
			}

			if (WebResponse.equals("Error"))
				return "ITAXError:Error Occured While Resolving Url :" + PostUrl;
			if (WebResponse.contains("account has been locked"))
				return "ITAXError:Your e-filing account has been locked, kindly contact helpdesk: 1800 103 0025 for more information.";
			if(!WebResponse.contains("reqId"))
				return "ITAXError:Error Occured While Resolving Url :" + PostUrl;
			if(!WebResponse.contains("\"desc\":\"OK\""))
				return "ITAXError:Error Occured While Resolving Url :" + PostUrl;

			// Removes the header and messages block, then every brace, so the remaining top-level
			// fields become a bare comma-separated body. That body is re-wrapped in braces with
			// the password fields added. This works only while the reply has no other nested
			// objects.
			WebResponse = WebResponse.replace("\"header\":{\"formName\":null},\"messages\":[{\"code\":\"EF00000\",\"type\":\"INFO\",\"desc\":\"OK\",\"fieldName\":null}],","");
			WebResponse = WebResponse.replace("{","");
			WebResponse = WebResponse.replace("}","");

			// The password is sent Base64-encoded from its platform-default-charset bytes.
			sPostString = "{" + WebResponse + ",\"pass\":\"" + new String(Base64.getEncoder().encode(password.getBytes())) + "\",\"passValdtnFlg\":null,\"otpGenerationFlag\":null,\"otp\":null,\"otpValdtnFlg\":null,\"otpSourceFlag\":null,\"contactPan\":null,\"contactMobile\":null,\"contactEmail\":null,\"email\":null,\"mobileNo\":null,\"forgnDirEmailId\":null,\"serviceName\":\"loginService\"}";
			Thread.sleep(5000);

			ArrResponse = this.postForCookies(PostUrl, ReferUrl, sPostString);
			if (ArrResponse != null)
			{
				cCookie = ArrResponse[0].trim();
				WebResponse = ArrResponse[1].trim();
			}

			if (WebResponse.contains("Invalid Password"))
				return "ITAXError:Invalid Password, Please retry.";

			if(!WebResponse.contains("\"desc\":\"OK\""))
				return "ITAXError:Invalid Details";

			// When the portal reports an active session, the reply is flattened the same way,
			// dropping both the OK message and the session-active error. It is then re-posted with
			// remark Continue and the OTP flags set.
			if (WebResponse.contains("Session already active"))
			{
				WebResponse = WebResponse.replace("\"header\":{\"formName\":null},\"messages\":[{\"code\":\"EF00000\",\"type\":\"INFO\",\"desc\":\"OK\",\"fieldName\":null},","");
				WebResponse = WebResponse.replace("{\"code\":\"EF00177\",\"type\":\"ERROR\",\"desc\":\"Session already active\",\"fieldName\":null}],", "");
				WebResponse = WebResponse.replace("{", "");
				WebResponse = WebResponse.replace("}", "");

				sPostString = "{" + WebResponse + ",\"pass\":null,\"otpGenerationFlag\":\"true\",\"otpValdtnFlg\":\"true\",\"remark\":\"Continue\",\"serviceName\":\"loginService\"}";

				ArrResponse = this.postForCookies(PostUrl, ReferUrl, sPostString);
				if (ArrResponse != null)
				{
					cCookie = ArrResponse[0].trim();
					WebResponse = ArrResponse[1].trim();
				}
			}

			// The presence of fullName is taken as a successful login. The reply is then parsed as
			// JSON for the contact fields.
			if (!WebResponse.contains("fullName"))
				return "ITAXError:Error Occured While Resolving Url :" + PostUrl;

			JSONParser parser = new JSONParser();
			JSONObject jobj = (JSONObject) parser.parse(WebResponse);
			this.mobileNo=(String) jobj.get("mobileNo");
			this.email=(String) jobj.get("email");
			this.clientIp=(String) jobj.get("clientIp");
			
			// The stored cookie is replaced only when one was received, so a value from
			// setSessionCookie otherwise survives.
			if(cCookie!=null)
			{
				this.sessionCookie=cCookie;
			}
			
			return WebResponse;
		}
		catch (Exception e)
		{
            // Any exception, such as a JSON parse failure or a null reply, ends here with the
            // generic message.
            return "ITAXError: Error Occured While Resolving Url :" + PostUrl;
		}
	}
	
	/**
	 * Uses the cookie passed in, not the stored sessionCookie. The reply is not read.
	 */
	public final void logout(String Ccookie)
    {
		String sPostString ="{\"serviceName\":\"logoutService\",\"entity\":\""+userId+"\",\"userType\":\"IND\"}";
		String ReferUrl = portal + "/iec/foservices/";
		String PostUrl = portal + "/iec/loginapi/login";
		postRequest(PostUrl, ReferUrl, Ccookie, sPostString);
	}

	public final String getSessionCookie()
	{
		return this.sessionCookie;
	}

	public final void setSessionCookie(String CSession)
	{
		this.sessionCookie = CSession;
	}

	public final String getMobileNo()
	{
		return this.mobileNo;
	}

	public final String getEmail()
	{
		return this.email;
	}

	public final String getClientIp()
	{
		return this.clientIp;
	}

	public static String decodeBase64(String Data)
	{
		Base64.Decoder dec = Base64.getDecoder();
		// Throws IllegalArgumentException on input that is not valid Base64, and builds the text
		// with the platform default charset.
		return (new String(dec.decode(Data)));
	}
}
