/*
 * Wraps HTTP calls to a game server whose base URL is fixed once at class load. Each public call
 * builds a form-encoded body, passes it to post, which sends it and parses the reply as XML, then
 * reads named values from the root element. Transport, HTTP and parse failures all surface as
 * ServerException, except in getOnlineCount, which turns them into 0.
 */
package network;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.game.OscillatingValue;
import app.util.XmlReader;

public class ServerApi
{
    /**
     * Endpoint names are appended directly to this value, so a value set through the property
     * needs a trailing slash.
     */
    private static final String baseUrl;
    
    /**
     * Reads the whole reply line by line and joins the lines with no separator before parsing,
     * which XML tolerates. Any exception, including a timeout or an error status raised by
     * getInputStream, is rethrown as ServerException carrying only its message.
     */
    private Document post(final String url, final String params) throws ServerException {
        try {
            final URL urlObject = new URL(baseUrl + url);
            final HttpURLConnection conn = (HttpURLConnection)urlObject.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            // writeBytes sends only the low byte of each char, so the body is expected to be
            // ASCII; encode and Base64 both produce ASCII.
            conn.setRequestProperty("Content-Length", Integer.toString(params.getBytes().length));
            conn.setUseCaches(false);
            final DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.writeBytes(params);
            out.flush();
            out.close();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            final StringBuilder response = new StringBuilder();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                response.append(line);
            }
            reader.close();
            return XmlReader.parse(response.toString());
        }
        catch (Exception e) {
            throw new ServerException(e.getMessage());
        }
    }
    
    // Form-encodes a value so that '&' or '=' in it cannot add or split parameters
    private static String encode(final String value) {
        try {
            // String.valueOf turns a null argument into the text "null" rather than failing.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            // Every Java runtime must support UTF-8, so this fallback is not expected to run.
            return String.valueOf(value);
        }
    }
    
    public void signUp(final String name, final String email, final String password) throws ServerException {
        // The email is Base64-encoded in URL-safe form instead of form-encoded; a result of 0
        // means success and any other value throws.
        final Document xml = this.post("c.php", "a=" + encode(name) + "&b=" + Base64.encodeToString(email.getBytes(), Base64.URL_SAFE) + "&c=" + encode(password));
        if (XmlReader.readInt("result", xml.getDocumentElement()) != 0) {
            throw new ServerException("Sign up failed");
        }
    }
    
    public int getPosition(final String name) throws ServerException {
        final Document xml = this.post("f.php", "a=" + encode(name));
        return XmlReader.readInt("position", xml.getDocumentElement());
    }
    
    public OscillatingValue[] getHighScores() throws ServerException {
        final Document xml = this.post("d.php", "");
        // Entries are read from highscore children of the highscores element, not from the root
        // directly.
        final Element top = XmlReader.getElement("highscores", xml.getDocumentElement());
        int count = 0;
        // Holds at most 10 entries; only the entries read are returned.
        final OscillatingValue[] scores = new OscillatingValue[10];
        for (final Element scoreElement : XmlReader.getElements("highscore", top)) {
            final String name = XmlReader.readString("name", scoreElement);
            final String scoreStr = XmlReader.readString("score", scoreElement);
            scores[count] = new OscillatingValue(name, scoreStr);
            // Stops at the tenth entry so an eleventh cannot overflow the array. With 3 entries
            // the copy has length 3; with 12, only the first 10 are kept.
            if (++count >= 10) {
                break;
            }
        }
        return Arrays.copyOf(scores, count);
    }
    
    /**
     * A failed request also returns 0, which cannot be told apart from a real count of zero.
     */
    public int getOnlineCount(final String name) {
        int result = 0;
        try {
            final Document xml = this.post("g.php", "a=" + encode(name));
            result = XmlReader.readInt("online", xml.getDocumentElement());
        }
        catch (ServerException ex) {}
        return result;
    }
    
    static {
        // The property game.server.url overrides the default, which is built by reversing a
        // literal and appending the game path.
        baseUrl = System.getProperty("game.server.url", new StringBuilder("ku.oc.seitilaerlellarap.revresemag//:sptth").reverse().toString() + "/fourinarow/");
    }
}
