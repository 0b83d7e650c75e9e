/*
 * Fetches web pages through HttpURLConnection with a caller-supplied Cookie header and pulls
 * values out of the returned HTML by plain string searching. It also holds static zip-entry
 * helpers that restore a file's timestamp and read-only flag, check paths and decode little-endian
 * numbers and entry names. The HTTP methods catch every exception and return "Error" or null, so
 * callers must test for those results. The cookie string built by fetchSessionCookies or
 * requestWithCookies can be passed as the cCookie argument of the other request methods. The class
 * has no fields, so no state is shared between calls.
 */
package com.in.tt;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.UnzipParameters;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class PageScraper {
	/**
	 * Sends param as a form-encoded POST body and returns the trimmed response text. A 302 reply
	 * is followed once with a GET through getPage, passing the same cookie. Any exception,
	 * including an error status whose input stream cannot be read, yields "Error".
	 */
	public final String postPage( String TargetUrl , String ReferUrl, String cCookie, String param) {
		  URL url;
		  HttpURLConnection Urlconnection = null;
		  String response ;
		  
		  try {
		    //Create connection
		    url = new URL(TargetUrl );
		    Urlconnection = (HttpURLConnection)url.openConnection();
		        
		    // Automatic redirects are off so the 302 check below sees the redirect itself and can
		    // re-request the target as a GET.
		    Urlconnection.setInstanceFollowRedirects(false);
		    Urlconnection.setRequestMethod("POST");
		    Urlconnection.setRequestProperty("Accept", "image/gif, text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		    Urlconnection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
	
		    Urlconnection.setRequestProperty("Cookie",cCookie);
		    Urlconnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		    // The length is counted in UTF-8 bytes so it matches the bytes written below. For
		    // example, "a=é" is 3 characters but 4 bytes.
		    Urlconnection.setRequestProperty("Content-Length", Integer.toString(param.getBytes(StandardCharsets.UTF_8).length));
		
		    Urlconnection.setUseCaches(false);
		    Urlconnection.setDoInput(true);
		    Urlconnection.setDoOutput(true);

		    //Send request
		    
		    
		    DataOutputStream wr;
		    wr = new DataOutputStream (Urlconnection.getOutputStream());
		    wr.write(param.getBytes(StandardCharsets.UTF_8));
		    wr.flush();
		    wr.close();
		    
		    
		    
		    // Asking for the status completes the exchange. A 4xx or 5xx status makes
		    // getInputStream throw, and the catch then returns "Error".
		    int responseCode = Urlconnection.getResponseCode();
		    
		    if(responseCode == HttpURLConnection.HTTP_MOVED_TEMP){
		    	String redirect = Urlconnection.getHeaderField("Location");
		    	response = getPage(new URL(url, redirect).toString(),ReferUrl,cCookie);
		    }
		    else
		    {
			    InputStream in ;
			    in = new BufferedInputStream(Urlconnection.getInputStream());
			    response =  readStream(in);
			    in.close();			    
		    }

		    
		    return response.trim();

		  } catch (Exception e) {
			  
		    return "Error";

		  } finally {
		    if (Urlconnection != null) {
		    	Urlconnection.disconnect();
		    }
		  }
	}
	
	/**
	 * Issues a GET and returns the trimmed body, or "Error" on any exception. On a 301 or 302 it
	 * calls itself with the Location header and returns whatever that nested call returns.
	 */
	public final String getPage( String TargetUrl , String ReferUrl, String cCookie) {
		  URL url;
		  HttpURLConnection Urlconnection = null;
		  String response ;
		  try {
	    //Create connection
		    url = new URL( TargetUrl );
		    Urlconnection= (HttpURLConnection)url.openConnection();
		    Urlconnection.setRequestMethod("GET");
		    Urlconnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		    Urlconnection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		    Urlconnection.setRequestProperty("Cookie",cCookie);
		    Urlconnection.setUseCaches(false);
		    Urlconnection.setDoInput(true);
		    Urlconnection.setDoOutput(false);
		    Urlconnection.connect();
		    
		    final int responseCode = Urlconnection.getResponseCode();
		    
		    // Unlike postPage, the Location value is passed on without resolving it against the
		    // current URL.
		    if(responseCode == HttpURLConnection.HTTP_MOVED_PERM){
		    	String redirect = Urlconnection.getHeaderField("Location");
		    	response = getPage(redirect,ReferUrl,cCookie);
		    }
		    else
		    if(responseCode == HttpURLConnection.HTTP_MOVED_TEMP){
		    	String redirect = Urlconnection.getHeaderField("Location");
		    	response = getPage(redirect,ReferUrl,cCookie);
		    }
		    else
		    {
			    InputStream in ;
			    in = new BufferedInputStream(Urlconnection.getInputStream());
			    response =  readStream(in);
			    in.close();			    
		    }
		    return response.trim();	    

		  } catch (Exception e) {
			  
		    return "Error";

		  } finally {
		    if (Urlconnection != null) {
		    	Urlconnection.disconnect();
		    }
		  }
	}
	
	
	
	/**
	 * Streams a GET response into the file at FPath in 4096-byte chunks. Returns "OK" when at
	 * least one byte arrived, "Failed" for an empty body and "Error" on any exception.
	 */
	public static String downloadFile( String TargetUrl, String cCookie, String FPath) {
		  
		  URL url;
		  HttpURLConnection Urlconnection = null;
		  String response ;
		  try {
	    //Create connection
		    url = new URL(TargetUrl);
		    Urlconnection = (HttpURLConnection)url.openConnection();
		    Urlconnection.setRequestMethod("GET");
		    Urlconnection.setRequestProperty("Accept", "image/gif, text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		    Urlconnection.setRequestProperty("Cookie",cCookie);		    
		    Urlconnection.setRequestProperty("Accept-Language", "en-US");


		    Urlconnection.setUseCaches(false);
		    Urlconnection.setDoInput(true);
		    Urlconnection.setDoOutput(false);

		    InputStream in;
		    in = Urlconnection.getInputStream();

		    byte[] buffer = new byte[4096];
		    int n;

		    // The file is only opened after the first read returns data, so an empty body creates
		    // no file.
		    if((n = in.read(buffer)) != -1){
		      // try-with-resources closes the file even when a later read throws. An existing file
		      // at FPath is overwritten.
		      try (OutputStream os = new FileOutputStream(FPath)) {
		        os.write(buffer, 0, n);
		        while( (n = in.read(buffer)) != -1){
		    	    os.write(buffer, 0, n);
		        }
		      }
		      response = "OK";
		    }else{
		    	response = "Failed";
		    }
		    in.close();
		    return response.trim();

		  } catch (Exception e) {
			  
			    return "Error";

		  } finally {
		    if (Urlconnection != null) {
		    	Urlconnection.disconnect();
		    }
		  }
		
		
	}
	
	
	/**
	 * Performs a cookie-less GET and, on status 200 only, returns the received cookies together
	 * with the page body. Any other status falls through to the final null, and any exception also
	 * returns null.
	 */
	public final String[] fetchSessionCookies(String TargetUrl)
	{
		HttpURLConnection Urlconnection = null;
		  java.net.CookieManager msCookieManager = new java.net.CookieManager();
		try {
    // Create URL
			URL url = new URL(TargetUrl);
			URI uri = new URI(TargetUrl);
			
    //Create connection
			Urlconnection = (HttpURLConnection) url.openConnection();
			Urlconnection.setRequestMethod("GET");
			Urlconnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");	   
			Urlconnection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");	    
			
// Cookie management.
			int responeCode = Urlconnection.getResponseCode();
			if(responeCode == HttpURLConnection.HTTP_OK){
				Map<String, List<String>> headerFields = Urlconnection.getHeaderFields();
				List<String> cookiesHeader = headerFields.get("Set-Cookie");
				if(cookiesHeader != null)
				{
					for (String cookie : cookiesHeader)
					{
						// HttpCookie.parse can yield several cookies from one header, but only the
						// first one is stored. Each cookie is stored under this request's URI.
						msCookieManager.getCookieStore().add(uri, HttpCookie.parse(cookie).get(0));
					}
				}

				// The store's list prints as "[a=1, b=2]"; stripping the brackets and turning
				// commas into semicolons gives "a=1; b=2", which is ready for a Cookie header.
				String CcCookie = msCookieManager.getCookieStore().getCookies().toString();
				CcCookie = CcCookie.replace("[","");
				CcCookie = CcCookie.replace("]","");
				CcCookie = CcCookie.replace(",",";");
				// If no Set-Cookie header arrived the store is empty, get(0) throws, and the catch
				// returns null.
				String FirstCookie = msCookieManager.getCookieStore().getCookies().get(0).toString();
				
				InputStream in ;
				in = new BufferedInputStream(Urlconnection.getInputStream());
				String response =  readStream(in);
				in.close();
				
				
				// The order here is joined cookies, first cookie, body; requestWithCookies puts
				// the body second.
				String result[] = new String[3];
				result[0] = CcCookie.trim();
				result[1] = FirstCookie.trim();
				result[2] = response.trim();
				

				return result;	    

			}
	  } catch (Exception e) {
		    return null;
	  } finally {
	    if (Urlconnection != null) {
	    	Urlconnection.disconnect();
	    }
	  }
		return null;
		
		
	}
	
	/**
	 * Sends a POST with urlParameters when Method is exactly "POST"; any other value, including
	 * "post", sends a GET. Collects the response's Set-Cookie values and returns {joined cookies,
	 * body, first cookie}, or null on any exception.
	 */
	public final String[] requestWithCookies( String TargetUrl , String ReferUrl, String cCookie, String urlParameters, String Method) {
		  URL url;
		  HttpURLConnection Urlconnection = null;
		  java.net.CookieManager msCookieManager = new java.net.CookieManager();
		  DataOutputStream wr;
		  
		  try {
	    //Create connection
		    url = new URL(TargetUrl);
		    
		    URI uri = new URI(TargetUrl);
		    
		    Urlconnection = (HttpURLConnection)url.openConnection();
		    
		    Urlconnection.setRequestProperty("Referer", ReferUrl);

		    Urlconnection.setInstanceFollowRedirects(false);

		    Urlconnection.setRequestProperty("Accept", "image/gif, text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		    Urlconnection.setRequestProperty("Cookie",cCookie);
		    Urlconnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		    Urlconnection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes(StandardCharsets.UTF_8).length));

		    Urlconnection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");		    

		    Urlconnection.setUseCaches(false);
		    Urlconnection.setDoInput(true);
		
		    // The method must be set before getOutputStream, because the connection is opened at
		    // that point and the method can no longer be changed.
		    if(Method.equals("POST")){
		    	Urlconnection.setRequestMethod("POST");
			    Urlconnection.setDoOutput(true);
			    //Send request
			    wr = new DataOutputStream (Urlconnection.getOutputStream());
			    wr.write(urlParameters.getBytes(StandardCharsets.UTF_8));
			    wr.flush();
			    wr.close();		    	
		    }
		    else
		    {
			    Urlconnection.setRequestMethod("GET");	
			    Urlconnection.setDoOutput(false);
			    
		    }

			// For a GET, reading the header fields is what sends the request. With redirects off,
			// the Set-Cookie headers and body of a 3xx reply are the ones captured.
			Map<String, List<String>> headerFields = Urlconnection.getHeaderFields();
			List<String> cookiesHeader = headerFields.get("Set-Cookie");
			if(cookiesHeader != null)
			{
				for (String cookie : cookiesHeader)
				{
					msCookieManager.getCookieStore().add(uri, HttpCookie.parse(cookie).get(0));
				}
			}

			
			String CcCookie = msCookieManager.getCookieStore().getCookies().toString();
			CcCookie = CcCookie.replace("[","");
			CcCookie = CcCookie.replace("]","");
			CcCookie = CcCookie.replace(",",";");
			String FirstCookie = msCookieManager.getCookieStore().getCookies().get(0).toString();
			
			InputStream in ;		    
		    in = new BufferedInputStream(Urlconnection.getInputStream());
		    String response =  readStream(in);
		    in.close();			    
		    String result[] = new String[3];
		    result[0] = CcCookie.trim();
		    result[1] = response.trim();
		    result[2] = FirstCookie.trim();
		
		    return result;

		  } catch (Exception e) {
			  
		    return null;

		  } finally {
		    if (Urlconnection != null) {
		      Urlconnection.disconnect();
		    }
		  }
	}
	
	
	
	

	
	/**
	 * Finds an input tag by an attribute such as id or name, and returns its value attribute text.
	 * It returns "" when the attribute text is absent or the tag has no value, and null when an
	 * exception is thrown.
	 */
	public static String getInputValue(String sPageHtml, String sFieldId, boolean AppendValueWithId, boolean DecodeValue, String ID_Name)
	{
		  
		  int nPosF;
		  int begPos = 0;
		  int endPos  = 0;
		  String ReturnValue = "";
		  // With ID_Name "name" and sFieldId "token", the text searched for is name="token".
		  sFieldId = ID_Name + "=\"" + sFieldId + "\"";
		  try
		  {

		  
			  if(sPageHtml.contains(sFieldId)){
				  nPosF=sPageHtml.indexOf(sFieldId);
				  if(nPosF>=0){
					  String LeftTag;
					  // walk back to the start of the enclosing <input tag
					  do{
						  // Each step compares a 7-character window that starts one character
						  // further left, case-insensitively. If the walk reaches the start of the
						  // page, substring throws and the method returns null.
						  LeftTag=sPageHtml.substring(nPosF-1,nPosF+6);
						  nPosF=nPosF-1;
					  }
					  while(!LeftTag.toUpperCase().equals("<INPUT "));
					  begPos=nPosF;
					  // The tag is taken to end at the first "/>" after its start. If none
					  // follows, endPos is -1 and the result stays empty.
					  endPos=sPageHtml.indexOf("/>",begPos);
				  }
			      if(begPos>=0 && endPos>=0){
			        String subString = sPageHtml.substring(begPos,endPos);

				    String ValueId="value=\"";	
					  // Only the first value=" inside the tag is used, so value="" gives an empty
					  // string.
					  begPos = subString.indexOf(ValueId);
					  if(begPos>=0){
						  begPos=begPos + ValueId.length();
						  endPos = subString.indexOf("\"",begPos);
						  if(endPos>=0){
						     ReturnValue = subString.substring(begPos,endPos);
						  }
					  }
				  }
			  }
			
			  
			  
			  // When the flag is set the value is URL-encoded as UTF-8, so "a b/c" becomes
			  // "a+b%2Fc".
			  if(DecodeValue){
				  ReturnValue = URLEncoder.encode(ReturnValue,"UTF-8");
				  }
			
		  }
		  catch( Exception TException ){
		     return null;
		  }
		  return ReturnValue;
	   }
	
	
	/**
	 * Returns the text between the account-home link's "ID=" and the next "\">", or "" when the
	 * link is absent.
	 */
	public static String getAccountId( String sPageHtml)
	{

		int nPosF = sPageHtml.indexOf("<a href=\"/e-Filing/MyAccount/MyAccountHome.html?ID=");
		if (nPosF < 0)
			return "";
		// 51 is the length of the searched link prefix, so nPosF now points at the first character
		// of the ID.
		nPosF = nPosF + 51;

		int endPos = sPageHtml.indexOf("\">", nPosF);

		return sPageHtml.substring(nPosF, endPos);

	}
	
	
	
	
	
	
	
	/**
	 * Finds sFieldId, walks left until the uppercased window equals Content_Start, and returns
	 * everything from there through the first following Content_End. Returns "" when sFieldId is
	 * absent or the walk runs off the start of the page.
	 */
	private static String extractBlock(String sPageHtml, String sFieldId, String Content_Start, String Content_End)
	{

		  String ReturnValue = "";
		  int endPos  = 0;
		  int begPos = 0;
		  int nPosF;

		  // Content_Start must be given in upper case, because only the page text is uppercased
		  // before the comparison.
		  int Clength = Content_Start.length();
		  
			  if(sPageHtml.contains(sFieldId)){
				  nPosF=sPageHtml.indexOf(sFieldId);
				  if(nPosF>=0){
					  String LeftTag;
					  // walk back to the start of the enclosing tag
					  do{
						  try{
							  // The window is Clength characters long and starts one character
							  // left of nPosF; for "<DIV " it spans nPosF-1 to nPosF+4.
							  LeftTag=sPageHtml.substring(nPosF-1,nPosF+(Clength-1));
							  nPosF=nPosF-1;
						  }
						  catch( Exception TException ){
						    return "";
						  }
					  }
					  while(!LeftTag.toUpperCase().equals(Content_Start));
					  begPos=nPosF;
					  endPos=sPageHtml.indexOf(Content_End,begPos);
				  }
			      if(begPos>=0 && endPos>=0){
			    	  ReturnValue = sPageHtml.substring(begPos,endPos);
			    	  // The closing marker is added back because indexOf stopped just before it.
			    	  ReturnValue = ReturnValue + Content_End;
			      }
			  }
			  
		  return ReturnValue.trim();
	}
	
	
	

   
	/**
	 * Returns the trimmed text of the div whose errorFor attribute equals sFieldId, or "" when
	 * there is none.
	 */
	public final String getErrorMessage(String sPageHtml, String sFieldId)
	{
		String errorMessage;
		String errorClass;
		String Content_Start;
		String Content_End;
		String ID_Name = "errorFor";

		sFieldId = ID_Name + "=\"" + sFieldId + "\"";

		Content_Start = "<DIV ";
		Content_End ="</div>";
		
		errorClass =  extractBlock(sPageHtml,sFieldId, Content_Start,Content_End  );
		
		if(!errorClass.equals("") )
		{
			// This only removes an opening tag written exactly as <div errorFor="x"
			// class="error">. Any other attribute order or spacing leaves the tag in the result.
			errorMessage = errorClass.replace("<div " + sFieldId + " class=\"error\">","" );
			errorMessage = errorMessage.replace("</div>","");
			errorMessage = errorMessage.trim();
		} else{errorMessage = errorClass;}

		return errorMessage;
	}
	
	
	/**
	 * Returns the first table whose class text is exactly "grid " (with the trailing space),
	 * including its closing tag, or "" when there is none.
	 */
	public final String getGridTable(String sPageHtml)
	{
		String sFieldId = "class=\"grid \"";
		String table;
		String Content_Start = "<TABLE ";
		String Content_End ="</table>";
		
		table =  extractBlock(sPageHtml,sFieldId, Content_Start,Content_End  );
		return table;
	}
	

	
	
	
	
	/**
	 * Turns one row's cells into a comma-joined line. For example,
	 * "<td>a</td><td>b</td><td>c</td></tr>" splits into "<td>a", "<td>b", "<td>c", "</tr>", and
	 * the loop keeps indexes 1 and 2, giving "b,c".
	 */
	public static String parseRowCells(String sPageHtml)
	{
		
		String ReturnValue = "",SeparatorStart ="<td>", SeparatorEnd = "</td>" ;
		String cells []  = sPageHtml.trim().split(SeparatorEnd);
		for(int i=1 ; i< cells.length - 1;i++){
			// The piece at index 5 (the sixth cell) is always left out of the output.
			if (i != 5) {
			cells[i] = cells[i].replace(SeparatorStart,"");
			cells[i] = cells[i].replace(SeparatorEnd,"");
			cells[i] = cells[i].replace("<td class=\"al-c\">","");
			// Commas inside a cell become the word COMMA so they cannot be mistaken for the
			// separator added below.
			cells[i] = cells[i].replace(",","COMMA");
			ReturnValue = ReturnValue + cells[i].trim() + ",";
		} }

		if (!ReturnValue.isEmpty())
			ReturnValue = ReturnValue.substring(0,ReturnValue.length() - 1 ) ;
		
		return ReturnValue;
	}
	
	
	
	/**
	 * Finds the row containing sFieldId and returns its cells after the first one, concatenated
	 * with tags removed. For example, "<tr><td>id</td><td>x</td><td>y</td></tr>" gives "xy".
	 * Returns "" when sFieldId is absent.
	 */
	public static String extractTableRow(String sPageHtml, String sFieldId)
	{
		sFieldId = sFieldId.trim();
		

		  String ReturnValue = "";
		  int endPos  = 0;
		  int begPos = 0;
		  int nPosF;

			  if(sPageHtml.contains(sFieldId)){
				  nPosF=sPageHtml.indexOf(sFieldId);
				  if(nPosF>=0){
					  String LeftTag;
					  // walk back to the start of the enclosing <tr>
					  do{
						  LeftTag=sPageHtml.substring(nPosF-1,nPosF + 3);
						  nPosF=nPosF-1;
					  }
					  while(!LeftTag.toUpperCase().equals("<TR>"));
					  begPos=nPosF;
					  endPos=sPageHtml.indexOf("</tr>",begPos);
				  }
			      if(begPos>=0 && endPos>=0){
			    	  ReturnValue = sPageHtml.substring(begPos,endPos + "</tr>".length());
			    	  // Cells holding only a "-" paragraph are dropped before the first-cell cut,
			    	  // so they never appear in the result.
			    	  ReturnValue = ReturnValue.replace("</td><td> <p>-</p></td>", "");
			    	  begPos = ReturnValue.indexOf("</td><td>");
			    	  endPos = ReturnValue.indexOf("</tr>");
			    	  // Cutting from the first "</td><td>" removes the first cell's content.
			    	  ReturnValue = ReturnValue.substring(begPos,endPos);
			    	  ReturnValue = ReturnValue.replace("<td>", "");
			    	  ReturnValue = ReturnValue.replace("<tr>", "");
			    	  ReturnValue = ReturnValue.replace("</td>", "");
			    	  ReturnValue = ReturnValue.trim();
			      }
			  }
		  

		  return ReturnValue ;
	}
	
	
	
	

	/**
	 * Reads the whole stream as text in the platform default charset. Line endings are normalised
	 * to "\n" and a trailing "\n" is added after the last line. Both the reader and the stream are
	 * closed; a failure while closing is printed, not thrown.
	 */
	private static String readStream(InputStream is) throws IOException {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append( line + "\n" );
	        }
	    } finally {
	       try {
	            reader.close();
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}
	
	
	/**
	 * Applies a zip entry's stored modification time and read-only flag to an extracted file.
	 * Throws ZipException for a null header or a missing file; a stored time of zero or less is
	 * skipped.
	 */
	public static void setFileProperties(FileHeader fileHeader,
			File file, UnzipParameters unzipParameters) throws ZipException {
		if (fileHeader == null) {
			throw new ZipException("cannot set file properties: file header is null");
		}

		if (!PageScraper.fileExists(file)) {
			throw new ZipException("cannot set file properties: file doesnot exist");
		}

		// apply the DOS date/time stored in the header
		if (fileHeader.getLastModFileTime() > 0 && file.exists()) {
			// The value uses the DOS layout: bits 25-31 hold years since 1980, 21-24 the month,
			// 16-20 the day, 11-15 the hour, 5-10 the minute, and 0-4 the seconds halved. For
			// example, 673251328 decodes to 2000, month index 0 (January), day 1, 00:00:00. Years
			// from 2044 set the sign bit, which fails the > 0 test.
			int dateTime = fileHeader.getLastModFileTime();
			// Calendar uses the default time zone, so the stored time is read as local time.
			Calendar cal = Calendar.getInstance();
			cal.set(((dateTime >> 25) & 0x7f) + 1980,
					((dateTime >> 21) & 0x0f) - 1,
					(dateTime >> 16) & 0x1f,
					(dateTime >> 11) & 0x1f,
					(dateTime >> 5) & 0x3f,
					(dateTime & 0x1f) * 2);
			cal.set(Calendar.MILLISECOND, 0);
			file.setLastModified(cal.getTime().getTime());
		}

		applyFileAttributes(fileHeader, file, true, true, true, true);
	}
	
	

	/**
	 * Reads the first byte of the entry's external attributes and calls makeReadOnly only for the
	 * exact values 1, 3, 33, 35 and 39, when readOnly is true. A null attribute array changes
	 * nothing.
	 */
	private static void applyFileAttributes(FileHeader fileHeader,
			File file, boolean readOnly, boolean hidden, boolean archive,
			boolean system) throws ZipException {
		if (fileHeader == null) {
			throw new ZipException("invalid file header. cannot set file attributes");
		}

		byte[] externalFileAttr = fileHeader.getExternalFileAttr();
		if (externalFileAttr == null) {
			return;
		}
		// Matching is on the whole byte, so a value with the read-only bit set that is not listed,
		// such as 17, reaches default and is ignored.
		int flag = externalFileAttr[0];

		// only the read-only attribute is actually applied
		switch (flag) {
		case 0:
			break;
		case 1:
			if (readOnly) {
				makeReadOnly(file);
			}
			break;
		case 2:
		case 34:
		case 50:
			if (hidden) {
			}
			break;
		case 3:
			if (readOnly) {
				makeReadOnly(file);
			}
			if (hidden) {
			}
			break;
		case 18:
			if (hidden) {
			}
			break;
		case 35:
			if (readOnly) {
				makeReadOnly(file);
			}
			if (hidden) {
			}
			break;
		case 32:
		case 48:
			if (archive) {
			}
			break;
		case 33:
			if (readOnly) {
				makeReadOnly(file);
			}
			if (archive) {
			}
			break;
		case 16:
			break;
		case 39:
			if (readOnly) {
				makeReadOnly(file);
			}
			if (system) {
			}
			break;
		default:
			break;
		}
	}
	
	// reads the eight bytes from start as a little-endian long
	public static long bytesToLong(byte[] buff, int start) {
		// Each byte is masked with 0xff before shifting so a negative byte such as -1 adds 0xff
		// instead of spreading its sign bits. For example, {1,0,0,0,0,0,0,0} gives 1.
		return (((long) buff[start + 7] & 0xff) << 56 | ((long) buff[start + 6] & 0xff) << 48
				| ((long) buff[start + 5] & 0xff) << 40
				| ((long) buff[start + 4] & 0xff) << 32
				| ((long) buff[start + 3] & 0xff) << 24
				| ((long) buff[start + 2] & 0xff) << 16
				| ((long) buff[start + 1] & 0xff) << 8 | buff[start] & 0xff);
	}
	

	public static int readIntFromInput(DataInput in, byte[] buff)
			throws ZipException {
		try {
			// Always fills and decodes buff[0..3]; an early end of input surfaces as ZipException.
			in.readFully(buff, 0, 4);
			return bytesToInt(buff, 0);
		} catch (IOException e) {
			throw new ZipException(e);
		}
	}
	
	/**
	 * Combines two bytes little-endian into 0..65535. For example, {0x34, 0x12} gives 0x1234,
	 * which is 4660.
	 */
	public static int bytesToUnsignedShort(byte[] buff, int start)
	{
		int result;

		result =
			((buff[start + 0] & 0xff)      ) |
			((buff[start + 1] & 0xff) <<  8);

		return result;
	}
	

	
	public static int bytesToInt(byte[] buff, int start)
	{
		int result;

		// Little-endian from buff[start] to buff[start + 3]; four 0xFF bytes give -1, since the top
		// byte lands in the sign bit.
		result =
			((buff[start] & 0xff)      ) |
			((buff[start + 1] & 0xff) <<  8) |
			((buff[start + 2] & 0xff) << 16) |
			((buff[start + 3] & 0xff) << 24);

		return result;
	}
	
	

	/**
	 * Keeps only the low 8 bits of each char: 'é' (0xE9) becomes the byte -23, and '€' (U+20AC)
	 * becomes 0xAC.
	 */
	public static byte[] charsToBytes(char[] c) {
		if (c == null) {
			throw new NullPointerException();
		}

		byte[] bytes = new byte[c.length];
		for (int i = 0; i < c.length; i++) {
			bytes[i] = (byte) c[i];
		}

		return bytes;
	}
	
	/**
	 * Never returns false: every failure is thrown as ZipException.
	 */
	public static boolean ensureOutputDirectory(String path) throws ZipException {
		boolean result;

		if (!isNotEmpty(path)) {
			throw new ZipException(new NullPointerException("output path is null"));
		}

		
			File f = new File(path);
			if (f.exists()) {
				if (!f.isDirectory()) {
					throw new ZipException("output folder is not valid");
				}
				if (!f.canWrite()) {
					throw new ZipException("no write access to output folder");
				}
			} else {
				// Every exception in this block, including the two ZipExceptions thrown inside it,
				// is replaced by the "Cannot create destination folder" error.
				try {
					f.mkdirs();
					if (!f.isDirectory()) {
						throw new ZipException("output folder is not valid");
					}
					if (!f.canWrite()) {
						throw new ZipException("no write access to destination folder");
					}
				} catch (Exception e) {
					throw new ZipException("Cannot create destination folder");
				}
			}
		result = true;

		return result;
	}

	/**
	 * A string made only of whitespace counts as empty.
	 */
	public static boolean isNotEmpty(String data)
	{
		boolean result;

		if ((data != null) && (data.trim().length()>0)) {
			result = true;
		} else
		{
			result = false;
		}

		return result;
	}
	

	
	/**
	 * Throws for a blank or missing path, and returns false when the file exists but cannot be
	 * read.
	 */
	public static boolean canReadFile(String path) throws ZipException {
		boolean result;

		if (!isNotEmpty(path)) {
			throw new ZipException("path is null");
		}

		if (!pathExists(path)) {
			throw new ZipException("file does not exist: " + path);
		}

		File file;
		try {
			file = new File(path);
			result = file.canRead();
		} catch (Exception e) {
			throw new ZipException("cannot read zip file");
		}

		return result;
	}

	public static boolean pathExists(String fle) throws ZipException {
		boolean result;

		if (!isNotEmpty(fle)) {
			throw new ZipException("path is null");
		}

		File file = new File(fle);

		result = fileExists(file);

		return result;
	}

	/**
	 * A null file throws instead of returning false.
	 */
	public static boolean fileExists(File file) throws ZipException {
		if (file == null) {
			throw new ZipException("cannot check if file exists: input file is null");
		}

		boolean result = file.exists();


		
		return result;
	}

	/**
	 * A missing file is skipped silently, and the result of setReadOnly is not checked.
	 */
	public static void makeReadOnly(File file) throws ZipException {
		if (file == null) {
			throw new ZipException("input file is null. cannot set read only file attribute");
		}

		if (file.exists()) {
			file.setReadOnly();
		}
	}
	
	/**
	 * Decodes as UTF-8 when isUtf8 is set, otherwise as Cp850. Each falls back to the default
	 * charset if the runtime lacks the named encoding.
	 */
	public static String decodeBytes(byte[] data, boolean isUtf8)
	{
		String result;

		if (isUtf8) {
			try {
				result = new String(data, "UTF8");
			} catch (UnsupportedEncodingException e) {
				result = new String(data);
			}
		} else
		{
			result = decodeCp850(data);
		}

		return result;
	}

	public static String decodeCp850(byte[] data)
	{

		String result;
		try {
			result =  new String(data, "Cp850");
		} catch (UnsupportedEncodingException e) {
			result = new String(data);
		}

		return result;
	}
	
	
	
}
