/*
 * Runs each income-tax portal job as one method that answers one string: a result line,
 * comma-separated rows, "OK", a file path or an "ITAXError:" text. Every networked job runs inside
 * runJob, so it logs in first, then calls callService, download or the TRACES and AIS helpers with
 * the session cookie, and logs out whatever happens; an exception becomes the error text. List
 * jobs pass the portal's JSON list through listRows, row and rows to get the lines. The
 * constructor's fields are the only job input: FPath is both the file read and the file written,
 * and assessmentYear may carry a "#"-separated acknowledgement number. decryptAisJson alone works
 * on the local file, with no login.
 */
package com.in.tt;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.Callable;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * One method per job of ItaxData. Each portal job logs in, sends its requests with the session
 * cookie and logs out; failures come back as text starting with "ITAXError:".
 */
@SuppressWarnings("unchecked")
public class ItrPortalClient extends PortalSession
{
	/**
	 * The year for the job. For the two ITR status jobs it must be "year#ackNum", and the part
	 * after "#" may be empty. It is package-visible so that PortalTestBase can pass it to the
	 * ITR-V status client.
	 */
	String assessmentYear;

	private String dob;
	/**
	 * Path of the job's file. submit, readJsonFile and decryptAisJson read it, and every download
	 * writes it. download26AsOnly also extracts its zip into this path's folder.
	 */
	private String filePath;
	/**
	 * Only "true", in any letter case, makes itrStatus also save the ITR-V. Any other value skips
	 * that step.
	 */
	private String boolItrv;
	/**
	 * Sent to TRACES as viewAs.
	 */
	private String t26asView;
	/**
	 * Sent as downloadAs. Only "ZIP" (in any case) makes download26AsOnly extract the saved file.
	 */
	private String t26asDownType;
	/**
	 * The 26AS statement year sent to TRACES. It is kept apart from assessmentYear, so the two may
	 * differ.
	 */
	private String t26asYear;

	/**
	 * Keeps every job input as given. The first three arguments also go to the PortalSession
	 * constructor.
	 */
	public ItrPortalClient(String userId,String Pwd,String DOB,String AssYear,String FPath,String BoolITRV,String T26AS_View,String T26AS_DownType,String T26AS_AY)
	{
		super(userId, Pwd, DOB);
		this.dob = DOB;
		this.assessmentYear = AssYear;
		this.filePath = FPath;
		this.boolItrv = BoolITRV;
		this.t26asView = T26AS_View;
		this.t26asDownType = T26AS_DownType;
		this.t26asYear = T26AS_AY;
	}

	/* Logs in, runs the job and logs out; an exception's message becomes an ITAXError text */
	private String runJob(Callable<String> job)
	{
		// A failed login is answered as it is. Because the try is never reached, no logout is
		// sent.
		String WebResponse = login();
		if (WebResponse.startsWith("ITAXError"))
			return WebResponse;
		try
		{
			return job.call();
		}
		catch (Exception e)
		{
			// Any exception from the job, including a service refusal thrown by callService,
			// becomes ITAXError: plus its message. An exception without a message gives
			// "ITAXError:null".
			return "ITAXError:" + e.getMessage();
		}
		finally
		{
			// This runs on success and on failure, so every job that got past login also logs out.
			// The answer from logout is not used.
			logout(getSessionCookie());
		}
	}

