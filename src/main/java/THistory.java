/*
 * Keeps the browser's back/forward list of visited URLs and a numbered index of cached pages, and
 * shows the list as a menu screen. addHistory moves the cursor historyPos forward and sets fwdPos
 * as the furthest point that forward can reach, while back and forward only move the cursor and
 * return the URL under it. The pages Vector turns each URL into a cache file number through its
 * index, so clearCache empties it together with the files. When webBrowser.storeHistory is set,
 * addHistory and clear write the list to history.ini, and load reads it back with the cursor on
 * the last entry.
 */
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class THistory implements CommandListener {

	public static final String FILENAME="history.ini";
	public static final int MAX_HISTORY=20;

	WebBrowser webBrowser;

	/**
	 * Cap on stored entries, taken from the History-Size property or MAX_HISTORY.
	 */
	int maxHistory;
	private Vector history;
	/**
	 * URLs whose position in this Vector is the number in their cache file name.
	 */
	private Vector pages;

	private Vector charsets;

	private int historyPos=0;
	/**
	 * Upper bound for forward, equal to the position of the most recently added URL.
	 */
	private int fwdPos=0;

	private List historyList=null;
	private Command clearC=new Command("Удалить все",Command.CANCEL,1);
	private Command clearcacheC=new Command("Очистить кеш",Command.CANCEL,2);
	private Command deletecookiesC=new Command("Удалить cookies",Command.CANCEL,2);
	private Command backC=new Command("Назад",Command.BACK,4);

	public THistory(WebBrowser wBrowser) {
		webBrowser=wBrowser;
		maxHistory=webBrowser.getProperty("History-Size",MAX_HISTORY);
		history=new Vector(maxHistory);
		pages=new Vector();
		historyPos=0;
		fwdPos=0;
	}

	/**
	 * Builds a fresh List each call, oldest entry first, because new URLs are appended and the
	 * oldest is removed from index 0.
	 */
	private void processList() {
		historyList=new List("История",Choice.IMPLICIT);
		for (int i=0;i<history.size();i++)
			historyList.append(getHistory(i),null);
		historyList.addCommand(clearC);
		historyList.addCommand(clearcacheC);
		historyList.addCommand(deletecookiesC);
		historyList.addCommand(backC);
		historyList.setCommandListener(this);
	}

	public int getHistoryPos() {
		return historyPos;
	}

	public int findCache(String url) {
		return pages.indexOf(url);
	}

	public boolean cached() {
		return cached(getHistory());
	}

	public boolean cached(String url) {
		if (findCache(getHistory())==-1) return false;
		return (TFile.exists(getCacheName()) >= 0);
	}

	public void addHistory(String his) {
		// The first URL is appended without moving the cursor, which stays at 0, and a URL equal
		// to the current one is ignored, so reloading a page adds no entry.
		if (history.size()>0)
		{
		if (!his.equals(getHistory())) {
			// At the cap the oldest entry goes and the cursor stays put: with maxHistory 20 and
			// historyPos 19, element 0 is removed, the size falls to 19, and the new URL is
			// appended at index 19.
			if (historyPos+1>=maxHistory) history.removeElementAt(0);
				else historyPos++;
			// Forward can no longer move past the new entry.
			fwdPos=historyPos;
			// When the cursor sits inside the list the new URL overwrites that slot instead of
			// growing the Vector, and the forward entries after it are dropped.
			if (historyPos>=history.size())
				history.addElement(his);
			else
			{
				history.setSize(historyPos+1);
				history.setElementAt(his,historyPos);
			}
		}
		}
		 else
			history.addElement(his);
		if (webBrowser.storeHistory) save();
	}

	public String getCacheName() {
		String url=getHistory();
		// Registers the URL on first use, so the third distinct URL gets Cache[2].html under
		// tempFiles.
		if (findCache(url)==-1) pages.addElement(url);
		return webBrowser.tempFiles+"Cache["+Integer.toString(findCache(url))+"].html";
	}

	public String getCacheName(String url) {
		if (findCache(url)==-1) pages.addElement(url);
		// Same numbering as above, but the name has no .html suffix.
		return webBrowser.tempFiles+"Cache["+Integer.toString(findCache(url))+"]";
	}

	public String getHistory(int num) {
		// Out-of-range positions, including the cursor on an empty list, give an empty string.
		if (num>=0 && num<history.size())
			return (String)history.elementAt(num);
		return "";
	}

	public String getHistory() {
		return getHistory(historyPos);
	}

	public void clear() {
		clearCache();
		historyPos=0;
		fwdPos=0;
		history.removeAllElements();
		if (webBrowser.storeHistory) save();
		show();
	}

	public void clearCache() {
		// Emptying pages restarts the numbering, which is why the files go too; only names
		// starting with Cache[ are deleted, and a failure on one file is printed and the loop goes
		// on.
		pages.removeAllElements();
		try {
			String[] names=TFile.list(webBrowser.tempFiles);
			if (names==null || names.length==0)
				return;
			for (int i=0;i<names.length;i++) {
				String cName=names[i];
				try {
					if (cName.startsWith("Cache[")) TFile.delete(webBrowser.tempFiles+cName);
				} catch (Exception e) {System.out.println(e.toString());}
			}
		} catch (Exception e) {System.out.println(e.toString());}
	}

	public void show() {
		processList();
		webBrowser.show(historyList);
	}

	public String back() {
		// Stops at the oldest entry, so at 0 the same URL is returned again.
		historyPos--;
		if (historyPos<0) historyPos=0;
		return getHistory();
	}

	public String forward() {
		// After two back steps, two forward calls reach the newest entry again and further calls
		// return it unchanged.
		if (historyPos<fwdPos) historyPos++;
		return getHistory();
	}

	public void load() {
		TStringList his=new TStringList(false);
		his.loadFromFile(FILENAME);
		// A longer file is cut from the end down to maxHistory entries.
		if (his.strings.size()>maxHistory) his.strings.setSize(maxHistory);
		history=his.strings;
		if (history.size()>0)
		  {
		    historyPos=history.size()-1;
		    fwdPos=historyPos;
		  }
	}

	public void save() {
		TStringList his=new TStringList(false);
		his.strings=history;
		his.saveToFile(FILENAME);
	}

	public void commandAction(Command c,Displayable s) {
		// Opens the text of the chosen row, which is that history entry's URL.
		if (c==List.SELECT_COMMAND) {
			int i=historyList.getSelectedIndex();
			webBrowser.showOpen(historyList.getString(i));
		}
		else if (c==clearC) {
			webBrowser.showWait();
			// clear ends by calling show, which rebuilds the list, now empty.
			clear();
		}
		else if (c==backC) {
			webBrowser.show(null);
		}
		else if (c==clearcacheC) {
			webBrowser.showWait();
			clearCache();
			// The same list screen comes back after the cache or the cookies are cleared.
			webBrowser.show(historyList);
		}
		else if (c==deletecookiesC) {
			webBrowser.showWait();
			webBrowser.cookies.deleteCookies();
			webBrowser.show(historyList);
		}
	}

}
