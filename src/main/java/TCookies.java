import java.util.Hashtable;
import java.util.Vector;

/**
 * Cookies, kept in memory per host of the URL while the Cookies setting is on. Each host has a
 * Vector of "name=value" strings, in the order they were first set.
 */
public class TCookies {

	private WebBrowser webBrowser;
	private Hashtable hosts=new Hashtable();

	public TCookies(WebBrowser wBrowser) {
		webBrowser=wBrowser;
	}

	/**
	 * Stores the name=value pair of a Set-Cookie value (null for none), in place of an earlier
	 * cookie of that name.
	 */
	public void setCookie(String url, String value) {
		// A null value or the Cookies setting being off drops the cookie, so nothing is stored
		// while the setting is off.
		if (value==null || !webBrowser.useCookies) return;
		int pos=value.indexOf(';');
		if (pos!=-1) value=value.substring(0,pos);
		value=value.trim();
		// The name keeps its '=': "a=1" gives "a=", and a bare "a" also gives "a=". The trailing
		// '=' keeps "ab=2" from matching a cookie named "a".
		String name=(value+"=").substring(0,(value+"=").indexOf('=')+1);
		String host=WebBrowser.getDomain(url);
		Vector cookies=(Vector)hosts.get(host);
		if (cookies==null) {
			cookies=new Vector();
			hosts.put(host,cookies);
		}
		for (int i=0;i<cookies.size();i++) {
			// "=" is appended to the stored entry too, so a stored entry without '=' still matches
			// its own name. A match replaces the entry in place and keeps its position.
			if (((String)cookies.elementAt(i)+"=").startsWith(name)) {
				cookies.setElementAt(value,i);
				return;
			}
		}
		cookies.addElement(value);
	}

	/**
	 * The Cookie header for a URL, as "a=1; b=2", or null when there is none to send.
	 */
	public String getCookie(String url) {
		Vector cookies=(Vector)hosts.get(WebBrowser.getDomain(url));
		// The setting is checked again here, so turning Cookies off stops sending without clearing
		// what is stored.
		if (cookies==null || cookies.isEmpty() || !webBrowser.useCookies) return null;
		String res=(String)cookies.elementAt(0);
		for (int i=1;i<cookies.size();i++) res+="; "+cookies.elementAt(i);
		return res;
	}

	public void deleteCookies() {
		hosts.clear();
	}

	/**
	 * Reads "name=value; name2=value2" pairs into a Hashtable; a part without '=' is skipped.
	 */
	public static Hashtable parseCookie(String s) {
		Hashtable res=new Hashtable();
		int start=0;
		while (start<s.length()) {
			int end=s.indexOf(';',start);
			if (end==-1) end=s.length();
			String pair=s.substring(start,end);
			int pos=pair.indexOf('=');
			if (pos!=-1) res.put(pair.substring(0,pos).trim(),pair.substring(pos+1).trim());
			// Steps past the ';'. A trailing ';' ends the loop without an empty pair.
			start=end+1;
		}
		return res;
	}
}