	/* Posts one service request; a message of type ERROR is thrown with its desc */
	private JSONObject callService(String serviceName, JSONObject request) throws Exception
	{
		// The name is written into the caller's object and overwritten on each call. That lets
		// submitWithAadhaarOtp reuse one request for two services.
		request.put("serviceName", serviceName);
		String PostUrl = portal + "/iec/servicesapi/auth/saveEntity";
		String WebResponse = postRequest(PostUrl, portal + "/iec/foservices/", getSessionCookie(), request.toJSONString());
		// postRequest reports a transport failure as text starting with "Error" rather than by
		// throwing.
		if (WebResponse.startsWith("Error"))
			throw new Exception("Error Occured While Resolving Url :" + PostUrl);
		JSONObject jobj = (JSONObject) JSONValue.parseWithException(WebResponse);
		// Only messages of type ERROR fail the call; INFO messages pass. The first ERROR's desc
		// becomes the exception text, so a refused OTP ends as "ITAXError:Invalid OTP".
		for (Object message : (JSONArray) jobj.get("messages"))
			if ("ERROR".equals(((JSONObject) message).get("type")))
				throw new Exception((String) ((JSONObject) message).get("desc"));
		return jobj;
	}

	/* Saves a file that the portal builds to FPath, answering the helper's word */
	private String download(String serviceName, JSONObject request)
	{
		request.put("serviceName", serviceName);
		// Unlike callService, this does not inspect the portal's messages. The helper writes the
		// file to filePath and returns its own status word, which callers check with expectOk or,
		// for challanCsi, compare with "Failed".
		return postAndDownload(portal + "/iec/servicesapi/auth/download", portal + "/iec/foservices/", getSessionCookie(), filePath, request.toJSONString());
	}

	/**
	 * Passes "OK" through as the job's result and turns any other word into an exception. runJob
	 * then answers, for example, "ITAXError:Unable to download the file (Failed)".
	 */
	private static String expectOk(String Response) throws Exception
	{
		if (!"OK".equals(Response))
			throw new Exception("Unable to download the file (" + Response + ")");
		return Response;
	}

	/* The rows that toRow makes of a list the portal answers; toRow skips an item by answering null */
	private List<String> listRows(String serviceName, String listName, Function<JSONObject, String> toRow) throws Exception
	{
		List<String> lines = new ArrayList<>();
		// The service gets an empty request, so the list holds every record of the logged-in PAN.
		// Any filtering by year or status is left to toRow.
		for (Object item : (JSONArray) callService(serviceName, new JSONObject()).get(listName))
		{
			String line = toRow.apply((JSONObject) item);
			if (line != null)
				lines.add(line);
		}
		return lines;
	}

	/**
	 * Joins the fields with commas. A null becomes an empty field, and a comma inside a value
	 * becomes the word COMMA so the column count stays fixed: row("A,B", null, 5) gives
	 * "ACOMMAB,,5".
	 */
	private static String row(Object... fields)
	{
		StringJoiner line = new StringJoiner(",");
		for (Object field : fields)
			line.add(field == null ? "" : field.toString().replace(",", "COMMA"));
		return line.toString();
	}

	private static String rows(List<String> lines)
	{
		// Lines are joined by newlines, with no trailing one. An empty list gives the text "No
		// Record Found", never an empty string.
		return lines.isEmpty() ? "No Record Found" : String.join("\n", lines);
	}

	private static String date(Object millis)
	{
		// List dates arrive from the portal as epoch milliseconds in a Long. The tests expect the
		// formatted text as dd-MM-yyyy.
		return ReturnFormatter.formatDate((Long) millis);
	}

	private static JSONObject yearRequest(String year)
	{
		JSONObject request = new JSONObject();
		request.put("assessmentYear", year);
		return request;
	}

	/**
	 * The whole file must hold one JSON object. assignCharteredAccountant and payTaxChallan send
	 * it unchanged as the service request, so its keys become the request's fields.
	 */
	private JSONObject readJsonFile() throws Exception
	{
		try (BufferedReader reader = Files.newBufferedReader(Paths.get(filePath)))
		{
			return (JSONObject) JSONValue.parseWithException(reader);
		}
	}

	public String getOriginalItrStatus()
	{
		return itrStatus(false);
	}

	public String getUpdatedItrStatus()
	{
		return itrStatus(true);
	}

