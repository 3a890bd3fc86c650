import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Browses the phone's folders, from drive down: picks a page to open into the URL box, or, when
 * saving, the folder that the file name of the save form goes into. Back from the drive's top
 * returns to the screen that the browser was made for.
 */
public class TFileBrowser implements CommandListener {

	/**
	 * The top folder. Paths here are built by plain concatenation, so every folder string ends
	 * with '/'.
	 */
	public String drive="0:/";

	private WebBrowser webBrowser;
	private Displayable parent;
	/**
	 * The TextBox or TextField that receives the path.
	 */
	private Object field;
	private boolean saving;
	private String folder;
	private List fileList;
	private Command selectC=new Command("Выбрать",Command.SCREEN,1);
	private Command backC=new Command("Назад",Command.BACK,2);

	public TFileBrowser(WebBrowser wBrowser, Displayable d) {
		webBrowser=wBrowser;
		parent=d;
	}

	public void open(Object f, boolean save) {
		field=f;
		saving=save;
		folder=drive;
		processList();
	}

	/**
	 * A new List is built on each visit. If listing throws, whatever was appended so far is still
	 * shown, with its commands.
	 */
	private void processList() {
		fileList=new List(folder,Choice.IMPLICIT);
		try {
			String[] names=TFile.list(folder);
			for (int i=0;names!=null && i<names.length;i++) {
				String nm=names[i].toUpperCase();
				Image img=null;
				// folder already ends with '/', so no separator is added.
				if (TFile.isDirectory(folder+names[i])) img=webBrowser.folderImg;
				else if (nm.endsWith(".HTM") || nm.endsWith(".HTML") || nm.endsWith(".WML")) img=webBrowser.htmlImg;
				else if (nm.endsWith(".PNG") || nm.endsWith(".JPG") || nm.endsWith(".GIF") || nm.endsWith(".BMP")) img=webBrowser.pictureImg;
				fileList.append(names[i],img);
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		if (saving) fileList.addCommand(selectC);
		fileList.addCommand(backC);
		fileList.setCommandListener(this);
		webBrowser.show(fileList);
	}

	private String getPath() {
		if (field instanceof TextBox) return ((TextBox)field).getString();
		return ((TextField)field).getString();
	}

	private void setPath(String path) {
		if (field instanceof TextBox) ((TextBox)field).setString(path);
		else ((TextField)field).setString(path);
		webBrowser.show(parent);
	}

	public void commandAction(Command c, Displayable d) {
		if (c==List.SELECT_COMMAND) {
			int i=fileList.getSelectedIndex();
			// -1 when the list is empty.
			if (i==-1) return;
			String path=folder+fileList.getString(i);
			try {
				if (TFile.isDirectory(path)) {
					// Only folders are entered. In saving mode a file selection does nothing, and
					// the folder is taken with Выбрать.
					folder=path+"/";
					processList();
				}
				else if (!saving) setPath("file://"+path);
			} catch (Exception e) {
				System.out.println(e.toString());
			}
		}
		else if (c==selectC) setPath(folder+extractFileName(getPath()));
		else if (c==backC) {
			if (folder.equals(drive)) webBrowser.show(parent);
			else {
				// The trailing '/' is cut first, or extractFileDir would return the same folder:
				// "0:/site/" becomes "0:/site", then "0:/".
				folder=extractFileDir(folder.substring(0,folder.length()-1));
				processList();
			}
		}
	}

	/**
	 * What follows the last '/'.
	 */
	public static String extractFileName(String path) {
		return path.substring(path.lastIndexOf('/')+1);
	}

	/**
	 * Up to and including the last '/'.
	 */
	public static String extractFileDir(String path) {
		return path.substring(0,path.lastIndexOf('/')+1);
	}
}
