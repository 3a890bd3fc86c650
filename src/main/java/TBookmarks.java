/*
 * Keeps a folder tree of bookmarks as two parallel vectors and saves them to bookmarks.ini: bmks
 * holds slash-separated paths, and urls holds the address at the same index. show rebuilds an
 * implicit List of the entries directly inside curFolder. commandAction drives everything else:
 * opening folders or bookmarks, moving up a level, and routing the edit and confirm forms back to
 * the list. Both forms share saveC, so newFolder, newBmk, renameFolder and editBmk must set
 * saveFolder and selBmk before a form is shown. Every add, rename and delete is written out by
 * save, while load appends the file's entries to the vectors without clearing them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;

public class TBookmarks implements CommandListener 
{
	public static final String FILENAME = "bookmarks.ini";
	/**
	 * Ends each name and each url in the saved file; load splits on it and drops every '\n', so
	 * CRLF line ends also parse.
	 */
	public static final String CR = String.valueOf('\r');

	private WebBrowser webBrowser;

	private List bmkList;
	private Form  bmkForm;	
	private Form  fldForm;
	private Form  msgForm;
	public  TextField bmkName;
	public  TextField fldName;
	private TextField bmkUrl;

	private Command addC    = new Command("Закладка", Command.SCREEN, 1);
	private Command newfoldC= new Command("Новая папка", Command.SCREEN, 2);
	private Command editC 	= new Command("Редактировать", Command.SCREEN, 3);
	private Command deleteC = new Command("Удалить", Command.SCREEN, 4);
	private Command backC 	= new Command("Назад", Command.BACK, 5);
	private Command yesC 	= new Command("Да", Command.SCREEN, 1);
	private Command noC 	= new Command("Нет", Command.SCREEN, 2);
    private Command saveC   = new Command("Сохранить", Command.SCREEN, 1);
    private Command  cancelC= new Command("Отмена", Command.BACK, 2);

	/**
	 * urls.elementAt(i) is the address of bmks.elementAt(i); adds and deletes change both vectors
	 * together, and folder entries carry "".
	 */
	Vector urls = new Vector();
	/**
	 * Each element is a full path from the root; a folder is stored as its own entry ending in
	 * '/', e.g. "news/" next to its bookmark "news/site".
	 */
	Vector bmks = new Vector();

	/**
	 * "" at the root, otherwise a prefix ending in '/', such as "news/sport/"; getName, rename and
	 * delete all prepend it.
	 */
	private String curFolder = "";
	/**
	 * -1 means the open form creates a new entry; otherwise it is the index in bmkList, not in
	 * bmks, of the item being renamed or edited.
	 */
	private int selBmk = -1;
	/**
	 * Tells the saveC branch whether fldForm (true) or bmkForm (false) holds the values to store.
	 */
	private boolean saveFolder = false;
	/**
	 * Side result of getName, read by processList right after each call to pick the folder or page
	 * icon.
	 */
	private boolean isFolder = false;

    public TBookmarks(WebBrowser wBrowser) 
    {
        webBrowser = wBrowser;

        bmkForm = new Form("");
        bmkName = new TextField("Имя:", "", 255, TextField.ANY);
        bmkUrl = new TextField("URL:", "", 255, TextField.URL);
        
        bmkForm.append(bmkName);
        bmkForm.append(bmkUrl);
        
        bmkForm.addCommand(saveC);
        bmkForm.addCommand(cancelC);
        bmkForm.setCommandListener(this);

        fldForm = new Form("");
        fldName = new TextField("Имя:", "", 255, TextField.ANY);

        fldForm.append(fldName);
        
        fldForm.addCommand(saveC);
        fldForm.addCommand(cancelC);
        fldForm.setCommandListener(this);
    }

    /**
     * Rebuilds bmkList from scratch by passing every stored entry through getName and skipping
     * those that yield "", so only direct children of curFolder appear, in stored order.
     */
    private void processList()
    {
        String itemS = "";

        bmkList = new List("Закладки", Choice.IMPLICIT);

        for (int i=0; i< bmks.size(); i++)
	    {
			itemS = getName(i);
			if (!itemS.equals(""))
			{
				if (isFolder)
					bmkList.append(itemS, webBrowser.folderImg);
				else
	       			bmkList.append(itemS, webBrowser.htmlImg);
			}
		}

        bmkList.addCommand(addC);
        bmkList.addCommand(newfoldC);
        bmkList.addCommand(editC);
        bmkList.addCommand(deleteC);
        bmkList.addCommand(backC);

        bmkList.setCommandListener(this);
    }

    /**
     * Every navigation and edit path ends here, so the list always reflects the current vectors
     * and curFolder.
     */
    public void show()
    {
        webBrowser.showWait();

        processList();

        webBrowser.show(bmkList);
    }

    /**
     * This returns the first path segment below curFolder. With curFolder "a/", the input "a/b/c"
     * yields "b". Unlike getName, it leaves the isFolder field unchanged.
     */
    public String extractName(String s)
    {
        int l = curFolder.length();
        int p=s.indexOf('/', l);
        if (p != -1)
			return s.substring(l, p);
        else
			return s.substring(l);
    }

    /**
     * Gives the display name of entry num if it sits directly in curFolder, else "". With
     * curFolder "a/": "a/x" gives "x" (isFolder false), "a/b/" gives "b" (isFolder true), "a/b/c"
     * gives "" because its slash is not last, and "c/x" gives "".
     */
    public String getName(int num)
    {
		int l=curFolder.length();
		String s = (String)bmks.elementAt(num);

		if (s.length() < l)	return "";
	    if (s.startsWith(curFolder))
	    {
			int p=s.indexOf('/', l);
			isFolder = p!=-1;
			if (isFolder)
			{
		    	// A folder shows only through its own entry ending in '/'; deeper paths are
		    	// skipped so they do not list the folder again.
		    	if (s.length()==p+1)
			    	return s.substring(l, p);
		    	else
					return "";
			}
			else
                return s.substring(l);
		}
		else
			return "";
    }

    public void newFolder()
    {
        selBmk = -1;
        saveFolder = true;
        fldForm.setTitle("Новая папка");
        fldName.setString("");

        webBrowser.show(fldForm);
    }

    public void newBmk(String n, String u)
    {
        selBmk = -1;
        saveFolder = false;
        bmkForm.setTitle("Закладка");
        bmkName.setString(n);
        bmkUrl.setString(u);

        webBrowser.show(bmkForm);
    }

    /**
     * The entry of the old full name, and a folder's children under it, are rewritten, which moves
     * the children along with their folder. Only the entry itself receives the url; folder renames
     * pass "".
     */
    public void rename(String oldName, String newName, String url)
    {
        String fullOld = curFolder.concat(oldName);
        int cutOld = fullOld.length();
        String fullNew = curFolder.concat(newName);
        String nm;
        for (int i=0; i<bmks.size(); i++)
        {
            nm = (String)bmks.elementAt(i);
            // The "/" suffix keeps a sibling such as "a/xy" from matching when "a/x" is renamed.
            if (nm.equals(fullOld) || nm.startsWith(fullOld.concat("/")))
            {
                // Longer names are the folder entry or its children, and only their prefix
                // changes: renaming "x" to "y" in "a/" turns "a/x/" into "a/y/" and "a/x/z" into
                // "a/y/z".
                if (cutOld<nm.length())
                    nm = fullNew.concat(nm.substring(cutOld));
                else
                {
                    nm = fullNew;
                    urls.setElementAt(url, i);
                }
                bmks.setElementAt(nm, i);
            }
        }
        save();
    }

    /**
     * This removes the entry curFolder+name, or the folder of that name with its children. The
     * index only advances when nothing is removed, because removal shifts the later elements down.
     */
    public void delete(String name)
    {
        String fullDel = curFolder+name;
        int i=0;
        while (i<bmks.size())
            if (((String)bmks.elementAt(i)).equals(fullDel) || ((String)bmks.elementAt(i)).startsWith(fullDel.concat("/")))
            {
                bmks.removeElementAt(i);
                urls.removeElementAt(i);
            }
            else
                i++;

        save();
    }

    public void renameFolder(int num)
    {
        selBmk = num;
        saveFolder = true;
        fldForm.setTitle("Переименовать папку");

        // The folder's entry is found by rebuilding its full path with the trailing '/';
        // extractName then strips curFolder and that slash, giving the name to prefill.
        int pos=bmks.indexOf(curFolder+bmkList.getString(num)+"/");
        if (pos!=-1)
        	fldName.setString(extractName((String)bmks.elementAt(pos)));
        else
        	fldName.setString("");

        webBrowser.show(fldForm);
    }

    private void editBmk(int num)
    {
        selBmk = num;
        saveFolder = false;
        bmkForm.setTitle("Редактировать закладку");
        bmkName.setString(bmkList.getString(num));
        int pos=bmks.indexOf(curFolder+bmkList.getString(num));
        if (pos!=-1)
        	bmkUrl.setString((String)urls.elementAt(pos));
        else
        	bmkUrl.setString("http://");

        webBrowser.show(bmkForm);
    }

    // file format: name and url alternate, each terminated by CR
    private void save()
    {
        // The whole file is built in memory first, with names and urls interleaved in index order
        // so load can pair them back up.
        String bufStr = "";
        for (int i=0; i< bmks.size(); i++)
        {
			bufStr = bufStr.concat((String)bmks.elementAt(i));
			bufStr = bufStr.concat(CR);
			bufStr = bufStr.concat((String)urls.elementAt(i));
			bufStr = bufStr.concat(CR);
		}

    	TFile f = new TFile();
	    int fd=0;
		try
		{
			if (TFile.exists(FILENAME) >= 0)
					TFile.delete(FILENAME);
		    fd=f.open(FILENAME);
		    // Encoded with TStringList.string2utf; load decodes with the matching utf2string.
		    byte[] buf = TStringList.string2utf(bufStr);
		    f.write(fd, buf, 0, buf.length);
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		finally
		{
			try {
				f.close(fd);
			} catch (Exception e) {
				System.out.println(e.toString());
			}
		}
    }

    /**
     * Reads the file into one buffer and splits the decoded text on CR. Fields alternate between
     * name and url, starting with a name. Text after the last CR is dropped.
     */
    public void load()
    {
		TFile f = new TFile();
		int fd=0;
		if (TFile.exists(FILENAME) >= 0)
		{
			try
			{
				fd=f.open(FILENAME);
				byte[] buf = new byte[f.length(fd)];
				f.read(fd, buf, 0, buf.length);
				String bufStr=TStringList.utf2string(buf);

				String word ="";
				boolean isName=true;
				char ch;
				for (int i=0; i< bufStr.length(); i++) 
				{
					ch = bufStr.charAt(i);
					if (ch != '\n')
					{
						if (ch == '\r') 
						{
							if (isName)
								bmks.addElement(word);
							else
								urls.addElement(word);
							word="";
							isName = !isName;
						}
						else
	    					word = word.concat(String.valueOf(ch)); 
					}
	    		}
			}
			catch (Exception e)
			{
				System.out.println(e.toString());
			}
			finally
			{
				try {
						f.close(fd);
				} catch ( Exception e ) {
						System.out.println(e.toString());
				}
			}
		}
    }    

    /**
     * A fresh yes/no form is built on each call; the yesC branch deletes whatever bmkList still
     * has selected.
     */
    public void messageBox(String title, String msg)
    {
        msgForm = new Form(title);
		msgForm.append(msg);

        msgForm.addCommand(yesC);
        msgForm.addCommand(noC);
        msgForm.setCommandListener(this);

		webBrowser.show(msgForm);
    }

    public void commandAction(Command c, Displayable s)
    {
        int i = bmkList.getSelectedIndex();

        if (c == List.SELECT_COMMAND)
        {
            // A folder is recognised by its icon being folderImg, as set in processList, not by
            // its name.
            if (i != -1)
                if (webBrowser.folderImg.equals(bmkList.getImage(i)))
                {
	                // Opening folder "b" from "a/" gives "a/b/".
	                curFolder = curFolder+bmkList.getString(i)+"/";
                    show();
                }
                else
                {
                    // i is reused as the index into bmks and urls found from the full path.
                    i=bmks.indexOf(curFolder+bmkList.getString(i));
                    System.out.println(i);
                    if (i != -1)
                    	    webBrowser.go((String)urls.elementAt(i), "", "GET", false);
                }
        }
        else if (c == backC)
        {
            if (curFolder.equals(""))
                webBrowser.show(null);
            else
            {
                // "a/b/" loses its last slash to become "a/b", then is cut after its last '/',
                // giving "a/". From "a/" no '/' remains, so -1+1 cuts to "".
                curFolder = curFolder.substring(0, curFolder.length()-1);
                curFolder = curFolder.substring(0,curFolder.lastIndexOf('/')+1);
                show();
            }
        }
	    else if (c == cancelC)
	    {
            show();
        }
        else if (c == addC)
        {
            newBmk("", webBrowser.getUrl());
        }
        else if (c == newfoldC)
        {
            newFolder();
        }
        else if (c == editC)
        {
            if (i != -1)
                if (webBrowser.folderImg.equals(bmkList.getImage(i)))
                    renameFolder(i);
                else
                    editBmk(i);
        }
        else if (c == deleteC)
        {
            if (i != -1)
                messageBox("Удалить", "Удалить "+bmkList.getString(i)+"?");
        }
        else if (c == yesC)
        {
            // delete turns the display name back into a full path with curFolder.
            if (i != -1)
            {
                delete(bmkList.getString(i));
                show();
            }
        }
        else if (c == noC)
        {
            show();
        }
        else if (c == saveC)
        {
	        // Set by the method that opened the form: selBmk -1 appends a new entry, otherwise the
	        // bmkList item at selBmk is renamed.
	        if (saveFolder)
            {
                if (selBmk == -1)
                {
                    // A new folder is stored as its own entry ending in '/' with an empty url.
                    bmks.addElement(curFolder+fldName.getString()+"/");
                    urls.addElement("");
                }
                else
                    rename(bmkList.getString(selBmk), fldName.getString(), "");
            }
            else
            {
                if (selBmk == -1)
                {
                    bmks.addElement(curFolder+bmkName.getString());
                    urls.addElement(bmkUrl.getString());
                }
                else
                    rename(bmkList.getString(selBmk), bmkName.getString(), bmkUrl.getString());
            }
            webBrowser.showWait();
            save();
            show();
        }
    }
}