	/* The returns of the year before "#" (only the acknowledgement number after it, if any), original or updated */
	private String itrStatus(boolean updated)
	{
		// The limit -1 keeps a trailing empty part. "2024#" splits into "2024" and "", so ackNum
		// is empty and every return of 2024 qualifies, while "2024#745678901234567" keeps only
		// that acknowledgement. The value must contain a "#" so that the second part exists.
		String[] yearAck = assessmentYear.split("#", -1);
		String year = yearAck[0].trim();
		String ackNum = yearAck[1].trim();
		return runJob(() -> {
			// The original status takes every return of the year whose type is not "U" (originals
			// and revised returns alike); the updated status takes only type "U". Each row holds
			// the ack number, form, return type, filer type, filing date and status.
			List<String> lines = listRows("getFiledReturns", "returns", r -> year.equals(r.get("assessmentYear")) && updated == "U".equals(r.get("returnType"))
				&& (ackNum.isEmpty() || ackNum.equals(r.get("ackNum")))
				? row(r.get("ackNum"), r.get("formName"), ReturnFormatter.formatReturnType((String) r.get("returnType")),
					ReturnFormatter.formatFilerType((String) r.get("filerType")), date(r.get("filingDate")), r.get("status")) : null);
			// The ITR-V is saved for the first row only. Its key is that row's first field: row
			// has already turned any comma into COMMA, so the split gives back the whole
			// acknowledgement number.
			if (!lines.isEmpty() && boolItrv.equalsIgnoreCase("true"))
			{
				JSONObject request = new JSONObject();
				request.put("ackNum", lines.get(0).split(",")[0]);
				// The download's word is added as an extra line, for example "ITRV:OK". It is not
				// checked, so a failed ITR-V download still answers the status rows.
				lines.add("ITRV:" + download("itrv", request));
			}
			return rows(lines);
		});
	}

	public String getEverifyList()
	{
		// Takes returns of any year whose status contains "pending for e-verification". Each row
		// carries the year in place of the filer type and status.
		return runJob(() -> rows(listRows("getFiledReturns", "returns", r -> !((String) r.get("status")).contains("pending for e-verification") ? null
			: row(r.get("ackNum"), r.get("assessmentYear"), r.get("formName"), ReturnFormatter.formatReturnType((String) r.get("returnType")), date(r.get("filingDate"))))));
	}

