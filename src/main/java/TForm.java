import java.util.Vector;

/**
 * One form of a page: an HTML form, a WML do or anchor, or the form of a WML select. It keeps the
 * indexes of its items in WebBrowser.items and its hidden values, and builds the query it sends.
 */
public class TForm {

	/**
	 * Indexed by a 4-bit nibble, so only values 0..255 can be written as %XX.
	 */
	public static final String HEX="0123456789ABCDEF";

	public String action;
	public String method=WebBrowser.GET;

	private WebBrowser webBrowser;
	private Vector elements=new Vector();
	private Vector names=new Vector();
	private Vector values=new Vector();
	/**
	 * Boolean per hidden value: true when it is sent as it is, false when its $(name) variables
	 * are read at submit time.
	 */
	private Vector fixed=new Vector();

	public TForm(WebBrowser wBrowser, String act) {
		webBrowser=wBrowser;
		action=act;
	}

	public void addElement(int itemIndex) {
		elements.addElement(new Integer(itemIndex));
	}

	public void addHidden(String name, String value, boolean isFixed) {
		names.addElement(name);
		values.addElement(value);
		fixed.addElement(new Boolean(isFixed));
	}

	/**
	 * A WML postfield; its value may name a variable as "$(name)".
	 */
	public void addPostValue(String name, String value) {
		addHidden(name,value,false);
	}

	public String getUrl() {
		// Variables in the action are escaped here. Hidden values are substituted unescaped,
		// because addValue escapes the whole value later.
		String url=subst(action,true);
		String query=getQuery();
		if (method.equals(WebBrowser.POST) || query.equals("")) return url;
		// Uses '&' when the action already has its own query.
		return url+(url.indexOf('?')==-1 ? "?" : "&")+query;
	}

	public String getPostUrl() {
		if (method.equals(WebBrowser.POST)) return getQuery();
		return "";
	}

	/**
	 * Checks the radio of that name whose id matches and clears the others; both come upper-cased.
	 */
	public void setRadio(String name, String id) {
		for (int i=0;i<elements.size();i++) {
			TItem item=getItem(i);
			if (item.type==4 && item.name.toUpperCase().equals(name))
				item.opt=item.id.toUpperCase().equals(id) ? 1 : 0;
		}
	}

	/**
	 * Each char becomes its UTF-8 bytes, one char per byte.
	 */
	public static String stringUtf8Convert(String s) {
		byte[] b=TStringList.string2utf(s);
		StringBuffer res=new StringBuffer();
		// &0xFF undoes the sign of Java bytes. "Ж" (U+0416) gives bytes D0 96, so two chars 0xD0
		// and 0x96, which escape writes as %D0%96.
		for (int i=0;i<b.length;i++) res.append((char)(b[i]&0xFF));
		return res.toString();
	}

	private TItem getItem(int i) {
		return (TItem)webBrowser.items.elementAt(((Integer)elements.elementAt(i)).intValue());
	}

	private String getQuery() {
		String query="";
		for (int i=0;i<elements.size();i++) {
			TItem item=getItem(i);
			// Text fields send their text; checkboxes, radios and options only when chosen.
			if ((item.type>=1 && item.type<=3) || ((item.type==4 || item.type==5) && item.opt==1))
				query=addValue(query,item.name,item.text);
		}
		for (int i=0;i<names.size();i++) {
			String value=(String)values.elementAt(i);
			// Not escaped here, since addValue escapes it, and escaping twice would turn '%' into
			// %25.
			if (!((Boolean)fixed.elementAt(i)).booleanValue()) value=subst(value,false);
			query=addValue(query,(String)names.elementAt(i),value);
		}
		return query;
	}

	private String addValue(String query, String name, String value) {
		// An item with an empty name, such as an unnamed submit, adds nothing.
		if (name.equals("")) return query;
		if (!query.equals("")) query+="&";
		return query+escape(name)+"="+escape(value);
	}

	/**
	 * Replaces each "$(name)" with the value of that variable, %-escaped in a URL.
	 */
	private String subst(String s, boolean inUrl) {
		int pos=0;
		while ((pos=s.indexOf("$(",pos))!=-1) {
			int end=s.indexOf(')',pos);
			// An unclosed "$(" and the rest of the string are left as they are.
			if (end==-1) break;
			String value=webBrowser.getVar(s.substring(pos+2,end));
			if (inUrl) value=escape(value);
			s=s.substring(0,pos)+value+s.substring(end+1);
			// Skips past the inserted value, so a "$(" inside a value is never expanded again.
			pos+=value.length();
		}
		return s;
	}

	/**
	 * %-escapes a value: as UTF-8 when sendUTF8 is on or the page is UTF-8, else as the page's own
	 * bytes (the inverse of HtmlLoader.decode, then the charset's reconv table).
	 */
	private String escape(String s) {
		boolean utf=webBrowser.sendUTF8 || webBrowser.htmlLoader.isUTF8;
		if (utf) s=stringUtf8Convert(s);
		StringBuffer res=new StringBuffer();
		for (int i=0;i<s.length();i++) {
			int c=s.charAt(i);
			if (!utf) {
				// Unicode Cyrillic goes to the windows-1251 positions first: Ё 1025→168, ё
				// 1105→184, А..я 1040..1103→192..255. For example, 'В' 1042 becomes 194. Other
				// chars above 255 become '?'.
				if (c==1025) c=168;
				else if (c==1105) c=184;
				else if (c>=1040 && c<=1103) c=c-1040+192;
				else if (c>255) c='?';
				// reconv then turns that position into the byte of the page's charset.
				c=webBrowser.charset.reconv[c];
			}
			if ((c>='a' && c<='z') || (c>='A' && c<='Z') || (c>='0' && c<='9') || "-_.*".indexOf(c)!=-1)
				res.append((char)c);
			else if (c==' ') res.append('+');
			else res.append('%').append(HEX.charAt(c>>4)).append(HEX.charAt(c&15));
		}
		return res.toString();
	}
}
