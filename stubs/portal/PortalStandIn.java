/*
 * Stand-in for the income-tax e-filing portal, TRACES, AIS and the ITR-V status web service, which
 * can't be had here. One small HTTP server on 127.0.0.1 that keeps its accounts in memory, read
 * from stubs/portal-data.json, and computes every answer from that data and from what earlier
 * requests changed (sessions, submitted returns, assignments, challans). Every service but login
 * and the ITR-V status service needs a live session cookie (AIS: the Bearer token it handed out).
 * Start it with: java -cp <jar> portal.PortalStandIn <port> stubs/portal-data.json
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

@SuppressWarnings("unchecked")
public class PortalStandIn
{
	private static final String PENDING = "Submitted and pending for e-verification";

	private final HttpServer server;
	/**
	 * Accounts and every change that requests make to them live only in memory in this stub, so
	 * submitted returns, challans, assignments, sessions and OTPs are lost when the process stops,
	 * unlike the portal, which keeps them.
	 */
	private final Map<String, JSONObject> accounts = new HashMap<>();
	private final JSONArray charteredAccountants;
	private final SecureRandom random = new SecureRandom();

	/* Login requests, sessions and tokens, each mapped to its PAN */
	private final Map<String, String> loginRequests = new HashMap<>();
	private final Set<String> passwordChecked = new HashSet<>();
	private final Map<String, Integer> wrongPasswords = new HashMap<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, String> tracesTokens = new HashMap<>();
	private final Map<String, String> aisTokens = new HashMap<>();
	/* TRACES session cookie -> {PAN, form token}; statements ready for download; Aadhaar OTPs by ack no */
	private final Map<String, String[]> tracesSessions = new HashMap<>();
	private final Map<String, byte[]> tracesFiles = new HashMap<>();
	private final Map<String, String> otps = new HashMap<>();

	public static void main(String[] args) throws Exception
	{
		PortalStandIn standIn = new PortalStandIn(Integer.parseInt(args[0]), args[1]);
		System.out.println("Portal stand-in listening on http://127.0.0.1:" + standIn.port());
	}

	/* Port 0 takes a free port */
	public PortalStandIn(int port, String dataFile) throws Exception
	{
		JSONObject data;
		try (BufferedReader reader = Files.newBufferedReader(Paths.get(dataFile)))
		{
			data = (JSONObject) JSONValue.parseWithException(reader);
		}
		for (Object account : (JSONArray) data.get("accounts"))
			accounts.put((String) ((JSONObject) account).get("pan"), (JSONObject) account);
		charteredAccountants = (JSONArray) data.get("charteredAccountants");
		// Listens only on the loopback address and over plain HTTP, unlike the portal, which is
		// served over HTTPS to the public.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		boolean portalJson = path.equals("/iec/loginapi/login") || path.equals("/iec/servicesapi/auth/saveEntity");
		try
		{
			// A body that isn't UTF-8 is refused, as the portal's JSON parser refuses it
			String body = UTF_8.newDecoder().decode(ByteBuffer.wrap(ex.getRequestBody().readAllBytes())).toString();
			if (path.equals("/iec/loginapi/login"))
				send(ex, 200, login(ex, (JSONObject) JSONValue.parse(body)).getBytes(UTF_8));
			else if (portalJson)
				send(ex, 200, ok(service(ex, (JSONObject) JSONValue.parse(body))).getBytes(UTF_8));
			else if (path.equals("/iec/servicesapi/auth/download"))
				send(ex, 200, download(sessionAccount(ex), (JSONObject) JSONValue.parse(body)));
			else if (path.equals("/ais/download"))
				send(ex, 200, ais(ex, (JSONObject) JSONValue.parse(body)));
			else if (path.startsWith("/traces/"))
				send(ex, 200, traces(ex, path, form(body.isEmpty() ? ex.getRequestURI().getRawQuery() : body)));
			else if (path.equals("/itrvstatus/ws"))
				send(ex, 200, itrvStatus(body).getBytes(UTF_8));
			else
				send(ex, 404, "Not Found".getBytes(UTF_8));
		}
		catch (IllegalArgumentException e)
		{
			// A refusal: an ERROR message on the portal's JSON services, a 400 elsewhere
			if (portalJson)
				send(ex, 200, answer(message("ERROR", "EF50000", e.getMessage()), new JSONObject()).getBytes(UTF_8));
			else
				send(ex, 400, e.getMessage().getBytes(UTF_8));
		}
		catch (Exception e)
		{
			send(ex, 500, e.toString().getBytes(UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException
	{
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/* The portal's answer: its header, the messages block, then the fields of body */
	private static String answer(String messages, JSONObject body)
	{
		String fields = body.toJSONString();
		return "{\"header\":{\"formName\":null},\"messages\":[" + messages + "]" + (body.isEmpty() ? "}" : "," + fields.substring(1));
	}

	private static String message(String type, String code, String desc)
	{
		return "{\"code\":\"" + code + "\",\"type\":\"" + type + "\",\"desc\":\"" + JSONValue.escape(desc) + "\",\"fieldName\":null}";
	}

	private static String ok(JSONObject body)
	{
		return answer(message("INFO", "EF00000", "OK"), body);
	}

	private String login(HttpExchange ex, JSONObject request)
	{
		String service = (String) request.get("serviceName");
		JSONObject body = new JSONObject();
		if (service.equals("logoutService"))
		{
			sessions.remove(cookie(ex, "AuthToken"));
			return ok(body);
		}
		String reqId = (String) request.get("reqId");
		String pan = service.equals("wLoginService") ? (String) request.get("entity") : loginRequests.get(reqId);
		JSONObject account = pan == null ? null : accounts.get(pan);
		if (account == null)
			throw new IllegalArgumentException(service.equals("wLoginService") ? "PAN does not exist, please register" : "Invalid login request");
		if (wrongPasswords.getOrDefault(pan, 0) >= 3)
			throw new IllegalArgumentException("Your e-filing account has been locked");
		body.put("entity", pan);
		if (service.equals("wLoginService"))
		{
			reqId = newId(20);
			loginRequests.put(reqId, pan);
			body.put("reqId", reqId);
			return ok(body);
		}
		if ("Continue".equals(request.get("remark")))
		{
			if (!passwordChecked.contains(reqId))
				throw new IllegalArgumentException("Invalid login request");
		}
		else
		{
			boolean right = account.get("password").equals(new String(Base64.getDecoder().decode((String) request.get("pass"))));
			wrongPasswords.put(pan, right ? 0 : wrongPasswords.getOrDefault(pan, 0) + 1);
			if (!right)
				throw new IllegalArgumentException("Invalid Password");
			passwordChecked.add(reqId);
			if (sessions.containsValue(pan))
			{
				body.put("reqId", reqId);
				return answer(message("INFO", "EF00000", "OK") + "," + message("ERROR", "EF00177", "Session already active"), body);
			}
		}
		// a resumed login ends the session that was open
		sessions.values().removeIf(pan::equals);
		loginRequests.remove(reqId);
		passwordChecked.remove(reqId);
		String token = newId(32);
		sessions.put(token, pan);
		ex.getResponseHeaders().add("Set-Cookie", "AuthToken=" + token + "; Path=/; HttpOnly");
		for (String key : new String[] { "fullName", "mobileNo", "email" })
			body.put(key, account.get(key));
		body.put("clientIp", ex.getRemoteAddress().getAddress().getHostAddress());
		return ok(body);
	}

	private JSONObject sessionAccount(HttpExchange ex)
	{
		String pan = sessions.get(cookie(ex, "AuthToken"));
		if (pan == null)
			throw new IllegalArgumentException("Invalid Session, please login again");
		return accounts.get(pan);
	}

	private JSONObject service(HttpExchange ex, JSONObject request) throws Exception
	{
		JSONObject account = sessionAccount(ex);
		String pan = (String) account.get("pan");
		String year = String.valueOf(request.get("assessmentYear"));
		String site = "http://" + ex.getRequestHeaders().getFirst("Host");
		JSONObject body = new JSONObject();
		switch ((String) request.get("serviceName"))
		{
			case "getFiledReturns":
				body.put("returns", withMillis(list(account, "returns"), "filingDate", "verifiedOn"));
				break;
			case "getFiledForms":
				body.put("forms", withMillis(list(account, "forms"), "filingDate"));
				break;
			case "getChallans":
				body.put("challans", withMillis(list(account, "challans"), "createdOn", "paidOn"));
				break;
			case "submitItr":
				body.put("ackNum", submitItr(account, (String) request.get("itrJson")));
				break;
			case "generateAadhaarOtp":
				String otp = String.format("%06d", random.nextInt(1000000));
				otps.put((String) findReturn(account, request.get("ackNum")).get("ackNum"), otp);
				// The OTP is printed to standard output in this stub instead of being sent by SMS
				// to the mobile number as the portal does, so whoever drives the e-verification
				// reads it from this process's output.
				System.out.println("SMS to " + account.get("mobileNo") + ": " + otp);
				break;
			case "validateAadhaarOtp":
				JSONObject itr = findReturn(account, request.get("ackNum"));
				if (!String.valueOf(request.get("otp")).trim().equals(otps.get(itr.get("ackNum"))))
					throw new IllegalArgumentException("Invalid OTP");
				otps.remove(itr.get("ackNum"));
				itr.put("status", "Successfully e-Verified");
				itr.put("verifiedOn", LocalDate.now().toString());
				break;
			case "launchTraces":
				body.put("url", site + "/traces");
				body.put("token", newToken(tracesTokens, pan));
				break;
			case "launchAis":
				body.put("url", site + "/ais");
				body.put("token", newToken(aisTokens, pan));
				break;
			case "assignCa":
				JSONObject ca = first(select(charteredAccountants, "membershipNo", String.valueOf(request.get("membershipNo"))), "Invalid Membership Number");
				JSONArray assignments = list(account, "assignments");
				if (!select(select(assignments, "formName", request.get("formName")), "assessmentYear", year).isEmpty())
					throw new IllegalArgumentException(request.get("formName") + " for Assessment Year " + year + " is already assigned to a Chartered Accountant");
				JSONObject assignment = record("membershipNo", ca.get("membershipNo"), "formName", request.get("formName"), "assessmentYear", year, "transactionId", newId(12));
				assignments.add(assignment);
				body.put("caName", ca.get("name"));
				body.put("transactionId", assignment.get("transactionId"));
				break;
			case "createChallan":
				if (!Arrays.asList("100", "300", "400").contains(String.valueOf(request.get("minorHead"))))
					throw new IllegalArgumentException("Invalid Minor Head " + request.get("minorHead"));
				long total = 0;
				for (String part : new String[] { "tax", "surcharge", "cess", "interest", "penalty", "others" })
					total += Long.parseLong(String.valueOf(request.getOrDefault(part, 0)));
				if (total <= 0)
					throw new IllegalArgumentException("Total amount should be greater than zero");
				JSONObject challan = record("crn", newId(14), "assessmentYear", year, "majorHead", String.valueOf(request.get("majorHead")), "minorHead", String.valueOf(request.get("minorHead")),
					"amount", total, "createdOn", LocalDate.now().toString(), "status", "Generated");
				list(account, "challans").add(challan);
				body.put("crn", challan.get("crn"));
				body.put("amount", total);
				break;
			default:
				throw new IllegalArgumentException("Unknown service " + request.get("serviceName"));
		}
		return body;
	}

	/* Reads PAN, year and filing section of an ITR JSON and stores it as a return pending e-verification */
	private String submitItr(JSONObject account, String itrJson)
	{
		String formKey, pan, year, section;
		try
		{
			JSONObject itr = (JSONObject) ((JSONObject) JSONValue.parseWithException(itrJson)).get("ITR");
			formKey = (String) itr.keySet().iterator().next();
			JSONObject form = (JSONObject) itr.get(formKey);
			pan = (String) ((JSONObject) form.get("PersonalInfo")).get("PAN");
			year = String.valueOf(((JSONObject) form.get("Form_" + formKey)).get("AssessmentYear"));
			section = String.valueOf(((JSONObject) form.get("FilingStatus")).get("ReturnFileSec"));
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("The uploaded file is not a valid ITR JSON");
		}
		if (!account.get("pan").equals(pan))
			throw new IllegalArgumentException("PAN in the return does not match the logged in user");
		String returnType = section.equals("11") ? "O" : section.equals("17") ? "R" : section.equals("21") ? "U" : null;
		if (returnType == null)
			throw new IllegalArgumentException("Return filing section " + section + " is not allowed");
		JSONArray returns = list(account, "returns");
		if (!returnType.equals("O") && select(returns, "assessmentYear", year).isEmpty())
			throw new IllegalArgumentException("No earlier return found for Assessment Year " + year);
		String ackNum = newId(15);
		returns.add(record("ackNum", ackNum, "assessmentYear", year, "formName", formKey.replaceFirst("^ITR", "ITR-"), "returnType", returnType,
			"filerType", "SLF", "filingDate", LocalDate.now().toString(), "status", PENDING));
		return ackNum;
	}

	/* The files that the portal hands out with postAndDownload */
	private byte[] download(JSONObject account, JSONObject request)
	{
		String year = String.valueOf(request.get("assessmentYear"));
		switch (String.valueOf(request.get("serviceName")))
		{
			case "itrv":
				JSONObject itr = findReturn(account, request.get("ackNum"));
				// The ITR-V given here is a one-page PDF of plain text lines built by pdf, not the
				// portal's formatted acknowledgement.
				return pdf(Arrays.asList("ITR-V - Indian Income Tax Return Acknowledgement", "PAN: " + account.get("pan"), "Name: " + account.get("fullName"),
					"Assessment Year: " + itr.get("assessmentYear"), "Form: " + itr.get("formName"), "Acknowledgement Number: " + itr.get("ackNum"),
					"Filed on: " + itr.get("filingDate"), "Status: " + itr.get("status")));
			case "prefill":
				JSONObject personalInfo = record("fullName", account.get("fullName"), "dob", account.get("dob"), "mobileNo", account.get("mobileNo"), "email", account.get("email"));
				return record("pan", account.get("pan"), "assessmentYear", year, "personalInfo", personalInfo, "tdsDetails", tds(account, year)).toJSONString().getBytes(UTF_8);
			case "challanCsi":
				StringBuilder csi = new StringBuilder();
				for (Object paid : paidChallans(account, year))
					csi.append(String.join("^", challanFields((JSONObject) paid, "ddMMyyyy"))).append("\n");
				return csi.toString().getBytes(UTF_8);
			default:
				throw new IllegalArgumentException("Unknown download " + request.get("serviceName"));
		}
	}

	/* TRACES: the portal's one-time token opens a session, the form asks for the statement, then it is downloaded */
	private byte[] traces(HttpExchange ex, String path, Map<String, String> form) throws Exception
	{
		String site = "http://" + ex.getRequestHeaders().getFirst("Host") + "/traces";
		if (path.equals("/traces/login"))
		{
			String pan = tracesTokens.remove(form.get("token"));
			if (pan == null)
				return page("tracesMessage", "Invalid or expired request, please login again through the e-filing portal");
			String sessionId = newId(24);
			tracesSessions.put(sessionId, new String[] { pan, newId(16) });
			ex.getResponseHeaders().add("Set-Cookie", "TRACESSESSION=" + sessionId + "; Path=/");
			return page("csrfToken", tracesSessions.get(sessionId)[1]);
		}
		String[] session = tracesSessions.get(cookie(ex, "TRACESSESSION"));
		if (session == null)
			throw new IllegalArgumentException("TRACES session expired");
		if (path.equals("/traces/download"))
		{
			byte[] file = tracesFiles.remove(form.get("id"));
			if (file == null)
				throw new IllegalArgumentException("File not found");
			return file;
		}
		if (!session[1].equals(form.get("csrfToken")))
			throw new IllegalArgumentException("Invalid request");
		JSONObject account = accounts.get(session[0]);
		String year = form.get("assessmentYear");
		List<String[]> rows = statement(account, year, "Form 26AS - Annual Tax Statement");
		if (rows.size() == 2)
			return page("tracesMessage", "No transactions present for Assessment Year " + year);
		boolean html = "HTML".equalsIgnoreCase(form.get("viewAs"));
		String text = String.join("\n", lines(rows, "^")) + "\n";
		if (html)
			text = "<html><body><table>\n" + String.join("\n", lines(rows, "</td><td>")).replaceAll("(?m)^(.*)$", "<tr><td>$1</td></tr>") + "\n</table></body></html>\n";
		String fileId = newId(20);
		tracesFiles.put(fileId, "PDF".equalsIgnoreCase(form.get("downloadAs")) ? pdf(lines(rows, "  ")) :
			zip(session[0] + "-" + year + (html ? ".html" : ".txt"), text, ((String) account.get("dob")).replace("/", "")));
		return page("downloadPath", site + "/download?id=" + fileId);
	}

	/* A statement of the year (26AS or AIS): the title, the PAN line, then the year's TDS entries and paid challans */
	private static List<String[]> statement(JSONObject account, String year, String title)
	{
		List<String[]> rows = new ArrayList<>();
		rows.add(new String[] { title });
		rows.add(new String[] { "PAN", (String) account.get("pan"), "Name", (String) account.get("fullName"), "Assessment Year", year });
		for (Object entry : tds(account, year))
		{
			JSONObject t = (JSONObject) entry;
			rows.add(new String[] { "TDS", (String) t.get("deductorName"), (String) t.get("tan"), String.valueOf(t.get("amountPaid")), String.valueOf(t.get("taxDeducted")) });
		}
		for (Object paid : paidChallans(account, year))
			rows.add(Stream.concat(Stream.of("Tax Paid"), Arrays.stream(challanFields((JSONObject) paid, "dd-MM-yyyy"))).toArray(String[]::new));
		return rows;
	}

	/* A paid challan: BSR code, date of deposit, challan serial no, amount, major head, minor head */
	private static String[] challanFields(JSONObject challan, String datePattern)
	{
		return new String[] { (String) challan.get("bsrCode"), date(challan.get("paidOn"), datePattern), (String) challan.get("challanNo"), String.valueOf(challan.get("amount")),
			(String) challan.get("majorHead"), (String) challan.get("minorHead") };
	}

	private static List<String> lines(List<String[]> rows, String separator)
	{
		List<String> lines = new ArrayList<>();
		for (String[] row : rows)
			lines.add(String.join(separator, row));
		return lines;
	}

	/* AIS: the Bearer token that launchAis handed out names the PAN */
	private byte[] ais(HttpExchange ex, JSONObject request) throws Exception
	{
		String pan = aisTokens.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", ""));
		if (pan == null)
			throw new IllegalArgumentException("Unauthorised");
		JSONObject account = accounts.get(pan);
		String year = String.valueOf(request.get("assessmentYear"));
		switch (String.valueOf(request.get("fileType")))
		{
			case "PDF":
				return pdf(lines(statement(account, year, "Annual Information Statement (AIS)"), "  "));
			case "JSON":
				String json = record("pan", pan, "assessmentYear", year, "tdsDetails", tds(account, year), "taxPayments", paidChallans(account, year)).toJSONString();
				byte[] iv = new byte[16];
				random.nextBytes(iv);
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				byte[] key = MessageDigest.getInstance("SHA-256").digest((pan.toLowerCase() + ((String) account.get("dob")).replace("/", "")).getBytes(UTF_8));
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
				ByteArrayOutputStream file = new ByteArrayOutputStream();
				file.write(iv);
				file.write(cipher.doFinal(json.getBytes(UTF_8)));
				return Base64.getEncoder().encode(file.toByteArray());
			case "PAY_OF_TAXES":
				StringBuilder csv = new StringBuilder("CRN,BSR Code,Date of Deposit,Challan Serial No,Amount,Major Head,Minor Head\n");
				for (Object paid : paidChallans(account, year))
					csv.append(((JSONObject) paid).get("crn")).append(",").append(String.join(",", challanFields((JSONObject) paid, "dd-MM-yyyy"))).append("\n");
				return csv.toString().getBytes(UTF_8);
			default:
				throw new IllegalArgumentException("Unknown file type " + request.get("fileType"));
		}
	}

	/* The ITR-V status SOAP service: computed from the PAN's returns of that year */
	private String itrvStatus(String envelope) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document request = factory.newDocumentBuilder().parse(new InputSource(new StringReader(envelope)));
		String pan = request.getElementsByTagNameNS("*", "pan").item(0).getTextContent().trim();
		String year = request.getElementsByTagNameNS("*", "assessmentYear").item(0).getTextContent().trim();
		String status = "No Return Filed";
		for (Object filed : select(list(accounts.getOrDefault(pan, new JSONObject()), "returns"), "assessmentYear", year))
		{
			Object verifiedOn = ((JSONObject) filed).get("verifiedOn");
			status = verifiedOn == null ? "ITR-V Not Received" : "ITR-V Received on " + date(verifiedOn, "dd-MM-yyyy");
			if (verifiedOn != null)
				break;
		}
		return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><ns:ITRVStatusResponse xmlns:ns=\"urn:itrvstatus\">"
			+ "<ns:status>" + status + "</ns:status></ns:ITRVStatusResponse></soapenv:Body></soapenv:Envelope>";
	}

	/* A one-page PDF holding the lines as text */
	private static byte[] pdf(List<String> lines)
	{
		StringBuilder text = new StringBuilder("BT /F1 10 Tf 40 800 Td 14 TL");
		for (String line : lines)
			text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
		text.append(" ET");
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
			"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++)
		{
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		return pdf.toString().getBytes(ISO_8859_1);
	}

	/* A zip holding one file, encrypted with the password */
	private static byte[] zip(String name, String content, String password) throws Exception
	{
		File zip = File.createTempFile("statement", ".zip");
		zip.delete();
		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
		parameters.setEncryptFiles(true);
		parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
		parameters.setPassword(password);
		parameters.setFileNameInZip(name);
		parameters.setSourceExternalStream(true);
		new ZipFile(zip).addStream(new ByteArrayInputStream(content.getBytes(UTF_8)), parameters);
		byte[] bytes = Files.readAllBytes(zip.toPath());
		zip.delete();
		return bytes;
	}

	private static byte[] page(String spanId, String text)
	{
		return ("<html><head><title>TRACES</title></head><body><span id=\"" + spanId + "\">" + text + "</span></body></html>").getBytes(UTF_8);
	}

	private static JSONArray list(JSONObject account, String key)
	{
		return (JSONArray) account.computeIfAbsent(key, k -> new JSONArray());
	}

	private static JSONArray select(JSONArray items, String key, Object value)
	{
		JSONArray selected = new JSONArray();
		for (Object item : items)
			if (Objects.equals(((JSONObject) item).get(key), value))
				selected.add(item);
		return selected;
	}

	private static JSONObject first(JSONArray items, String refusal)
	{
		if (items.isEmpty())
			throw new IllegalArgumentException(refusal);
		return (JSONObject) items.get(0);
	}

	private static JSONObject findReturn(JSONObject account, Object ackNum)
	{
		return first(select(list(account, "returns"), "ackNum", ackNum), "Invalid Acknowledgement Number");
	}

	private static JSONArray tds(JSONObject account, String year)
	{
		return select(list(account, "tds"), "assessmentYear", year);
	}

	private static JSONArray paidChallans(JSONObject account, String year)
	{
		return select(select(list(account, "challans"), "assessmentYear", year), "status", "Paid");
	}

	private static JSONObject record(Object... keysAndValues)
	{
		JSONObject record = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2)
			record.put(keysAndValues[i], keysAndValues[i + 1]);
		return record;
	}

	/* Copies of the records with their yyyy-MM-dd dates as epoch milliseconds, as the portal gives them */
	private static JSONArray withMillis(JSONArray items, String... dateKeys)
	{
		JSONArray copies = new JSONArray();
		for (Object item : items)
		{
			JSONObject copy = new JSONObject((JSONObject) item);
			for (String key : dateKeys)
				if (copy.get(key) != null)
					copy.put(key, LocalDate.parse((String) copy.get(key)).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
			copies.add(copy);
		}
		return copies;
	}

	private static String date(Object isoDate, String pattern)
	{
		return LocalDate.parse((String) isoDate).format(DateTimeFormatter.ofPattern(pattern));
	}

	private String newId(int digits)
	{
		StringBuilder id = new StringBuilder().append(1 + random.nextInt(9));
		while (id.length() < digits)
			id.append(random.nextInt(10));
		return id.toString();
	}

	private String newToken(Map<String, String> tokens, String pan)
	{
		String token = newId(32);
		tokens.put(token, pan);
		return token;
	}

	private static String cookie(HttpExchange ex, String name)
	{
		for (String part : String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).split(";"))
			if (part.trim().startsWith(name + "="))
				return part.trim().substring(name.length() + 1);
		return null;
	}

	private static Map<String, String> form(String encoded)
	{
		Map<String, String> fields = new HashMap<>();
		for (String pair : String.valueOf(encoded).split("&"))
		{
			String[] field = pair.split("=", 2);
			fields.put(URLDecoder.decode(field[0], UTF_8), field.length > 1 ? URLDecoder.decode(field[1], UTF_8) : "");
		}
		return fields;
	}
}