	/* Posts the ITR JSON at FPath, answering the new acknowledgement number */
	private String submit() throws Exception
	{
		JSONObject request = new JSONObject();
		// The file's bytes are decoded as UTF-8 and sent as one string field inside the JSON
		// request.
		request.put("itrJson", new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8));
		// The answer is the new acknowledgement number. A refused return has already thrown inside
		// callService.
		return (String) callService("submitItr", request).get("ackNum");
	}

	public String submitReturn()
	{
		return runJob(() -> "Return submitted successfully, Acknowledgement No: " + submit());
	}

	/* Submits, has the portal send the Aadhaar OTP, reads it as a line from standard input and has it validated */
	public String submitWithAadhaarOtp()
	{
		return runJob(() -> {
			JSONObject request = new JSONObject();
			// The request first carries ackNum for generateAadhaarOtp and then also gains otp for
			// validateAadhaarOtp, while callService replaces serviceName each time.
			request.put("ackNum", submit());
			callService("generateAadhaarOtp", request);
			// Blocks until a line arrives on standard input, with the session still open. The line
			// is sent exactly as read, without trimming.
			request.put("otp", new BufferedReader(new InputStreamReader(System.in)).readLine());
			callService("validateAadhaarOtp", request);
			return "Return submitted and e-Verified successfully, Acknowledgement No: " + request.get("ackNum");
		});
	}

	public String downloadPrefillJson()
	{
		// Saves the prefill JSON the portal builds for assessmentYear to FPath. The answer is "OK"
		// or an ITAXError.
		return runJob(() -> expectOk(download("prefill", yearRequest(assessmentYear))));
	}

	/* Form 26AS through TRACES: a PDF at FPath, or a zip at FPath extracted beside it */
	public String download26AsOnly()
	{
		return runJob(() -> {
			// launchTraces answers the TRACES address and a token, which the TRACES login takes in
			// its POST body.
			JSONObject redirect = callService("launchTraces", new JSONObject());
			String TracesUrl = (String) redirect.get("url");
			// fetchWithCookies answers the cookie in element 0 and the page in element 1, or null
			// on failure, which tracesSpan reports.
			String[] TracesPage = fetchWithCookies(TracesUrl + "/login", portal + "/iec/foservices/", null, "token=" + redirect.get("token"), "POST");
			// The csrfToken from the login page must go back with the statement request, on the
			// same TRACES cookie.
			String csrfToken = tracesSpan(TracesPage, "csrfToken");
			String cCookie = TracesPage[0];
			// The year, view and format come from the three T26AS arguments, not from
			// assessmentYear.
			TracesPage = fetchWithCookies(TracesUrl + "/view26as", TracesUrl, cCookie,
				"assessmentYear=" + t26asYear + "&viewAs=" + t26asView + "&downloadAs=" + t26asDownType + "&csrfToken=" + csrfToken, "POST");
			// The statement page holds the file's URL in its downloadPath span. If the span is
			// absent, its tracesMessage is thrown instead, such as the no-transactions text for a
			// year without entries.
			expectOk(downloadFile(tracesSpan(TracesPage, "downloadPath"), TracesUrl, cCookie, filePath));
			// Any format other than ZIP leaves the saved file as it is and answers "OK".
			if (!t26asDownType.equalsIgnoreCase("ZIP"))
				return "OK";
			ZipFile zipFile = new ZipFile(filePath);
			if (zipFile.isEncrypted())
				zipFile.setPassword(dob.replace("/", ""));
			String extracted = null;
			for (Object header : zipFile.getFileHeaders())
			{
				FileHeader fileHeader = (FileHeader) header;
				// Each entry is written beside FPath under its own name in the zip, replacing any
				// file of that name.
				File file = new File(new File(filePath).getAbsoluteFile().getParentFile(), fileHeader.getFileName());
				try (ZipInputStream in = zipFile.getInputStream(fileHeader))
				{
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				setFileProperties(fileHeader, file, null);
				// The job answers the path of the last entry written, or null when the zip holds
				// no entries.
				extracted = file.getPath();
			}
			return extracted;
		});
	}

	/* A span of a TRACES page; without it, the page's message is thrown */
	private String tracesSpan(String[] TracesPage, String sFieldId) throws Exception
	{
		// A null page means the TRACES request itself failed.
		if (TracesPage == null)
			throw new Exception("Error Occured While Resolving TRACES");
		String value = readSpanText(TracesPage[1], sFieldId);
		// An empty span counts as missing, and the same page's tracesMessage span becomes the
		// error text.
		if (value.isEmpty())
			throw new Exception(readSpanText(TracesPage[1], "tracesMessage"));
		return value;
	}

	/* FileType PDF, JSON or PAY_OF_TAXES, saved to FPath from AIS with the Bearer token that the portal hands out */
	public String downloadAisFile(String FileType)
	{
		return runJob(() -> {
			// launchAis answers the AIS address and a token, which is sent as Bearer
			// authorisation. No session cookie goes to AIS.
			JSONObject launch = callService("launchAis", new JSONObject());
			JSONObject request = yearRequest(assessmentYear);
			request.put("fileType", FileType);
			// The request holds assessmentYear and fileType, and the file is saved to FPath. The
			// JSON type arrives encrypted and is opened by decryptAisJson.
			return expectOk(postAndDownloadWithAuth(launch.get("url") + "/download", portal + "/iec/foservices/", null, filePath, request.toJSONString(), (String) launch.get("token")));
		});
	}

	/* Decrypts the AIS JSON at FPath (Base64 of IV and AES/CBC data, key from PAN and DOB) to <FPath without extension>_decrypted.json */
	public String decryptAisJson()
	{
		// No login and no portal call are made here. Any failure, from a missing file to a wrong
		// key, answers ITAXError with the file path and the exception.
		try
		{
			// The MIME decoder skips line breaks inside the Base64 text.
			byte[] data = Base64.getMimeDecoder().decode(Files.readAllBytes(Paths.get(filePath)));
			// The key is the SHA-256 of the lowercased userId followed by the DOB without slashes,
			// so a DOB of 15/08/1980 adds 15081980. Only the first 16 digest bytes are used, which
			// gives AES-128.
			byte[] key = MessageDigest.getInstance("SHA-256").digest((userId.toLowerCase() + dob.replace("/", "")).getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The first 16 decoded bytes are the IV, and the rest is the cipher text.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(data, 0, 16));
			String plain = new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
			// The text is parsed only as a check: output that decrypts but is not JSON is refused
			// here, before any file is written. A wrong DOB or PAN usually fails earlier, at the
			// padding.
			JSONValue.parseWithException(plain);
			// Drops the last extension only when it comes after the last slash or backslash. So
			// "ais.json" gives "ais_decrypted.json", and a name with no extension just gets the
			// suffix.
			String target = filePath.replaceFirst("\\.[^.\\\\/]*$", "") + "_decrypted.json";
			Files.write(Paths.get(target), plain.getBytes(StandardCharsets.UTF_8));
			return target;
		}
		catch (Exception e)
		{
			return "ITAXError:Unable to decrypt the AIS file " + filePath + " (" + e + ")";
		}
	}

	public String assignCharteredAccountant()
	{
		return runJob(() -> {
			// The FPath JSON is the whole request, holding membershipNo, formName and
			// assessmentYear in the tests. caName and transactionId from the answer make up the
			// result text.
			JSONObject jobj = callService("assignCa", readJsonFile());
			return "Chartered Accountant " + jobj.get("caName") + " assigned successfully, Transaction Id: " + jobj.get("transactionId");
		});
	}

	public String getUdinList()
	{
		// Only forms that carry a membershipNo are listed. A form without a UDIN shows "Pending".
		return runJob(() -> rows(listRows("getFiledForms", "forms", f -> f.get("membershipNo") == null ? null
			: row(f.get("ackNum"), f.get("formName"), f.get("assessmentYear"), date(f.get("filingDate")), f.get("membershipNo"), f.get("udin") == null ? "Pending" : f.get("udin")))));
	}

	public String getFiledFormsList()
	{
		return runJob(() -> rows(listRows("getFiledForms", "forms", f ->
			row(f.get("ackNum"), f.get("formName"), f.get("assessmentYear"), date(f.get("filingDate")), ReturnFormatter.formatFilerType((String) f.get("filerType"))))));
	}

	public String payTaxChallan()
	{
		return runJob(() -> {
			// The challan JSON from FPath is the whole request. The crn and amount are taken from
			// the portal's answer, not from the file.
			JSONObject jobj = callService("createChallan", readJsonFile());
			return "Challan created successfully, CRN: " + jobj.get("crn") + ", Amount: " + jobj.get("amount");
		});
	}

	public String getPaymentHistory()
	{
		// Every challan is listed, whether generated or paid. A field the portal leaves out, such
		// as the challanNo of a generated challan, gives an empty column.
		return runJob(() -> rows(listRows("getChallans", "challans", c -> row(c.get("crn"), c.get("assessmentYear"), c.get("majorHead"), c.get("minorHead"),
			c.get("amount"), date(c.get("createdOn")), c.get("status"), c.get("challanNo")))));
	}

	/* The Challan Status Inquiry file of AssYear's paid challans; an empty one means none */
	public String getChallanCsi()
	{
		return runJob(() -> {
			String Response = download("challanCsi", yearRequest(assessmentYear));
			// "Failed" from the download helper is read as no paid challans for the year. Any
			// other word except "OK" becomes an error.
			return Response.equals("Failed") ? "No Record Found" : expectOk(Response);
		});
	}
}
