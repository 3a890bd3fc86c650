/*
 * Keeps text notes in memo.ini and lets the user list, create, edit and delete them. The list
 * screen is rebuilt from the file on every show, and each row's position equals the note's index
 * in memo.strings, which edit and delete rely on. sel carries the note being edited from edit to
 * the save command, with -1 meaning a new note.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class TMemo implements CommandListener {

	public static final String FILENAME="memo.ini";
	/**
	 * SIZE is the text box's character limit, and LENGTH is how much of each note the list
	 * previews.
	 */
	public static final int SIZE=512;
	public static final int LENGTH=12;

	private WebBrowser webBrowser;

	private List memoList;
	private Command newC=new Command("Новая",Command.SCREEN,1);
	private Command deleteC=new Command("Удалить",Command.SCREEN,2);
	private Command backC=new Command("Назад",Command.BACK,3);
	private Command saveC=new Command("Сохранить",Command.SCREEN,1);
	private Command cancelC=new Command("Отмена",Command.SCREEN,2);
	private int sel=-1;
	private TStringList memo;
	private TextBox text;

	public TMemo(WebBrowser wBrowser) {
		webBrowser=wBrowser;
		memo=new TStringList(true);
		// Read now, so that a note saved from the page before the list is opened is added to them.
		memo.loadFromFile(FILENAME);
		text=new TextBox("Текст","",SIZE,TextField.ANY);
		text.addCommand(saveC);
		text.addCommand(cancelC);
		text.setCommandListener(this);
	}

	public void show() {
		webBrowser.showWait();
		processList();
	}

	private void processList() {
		// Reloaded on every show so that the list matches what is stored in the file.
		memo.loadFromFile(FILENAME);
		memoList=new List("Заметки",Choice.IMPLICIT);
		for (int i=0;i<memo.strings.size();i++) {
			String s=(String)memo.strings.elementAt(i);
			// A 20-character note appears as its first 12 characters followed by ..., while notes
			// of 12 characters or fewer appear whole.
			if (s.length()>LENGTH) s=s.substring(0,LENGTH)+"...";
			memoList.append(s,null);
		}
		memoList.addCommand(newC);
		memoList.addCommand(deleteC);
		memoList.addCommand(backC);
		memoList.setCommandListener(this);
		webBrowser.show(memoList);
	}

	public void addMemo(String t) {
		// Appends and writes the file at once.
		memo.strings.addElement(t);
		memo.saveToFile(FILENAME);
	}

	private void edit(int num) {
		sel=num;
		if (sel==-1)
			text.setString("");
		else
			text.setString((String)memo.strings.elementAt(sel));
		webBrowser.show(text);
	}

	public void commandAction(Command c,Displayable d) {
		// Read before the dispatch; the save and cancel commands from the text box don't use it.
		int i=memoList.getSelectedIndex();
		if (c==List.SELECT_COMMAND) edit(i);
		else if (c==newC) edit(-1);
		else if (c==deleteC) {
			// With no row selected the index is -1 and nothing is deleted.
			if (i!=-1) {
				memo.strings.removeElementAt(i);
				memo.saveToFile(FILENAME);
				show();
			}
		}
		else if (c==backC) webBrowser.show(null);
		else if (c==saveC) {
			// A new note is appended, otherwise the note opened by edit is replaced in place; show
			// then reloads and redraws the list.
			if (sel==-1)
				addMemo(text.getString());
			else {
				memo.strings.setElementAt(text.getString(),sel);
				memo.saveToFile(FILENAME);
			}
			show();
		}
		else if (c==cancelC) webBrowser.show(memoList);
	}
}
