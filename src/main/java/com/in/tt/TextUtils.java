/*
 * Groups two unrelated sets of helpers. The first set makes HTTP calls through HttpURLConnection:
 * they send browser-like headers, post JSON or form bodies, and follow redirects by hand. They
 * then return the body as text, save it to a file, or capture the Set-Cookie values. The second
 * set holds zip4j-style routines that decode ZIP header fields, apply stored timestamps and
 * attributes to extracted files, and check paths. The HTTP methods share no state: each opens its
 * own connection, disconnects it in finally and reports failure through sentinel strings such as
 * "Error" or a null array instead of exceptions. Text bodies all pass through readStream, and
 * redirects from the POST helpers are refetched through getPage.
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
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TextUtils {

    /**
     * Sends urlParameters as a JSON POST body and returns the trimmed response text; a 302 is
     * fetched again with GET through getPage using the same referrer and cookie. Any exception,
     * including the IOException that getInputStream throws for error statuses, yields "Error"
     * followed by the exception message, so callers must test the prefix rather than equality.
     */
    public final String postRequest(String TargetUrl, String ReferUrl, String cCookie, String urlParameters) {

        HttpURLConnection Urlconnection = null;
        try {
            URL url = new URL(TargetUrl);
            Urlconnection = (HttpURLConnection) url.openConnection();
            // Timeouts are in milliseconds: 350000 allows 350 seconds to connect and 85000 allows
            // 85 seconds between reads.
            Urlconnection.setConnectTimeout(350000);
            Urlconnection.setReadTimeout(85000);
            // Automatic redirects are off so that the 302 branch below sees the redirect and can
            // resend the cookie itself.
            Urlconnection.setInstanceFollowRedirects(false);
            Urlconnection.setRequestMethod("POST");
            Urlconnection.setRequestProperty("Referer", ReferUrl);
            Urlconnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.0.5) Gecko/2008120122 Firefox/3.0.5");
            Urlconnection.setRequestProperty("Accept","application/json, text/plain, */*");
            Urlconnection.setRequestProperty("Accept-Language", "en-GB,en-US;q=0.9,en;q=0.8");
            // A null cookie leaves the header out entirely instead of sending an empty one.
            if (cCookie != null) {
                Urlconnection.setRequestProperty("Cookie", cCookie);
            }
            Urlconnection.setRequestProperty("Content-Type", "application/json");
            Urlconnection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes(StandardCharsets.UTF_8).length));
            Urlconnection.setUseCaches(false);
            Urlconnection.setDoInput(true);
            Urlconnection.setDoOutput(true);

            // The body must be written and its stream closed before getResponseCode, which
            // completes the request and reads the status.
            DataOutputStream wr = new DataOutputStream(Urlconnection.getOutputStream());
            wr.write(urlParameters.getBytes(StandardCharsets.UTF_8));
            wr.flush();
            wr.close();

            String Response;
            int responseCode = Urlconnection.getResponseCode();
            // Only 302 is followed here; a 301 or other 3xx falls through to reading the body of
            // the redirect response itself.
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                String location = Urlconnection.getHeaderField("Location");
                Response = getPage(new URL(url, location).toString(), ReferUrl, cCookie);
            }else{
                BufferedInputStream in = new BufferedInputStream(Urlconnection.getInputStream());
                Response = this.readStream(in);
                in.close();
            }
            return Response.trim();
        } catch (Exception e) {
            return "Error" + e.getMessage();
        } finally {
            if (Urlconnection != null) {
                Urlconnection.disconnect();
            }
        }
    }

    /**
     * Same POST-and-read flow as postRequest, but it sends a mobile browser header set. It adds
     * app_id/app_key headers when SendAppKeys is 1 and a Bearer token when AuthData has more than one
     * character. AuthData must not be null, since its length is read unguarded; the resulting
     * exception, like every other failure, returns the bare string "Error" with no message.
     */
    public final String postRequestWithAuth(String TargetUrl, String ReferUrl, String cCookie, String urlParameters, int SendAppKeys,  String AuthData) {

        HttpURLConnection Urlconnection = null;
        try {
            URL url = new URL(TargetUrl);
            Urlconnection = (HttpURLConnection) url.openConnection();
            // 980000 ms gives 980 seconds to connect and 120000 ms gives 120 seconds per read.
            Urlconnection.setConnectTimeout(980000);
            Urlconnection.setReadTimeout(120000);
            Urlconnection.setInstanceFollowRedirects(false);
            Urlconnection.setRequestMethod("POST");
            Urlconnection.setRequestProperty("Referer", ReferUrl);
            Urlconnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/139.0.0.0 Mobile Safari/537.36");
            Urlconnection.setRequestProperty("Accept","application/json, text/plain, */*");
            Urlconnection.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
            if (SendAppKeys==1) {
                Urlconnection.setRequestProperty("app_id", "YOUR_APP_ID");
                Urlconnection.setRequestProperty("app_key", "YOUR_APP_KEY");
            }
            // An empty or one-character token counts as absent, so no Authorization header is
            // sent.
            if (AuthData.length()>1) {
                Urlconnection.setRequestProperty("Authorization", "Bearer " + AuthData);
            }
            Urlconnection.setRequestProperty("X-Compliance-Request-Id", "HA1851759303631081-f914aa4c-980a-4d32-83b1-421daebd5f81");

            Urlconnection.setRequestProperty("Content-Type", "application/json");
            Urlconnection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes(StandardCharsets.UTF_8).length));
            Urlconnection.setRequestProperty("Platform", "web");
            Urlconnection.setRequestProperty("Sec-Ch-Ua-Platform", "\"Android\"");
            Urlconnection.setRequestProperty("Sec-Ch-Ua-Mobile", "?1");
            Urlconnection.setRequestProperty("Sec-Fetch-Mode", "cors");
            Urlconnection.setRequestProperty("Sec-Fetch-Site", "same-origin");
            Urlconnection.setRequestProperty("Sec-Fetch-Dest", "empty");
            Urlconnection.setRequestProperty("Priority", "u=1, i");
            Urlconnection.setRequestProperty("Sec-Ch-Ua", "\"Not)A;Brand\";v=\"99\", \"Chromium\";v=\"139\", \"Google Chrome\";v=\"139\"");
            Urlconnection.setUseCaches(false);
            Urlconnection.setDoInput(true);
            Urlconnection.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(Urlconnection.getOutputStream());
            wr.write(urlParameters.getBytes(StandardCharsets.UTF_8));
            wr.flush();
            wr.close();

            int responseCode = Urlconnection.getResponseCode();
            String Response;
            // Both 301 and 302 are refetched with GET via getPage, and the second request is sent
            // with a null cookie.
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                String location = Urlconnection.getHeaderField("Location");
                Response = getPage(new URL(url, location).toString(), ReferUrl, null);
            } else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP){
                String location = Urlconnection.getHeaderField("Location");
                Response = getPage(new URL(url, location).toString(), ReferUrl, null);
            }else{
                BufferedInputStream in = new BufferedInputStream(Urlconnection.getInputStream());
                Response = this.readStream(in);
                in.close();
            }
            return Response.trim();
        } catch (Exception e) {
            return "Error";
        } finally {
            if (Urlconnection != null) {
                Urlconnection.disconnect();
            }
        }
    }

    /**
     * Issues a GET and returns the trimmed body, calling itself again for each 301 or 302 with the
     * same referrer and cookie until a non-redirect answer arrives. Every failure returns "Error",
     * including error statuses that make getInputStream throw and a missing Location header.
     */
    private String getPage(String TargetUrl, String ReferUrl, String cCookie){
        HttpURLConnection Urlconnection=null;

        try{
            URL url = new URL(TargetUrl);
            Urlconnection = (HttpURLConnection) url.openConnection();
            Urlconnection.setRequestMethod("GET");
            Urlconnection.setRequestProperty("Referer", ReferUrl);
            Urlconnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.0.5) Gecko/2008120122 Firefox/3.0.5");
            Urlconnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            Urlconnection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            Urlconnection.setRequestProperty("Cookie", cCookie);
            Urlconnection.setUseCaches(false);
            Urlconnection.setDoInput(true);
            Urlconnection.setDoOutput(false);
            Urlconnection.connect();

            String Response;
            int responseCode = Urlconnection.getResponseCode();
            // Instance redirect following is left at its default here, so these branches act only
            // on redirects the connection hands back unresolved.
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                String location = Urlconnection.getHeaderField("Location");
                Response = getPage(location, ReferUrl, cCookie);
            } else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP){
                String location = Urlconnection.getHeaderField("Location");
                Response = getPage(location, ReferUrl, cCookie);
            }else {
                BufferedInputStream in = new BufferedInputStream(Urlconnection.getInputStream());
                Response = this.readStream(in);
                in.close();
            }
            return Response.trim();
        } catch (Exception e) {
            return "Error";
        } finally {
            if (Urlconnection != null) {
                Urlconnection.disconnect();
            }
        }
    }

    /**
     * Downloads a URL with GET and streams the body into FPath. It returns "OK" when at least one
     * byte was written, "Failed" when the body was empty and "Error" on any exception. The status
     * code is not checked, but error statuses still end in "Error" because getInputStream throws
     * for them.
     */
    public static String downloadFile(String TargetUrl, String ReferUrl, String cCookie, String FPath){

        HttpURLConnection Urlconnection=null;
        try{
            URL url = new URL(TargetUrl);
            Urlconnection = (HttpURLConnection) url.openConnection();
            Urlconnection.setRequestMethod("GET");
            Urlconnection.setRequestProperty("Referer", ReferUrl);
            Urlconnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.0.5) Gecko/2008120122 Firefox/3.0.5");
            Urlconnection.setRequestProperty("Accept", "image/gif, text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            Urlconnection.setRequestProperty("Cookie", cCookie);
            Urlconnection.setRequestProperty("Accept-Language", "en-US");
            Urlconnection.setUseCaches(false);
            Urlconnection.setDoInput(true);
            Urlconnection.setDoOutput(false);

            InputStream in = Urlconnection.getInputStream();
            byte[] buffer = new byte[4096];
            // The first read decides whether the file is created at all: an empty body returns
            // "Failed" without opening FPath, so any existing file there is left untouched.
            int Fchk = in.read(buffer);
            String Response;
            if (Fchk != -1) {
                // FileOutputStream replaces any existing file at FPath; the first chunk is written
                // before the loop copies the rest 4096 bytes at a time.
                try (OutputStream os = new FileOutputStream(FPath)) {
                    os.write(buffer, 0, Fchk);
                    int bytesRead;
                    while ((bytesRead = in.read(buffer)) != -1) {
                        os.write(buffer, 0, bytesRead);
                    }
                }
                Response="OK";
            }else{
                Response="Failed";
            }
            in.close();
            return Response.trim();
        } catch (Exception e) {
            return "Error";
        } finally {
            if (Urlconnection != null) {
                Urlconnection.disconnect();
            }
        }
    }

    /**
     * POSTs a JSON body and, only on status 200, saves the response to FPath with the same
     * empty-body rule as downloadFile: "OK" after writing, "Failed" if nothing came back. Any
     * other status and any exception both return "Error", so the caller cannot tell them apart.
     */
    public static String postAndDownload(String TargetUrl, String ReferUrl, String cCookie, String FPath, String urlParameters) {

        HttpURLConnection Urlconnection = null;
        try {
            URL url = new URL(TargetUrl);
            Urlconnection = (HttpURLConnection) url.openConnection();
            Urlconnection.setRequestMethod("POST");
            Urlconnection.setRequestProperty("Referer", ReferUrl);
            Urlconnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.0.5) Gecko/2008120122 Firefox/3.0.5");
            Urlconnection.setRequestProperty("Accept","application/json, text/plain, */*");
            Urlconnection.setRequestProperty("Accept-Language", "en-GB,en-US;q=0.9,en;q=0.8");
            if (cCookie != null) {
                Urlconnection.setRequestProperty("Cookie", cCookie);
            }
            Urlconnection.setRequestProperty("Content-Type", "application/json");
            Urlconnection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes(StandardCharsets.UTF_8).length));
            Urlconnection.setUseCaches(false);
            Urlconnection.setDoInput(true);
            Urlconnection.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(Urlconnection.getOutputStream());
            wr.write(urlParameters.getBytes(StandardCharsets.UTF_8));
            wr.flush();
            wr.close();
            String Response;
            int responseCode = Urlconnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = Urlconnection.getInputStream();
                byte[] buffer = new byte[4096];
                int Fchk = in.read(buffer);
                // An empty 200 body leaves FPath uncreated and returns "Failed".
                if (Fchk != -1) {
                    try (OutputStream os = new FileOutputStream(FPath)) {
                        os.write(buffer, 0, Fchk);
                        int bytesRead;
                        while ((bytesRead = in.read(buffer)) != -1) {
                            os.write(buffer, 0, bytesRead);
                        }
                    }
                    Response = "OK";
                }else{
                    Response = "Failed";
                }
                in.close();
            }else {
                Response = "Error";
            }
            return Response.trim();
        } catch (Exception e) {
            return "Error";
        } finally {
            if (Urlconnection != null) {
                Urlconnection.disconnect();
            }
        }
    }

    /**
     * Same flow as postAndDownload, with a Bearer Authorization header added when AuthData is
     * longer than one character and no Cookie header. A null AuthData throws inside the try and
     * returns "Error".
     */
    public static String postAndDownloadWithAuth(String TargetUrl, String ReferUrl, String cCookie, String FPath, String urlParameters, String AuthData) {

        HttpURLConnection Urlconnection = null;
        try {
            URL url = new URL(TargetUrl);
            Urlconnection = (HttpURLConnection) url.openConnection();
            Urlconnection.setRequestMethod("POST");
            Urlconnection.setRequestProperty("Referer", ReferUrl);
            Urlconnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.0.5) Gecko/2008120122 Firefox/3.0.5");
            Urlconnection.setRequestProperty("Accept","application/json, text/plain, */*");
            Urlconnection.setRequestProperty("Accept-Language", "en-GB,en-US;q=0.9,en;q=0.8");
            if (AuthData.length()>1) {
                Urlconnection.setRequestProperty("Authorization", "Bearer " + AuthData);
            }
            Urlconnection.setRequestProperty("Content-Type", "application/json");
            Urlconnection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes(StandardCharsets.UTF_8).length));
            Urlconnection.setUseCaches(false);
            Urlconnection.setDoInput(true);
            Urlconnection.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(Urlconnection.getOutputStream());
            wr.write(urlParameters.getBytes(StandardCharsets.UTF_8));
            wr.flush();
            wr.close();
            String Response;
            int responseCode = Urlconnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = Urlconnection.getInputStream();
                byte[] buffer = new byte[4096];
                int Fchk = in.read(buffer);
                if (Fchk != -1) {
                    try (OutputStream os = new FileOutputStream(FPath)) {
                        os.write(buffer, 0, Fchk);
                        int bytesRead;
                        while ((bytesRead = in.read(buffer)) != -1) {
                            os.write(buffer, 0, bytesRead);
                        }
                    }
                    Response = "OK";
                }else{
                    Response = "Failed";
                }
                in.close();
            }else {
                Response = "Error";
            }
            return Response.trim();
        } catch (Exception e) {
            return "Error";
        } finally {
            if (Urlconnection != null) {
                Urlconnection.disconnect();
            }
        }
    }

    /**
     * Sends a GET, or a form-encoded POST when Method is exactly "POST", and returns a
     * three-element array. The elements are the cookies set by this response joined as
     * "name=value; name=value", the trimmed body, and the first stored cookie on its own (empty
     * when there is none). Any failure returns null, including a non-2xx status that makes
     * getInputStream throw, so callers must null-check before indexing.
     */
    public final String[] fetchWithCookies(String TargetUrl, String ReferUrl, String cCookie, String urlParameters, String Method) {

        HttpURLConnection Urlconnection = null;
        // A fresh CookieManager per call means the returned cookies come only from this one
        // response, never from earlier calls.
        CookieManager msCookieManager = new CookieManager();
        try {

            URL url = new URL(TargetUrl);
            // The URI is needed because CookieStore entries are keyed by the request URI.
            URI uri = new URI(TargetUrl);
            Urlconnection = (HttpURLConnection) url.openConnection();
            Urlconnection.setInstanceFollowRedirects(false);
            Urlconnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.0.5) Gecko/2008120122 Firefox/3.0.5");
            Urlconnection.setRequestProperty("Referer", ReferUrl);
            Urlconnection.setRequestProperty("Accept", "image/gif, text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            Urlconnection.setRequestProperty("Cookie", cCookie);
            Urlconnection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            Urlconnection.setUseCaches(false);
            Urlconnection.setDoInput(true);
            // The comparison is case-sensitive, so "post" or any other value sends a GET with no
            // body, and urlParameters is then ignored.
            if (Method.equals("POST")) {
                Urlconnection.setRequestMethod("POST");
                Urlconnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                Urlconnection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes(StandardCharsets.UTF_8).length));
                Urlconnection.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(Urlconnection.getOutputStream());
                wr.write(urlParameters.getBytes(StandardCharsets.UTF_8));
                wr.flush();
                wr.close();
            }else{
                Urlconnection.setRequestMethod("GET");
                Urlconnection.setDoOutput(false);
            }
            // getHeaderFields sends the request if it has not gone yet and waits for the response
            // headers.
            // Header names are case-insensitive, so they are looked up in a case-insensitive copy.
            Map<String, List<String>> headerFields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            Urlconnection.getHeaderFields().forEach((name, values) -> { if (name != null) headerFields.put(name, values); });
            List<String> cookiesHeader = headerFields.get("Set-Cookie");
            if (cookiesHeader != null) {
                for (String cookie : cookiesHeader) {
                    // HttpCookie.parse returns a list, and only its first element is kept for each
                    // header line.
                    msCookieManager.getCookieStore().add(uri, HttpCookie.parse(cookie).get(0));
                }
            }
            // The store's list prints as "[a=1, b=2]"; stripping the brackets and turning commas
            // into semicolons yields "a=1; b=2", ready to send back as a Cookie header.
            String CcCookie = msCookieManager.getCookieStore().getCookies().toString();
            CcCookie = CcCookie.replace("[", "");
            CcCookie = CcCookie.replace("]", "");
            CcCookie = CcCookie.replace(",", ";");
            CcCookie = CcCookie.trim();

            String FirstCookie="";
            // A length above one means at least one cookie was stored, so get(0) has an element to
            // return.
            if (CcCookie.length()>1) {
                FirstCookie = msCookieManager.getCookieStore().getCookies().get(0).toString();
            }

            BufferedInputStream in = new BufferedInputStream(Urlconnection.getInputStream());
            String response = this.readStream(in);
            String[] result = new String[3];
            result[0] = CcCookie.trim();
            result[1] = response.trim();
            result[2] = FirstCookie.trim();
            return result;
        }catch (Exception e){
            return null;
        }finally {
            if (Urlconnection != null) {
                Urlconnection.disconnect();
            }
        }
    }

    /**
     * POSTs a JSON body without sending any cookie and returns the cookies set by the response,
     * joined as in fetchWithCookies, together with the trimmed body. It returns null when the
     * status is anything but 200 or when any step throws.
     */
    public final String[] postForCookies(String TargetUrl, String ReferUrl, String urlParameters) {

        HttpURLConnection Urlconnection = null;
        CookieManager msCookieManager = new CookieManager();
        try {

            URL url = new URL(TargetUrl);
            URI uri = new URI(TargetUrl);
            Urlconnection = (HttpURLConnection) url.openConnection();
            Urlconnection.setInstanceFollowRedirects(false);
            Urlconnection.setRequestMethod("POST");
            Urlconnection.setRequestProperty("Referer", ReferUrl);
            Urlconnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.114 Safari/537.36");
            Urlconnection.setRequestProperty("Accept","application/json, text/plain, */*");
            Urlconnection.setRequestProperty("Accept-Language", "en-GB,en-US;q=0.9,en;q=0.8");
            Urlconnection.setRequestProperty("Content-Type", "application/json");
            Urlconnection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes(StandardCharsets.UTF_8).length));
            Urlconnection.setUseCaches(false);
            Urlconnection.setDoInput(true);
            Urlconnection.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(Urlconnection.getOutputStream());
            wr.write(urlParameters.getBytes(StandardCharsets.UTF_8));
            wr.flush();
            wr.close();

            int responseCode = Urlconnection.getResponseCode();
            // Checking the status first means a redirect or error response yields null before any
            // cookie parsing, even if it carried Set-Cookie headers.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // Header names are case-insensitive, so they are looked up in a case-insensitive copy.
            Map<String, List<String>> headerFields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            Urlconnection.getHeaderFields().forEach((name, values) -> { if (name != null) headerFields.put(name, values); });
            List<String> cookiesHeader = headerFields.get("Set-Cookie");
            if (cookiesHeader != null) {
                for (String cookie : cookiesHeader) {
                    msCookieManager.getCookieStore().add(uri, HttpCookie.parse(cookie).get(0));
                }
            }
            String CcCookie = msCookieManager.getCookieStore().getCookies().toString();
            CcCookie = CcCookie.replace("[", "");
            CcCookie = CcCookie.replace("]", "");
            CcCookie = CcCookie.replace(",", ";");
            CcCookie = CcCookie.trim();

            BufferedInputStream in = new BufferedInputStream(Urlconnection.getInputStream());
            String response = this.readStream(in);
            in.close();

            String[] result = new String[2];
            result[0] = CcCookie.trim();
            result[1] = response.trim();
            return result;
        }catch (Exception e){
            return null;
        }finally {
            if (Urlconnection != null) {
                Urlconnection.disconnect();
            }
        }
    }

    /**
     * Finds sFieldId, walks back to the nearest preceding Content_Start and returns everything
     * from there through the next Content_End, with Content_End appended. The page text is
     * upper-cased before comparing, so Content_Start must be given in upper case. For <span
     * id="x">Hi</span> and id "x", the walk stops at index 0 and the end tag is found at 15,
     * giving the whole element. It returns "" when the id is absent, no end tag follows or the walk
     * passes the page start without a match.
     */
    private static String extractSpan(String sPageHtml, String sFieldId, String Content_Start, String Content_End) {
        String sTmp="";
        String sResult = "";
        int iStart = 0, iEnd = 0;
        int Clength = Content_Start.length();

        if (sPageHtml.contains(sFieldId)) {
            iStart = sPageHtml.indexOf(sFieldId);
            if (iStart >= 0) {
                // walk back from the field id until the opening tag is found
                do{
                    try{
                        // The window is Clength characters starting one before iStart, and iStart
                        // is decremented after each test, so when the loop ends iStart points at
                        // the first character of the matched opening tag.
                        sTmp = sPageHtml.substring(iStart-1, (iStart-1)+(Clength));
                    }catch (Exception Exerr){
                        return "";
                    }
                    iStart--;
                }while(!(sTmp.toUpperCase().equals(Content_Start)));

                // Content_End is matched case-sensitively, unlike the opening tag.
                iEnd = sPageHtml.indexOf(Content_End, iStart );
            }
            if (iStart >= 0 && iEnd >= 0) {
                sResult = sPageHtml.substring(iStart, iEnd);
                sResult=sResult + Content_End;
            }
        }
        return sResult.trim();
    }

    /**
     * Returns the inner text of the span whose id is sFieldId. It extracts the element with
     * extractSpan, then deletes the closing "</span>" and the exact opening text <span id="ID">,
     * so <span id="x">Hi</span> yields "Hi". The opening-tag removal is case-sensitive and matches
     * only a double-quoted id as the sole attribute; otherwise the opening tag stays in the
     * result.
     */
    public final String readSpanText(String sPageHtml, String sFieldId){
        String temp=TextUtils.extractSpan(sPageHtml, sFieldId,"<SPAN ","</span>");
        if (!temp.equals("")) {
            String Span_Str = sFieldId + "\">";
            temp = temp.replace("</span>", "");
            temp = temp.replace("<span id=\"" + Span_Str, "");
            temp = temp.trim();
        }
        return temp;
    }

    /**
     * Reads the whole stream as text in the platform default charset, appending "\n" after every
     * line so any line ending becomes "\n"; callers trim the trailing one. An IOException mid-read
     * is thrown to the caller. Both the reader and the underlying stream are closed here.
     */
    private static String readStream(InputStream is) throws IOException {
        BufferedReader rd = null;
        StringBuilder sb = new StringBuilder();

        try {
            rd = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = rd.readLine()) != null) {
                sb.append(line+"\n");
            }
        } finally {
            try {
                rd.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    /**
     * Applies a ZIP entry's stored timestamp and attributes to an extracted file after requiring a
     * non-null header and an existing file; either failure throws ZipException before anything is
     * changed. All four attribute flags are passed as true.
     */
    public static void setFileProperties(FileHeader fileHeader, File file, UnzipParameters unzipParameters) throws ZipException {

        if (fileHeader == null) {
            throw new ZipException("cannot set file properties: file header is null");
        }

        if (!fileExists(file)) {
            throw new ZipException("cannot set file properties: file doesnot exist");
        }

        setFileLastModifiedTime(fileHeader, file);

        setFileAttributes(fileHeader, file, true, true, true, true);
    }

    /**
     * Converts the header's packed DOS date-time to epoch millis in the local time zone and sets
     * it as the file's modification time; zero or negative values are skipped. Bits 25-31 hold
     * years since 1980, 21-24 the month from 1, 16-20 the day, 11-15 the hour and 5-10 the minute.
     * Bits 0-4 hold seconds halved, so a seconds field of 15 becomes 30 seconds.
     */
    private static void setFileLastModifiedTime(FileHeader fileHeader, File file) {
        if (fileHeader.getLastModFileTime() <= 0) {
            return;
        }

        if (file.exists()) {
            // DOS packed date/time
            int dateTime = fileHeader.getLastModFileTime();
            int year = ((dateTime >> 25) & 0x7f) + 1980;
            // Calendar months count from zero, so a stored month of 1 maps to Calendar month 0.
            int month = ((dateTime >> 21) & 0x0f) - 1;
            int day = (dateTime >> 16) & 0x1f;
            int hour = (dateTime >> 11) & 0x1f;
            int min = (dateTime >> 5) & 0x3f;
            int sec = (dateTime & 0x1f) * 2;

            Calendar cal = Calendar.getInstance();
            cal.set(year, month, day, hour, min, sec);
            // Clearing milliseconds keeps the current time's leftover milliseconds from
            // getInstance out of the result.
            cal.set(Calendar.MILLISECOND, 0);
            file.setLastModified(cal.getTime().getTime());
        }
    }

    /**
     * Only the read-only attribute is ever applied on disk, for first-byte values 1, 3, 33, 35 and
     * 39. Branches for the other values just return or break without touching the file, and a null
     * attribute array leaves the file unchanged.
     */
    private static void setFileAttributes(FileHeader fileHeader, File file,
                                          boolean setReadOnly,
                                          boolean setHidden,
                                          boolean setArchive,
                                          boolean setSystem) throws ZipException {

        if (fileHeader == null) {
            throw new ZipException("invalid file header. cannot set file attributes");
        }

        byte[] externalFileAttributes = fileHeader.getExternalFileAttr();
        if (externalFileAttributes == null) {
            return;
        }

        // first byte holds the DOS attribute flags
        switch (externalFileAttributes[0]) {
            // In the DOS flag byte, 1 is read-only, 2 hidden, 4 system, 16 directory and 32
            // archive, so each case value is a sum of these; for example, 35 is archive plus
            // hidden plus read-only.
            case 1:
                if (setReadOnly) {
                    setReadOnly(file);
                    return;
                }
                break;
            case 2:
            case 18:
                if (setHidden)
                    return;
                break;
            case 3:
                if (setReadOnly) setReadOnly(file);
                if (setHidden)
                    return;
                break;
            case 32:
            case 48:
                if (setArchive)
                    return;
                break;
            case 33:
                if (setReadOnly) {
                    setReadOnly(file);
                    return;
                }
                break;
            case 34:
            case 50:
                if (setHidden)
                    return;
                break;
            case 35:
                if (setReadOnly) setReadOnly(file);
                if (setHidden)
                    return;
                break;
            case 39:
                if (setReadOnly) setReadOnly(file);
                break;
            default:
                break;
        }
    }

    /**
     * Assembles the eight bytes of buff from offset as a little-endian long, with buff[offset]
     * lowest and buff[offset+7] highest, so bytes 1,0,0,0,0,0,0,0 give 1.
     */
    public static long readLong(byte[] buff, int offset) {
        long value = buff[offset + 7] & 0xff;
        value = (value << 8) | (buff[offset + 6] & 0xff);
        value = (value << 8) | (buff[offset + 5] & 0xff);
        value = (value << 8) | (buff[offset + 4] & 0xff);
        value = (value << 8) | (buff[offset + 3] & 0xff);
        value = (value << 8) | (buff[offset + 2] & 0xff);
        value = (value << 8) | (buff[offset + 1] & 0xff);
        value = (value << 8) | (buff[offset] & 0xff);
        return value;
    }

    /**
     * Reads exactly four bytes into bs, overwriting its contents, and returns them as a
     * little-endian int. Bytes 0x78 0x56 0x34 0x12 give 0x12345678, and a top byte of 0x80 or more
     * gives a negative int. Reaching end of input early surfaces as a ZipException wrapping the
     * IOException.
     */
    public static int readIntLittleEndian(DataInput in, byte[] bs) throws ZipException {
        try {
            in.readFully(bs, 0, 4);
        } catch (IOException e) {
            throw new ZipException(e);
        }

        return (bs[0] & 0xff) | ((bs[1] & 0xff) << 8) | ((bs[2] & 0xff) << 16) | ((bs[3] & 0xff) << 24);
    }

    /**
     * Combines buff[offset] (low) and buff[offset+1] (high) into an unsigned 16-bit value from 0
     * to 65535; bytes 0x34 0x12 give 0x1234.
     */
    public static int readUnsignedShort(byte[] buff, int offset) {
        return (buff[offset] & 0xff) | (buff[offset + 1] & 0xff) <<  8;
    }

    /**
     * Reads the four elements of buff from offset as a little-endian int, the same layout as
     * readIntLittleEndian but from an array already in memory.
     */
    public static int readIntFromArray(byte[] buff, int offset) {
        return ((buff[offset] & 0xff) |
                (buff[offset + 1] & 0xff) <<  8 |
                (buff[offset + 2] & 0xff) << 16 |
                (buff[offset + 3] & 0xff) << 24);
    }

    /**
     * Narrows each char to its low eight bits, so characters up to 255 survive unchanged and
     * higher ones are truncated; for example, U+0141 becomes 0x41. A null array throws
     * NullPointerException explicitly.
     */
    public static byte[] toByteArray(char[] data){
        if (data == null) {
            throw new NullPointerException();
        }
        byte[] outBuff = new byte[data.length];
        for (int i=0; i<data.length; i++) {
            outBuff[i] = (byte)data[i];
        }
        return outBuff;
    }

    /**
     * Whitespace-only strings count as blank, so "  " returns false.
     */
    public static boolean isNonBlank(String path) {
        return path != null && path.trim().length() > 0;
    }

    /**
     * Accepts an existing writable directory or creates the whole path with mkdirs, returning true
     * or throwing ZipException. In the create branch every failure is caught and rethrown as
     * "Cannot create destination folder", including the not-a-directory and no-write-access
     * checks. That is therefore the only message a caller sees there.
     */
    public static boolean ensureDirectory(String path) throws ZipException {
        if (!isNonBlank(path)) {
            throw new ZipException(new NullPointerException("output path is null"));
        }
        File file = new File(path);
        if (file.exists()) {
            if (!file.isDirectory())
                throw new ZipException("output folder is not valid");
            if (!file.canWrite())
                throw new ZipException("no write access to output folder");
        } else {
            try {
                file.mkdirs();
                if (!file.isDirectory()) {
                    throw new ZipException("output folder is not valid");
                }
                if (!file.canWrite())
                    throw new ZipException("no write access to destination folder");
            } catch (Exception e) {
                throw new ZipException("Cannot create destination folder");
            }
        }
        return true;
    }

    /**
     * Throws for a blank or non-existent path, but an existing unreadable file returns false
     * instead of throwing.
     */
    public static boolean canReadFile(String path) throws ZipException {
        if (!isNonBlank(path))
            throw new ZipException("path is null");

        if (!pathExists(path))
            throw new ZipException("file does not exist: "+path);
        try {
            File file = new File(path);
            return file.canRead();
        } catch (Exception e) {
            throw new ZipException("cannot read zip file");
        }
    }


    public static boolean pathExists(String path) throws ZipException {
        if (!isNonBlank(path))
            throw new ZipException("path is null");

        File file = new File(path);
        return fileExists(file);
    }

    /**
     * Null is rejected with ZipException instead of returning false.
     */
    public static boolean fileExists(File file) throws ZipException {
        if (file == null)
            throw new ZipException("cannot check if file exists: input file is null");
        return file.exists();
    }

    /**
     * A missing file is ignored without error, and the boolean result of File.setReadOnly is not
     * checked.
     */
    public static void setReadOnly(File file) throws ZipException {
        if (file == null) {
            throw new ZipException("input file is null. cannot set read only file attribute");
        }
        if (file.exists()) {
            file.setReadOnly();
        }
    }

    /**
     * Decodes an entry name as UTF-8 when isUTF8 is set and as code page 850 otherwise; if the
     * named charset is unavailable, the platform default charset is used.
     */
    public static String decodeBytes(byte[] fileNameData, boolean isUTF8) {
        String retValue = null;
        if (isUTF8) {
            try {
                retValue = new String(fileNameData, "UTF8");
            } catch (UnsupportedEncodingException uee) {
                retValue = new String(fileNameData);
            }
        } else {
            retValue = decodeCp850(fileNameData);
        }
        return retValue;
    }

    /**
     * If the runtime does not support Cp850, the platform default charset is used instead.
     */
    public static String decodeCp850(byte[] fileNameData) {
        String retValue;
        try {
            retValue = new String(fileNameData, "Cp850");
        } catch (UnsupportedEncodingException uee) {
            retValue = new String(fileNameData);
        }
        return retValue;
    }
}
