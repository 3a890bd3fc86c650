/*
 * Collects a URL and a target file name, passes them to webBrowser.downloadFile, and keeps a
 * history of past downloads. saveForm is the entry screen. The history list and the detail form
 * branch off it, and okC copies a chosen entry back into saveForm. History lives in a TStringList
 * as flat triples of date, url and file name; it is saved to download.ini after each change and
 * reloaded whenever the list is built. A single listener serves all three screens and tells them
 * apart only by the command.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class TDownload implements CommandListener
{
    public static final String FILENAME = "download.ini";
    /**
     * At most this many entries are kept, three strings each; then the oldest entry is dropped.
     */
    public static final int MAX_HISTORY = 10;

    WebBrowser webBrowser;

	private Form saveForm;
    private Form historyForm;

    private StringItem dateLb;
    private StringItem urlLb;
    private StringItem fileLb;
	
    private TextField urlSave;
    private TextField fileName;
	private ChoiceGroup downloadOpt;
	private ChoiceGroup resume;

    private Command getC = new Command("Скачать", Command.SCREEN, 1);
    private Command savetoC = new Command("Сохранить в...", Command.SCREEN, 2);
    private Command historyC = new Command("История", Command.SCREEN, 3);
    private Command cancelC = new Command("Отмена", Command.BACK, 4);

    private Command backC = new Command("Назад", Command.SCREEN, 1);
    private Command clearC = new Command("Отчистить", Command.SCREEN, 2);

    private Command okC = new Command("OK", Command.SCREEN, 1);
    private Command backhistC = new Command("Назад", Command.SCREEN, 2);

	private String loadUrl;
	private String saveName;
	private boolean reload = true;

	/**
	 * Selection flags for the exclusive downloadOpt group: index 0 is the fast option, index 1 the
	 * reliable one, and show sets exactly one of them.
	 */
	private boolean loadOpt[] = new boolean[2];

	private TStringList stringList;
    private TFileBrowser fileBrowser;
    private List historyList;

    public TDownload(WebBrowser wBrowser) 
    {
        webBrowser = wBrowser;

        saveForm = new Form("Загрузить");
        fileBrowser = new TFileBrowser(webBrowser, saveForm);

        downloadOpt = new ChoiceGroup("Опции загрузки:", Choice.EXCLUSIVE);
        resume = new ChoiceGroup("", Choice.MULTIPLE);
        resume.append("Докачка", null);

        urlSave = new TextField("URL:", "", 255, TextField.URL);
        fileName = new TextField("Сохранить как:", fileBrowser.drive, 255, TextField.ANY);

		saveForm.addCommand(getC);
        saveForm.addCommand(savetoC);
        saveForm.addCommand(historyC);
		saveForm.addCommand(cancelC);
	
        saveForm.append(urlSave);
		saveForm.append(fileName);

        downloadOpt.append("Быстро", null);
        downloadOpt.append("Надежно", null);
        
        saveForm.append(resume);
        saveForm.append(downloadOpt);
        
        saveForm.setCommandListener(this);

        historyForm = new Form("История");
        dateLb = new StringItem("Дата", "");
        urlLb = new StringItem("URL", "");
        fileLb = new StringItem("Файл", "");
        
        historyForm.append(dateLb);
        historyForm.append(urlLb);
        historyForm.append(fileLb);
        
        historyForm.addCommand(okC);
        historyForm.addCommand(backhistC);
        historyForm.setCommandListener(this);

        stringList = new TStringList(false);
        stringList.loadFromFile(FILENAME);
    }

    /**
     * Refreshes the form from the current page. The file name keeps the directory part that
     * TFileBrowser.extractFileDir finds in the field and appends the name extractFileName takes
     * from the URL.
     */
    public void show() 
    {
	    webBrowser.showWait();

	    loadUrl = webBrowser.getUrl();
	    urlSave.setString(loadUrl);
	    fileName.setString(TFileBrowser.extractFileDir(fileName.getString())+TFileBrowser.extractFileName(loadUrl));

		loadOpt[0] = webBrowser.fastLoad;
		loadOpt[1] = !loadOpt[0];
		downloadOpt.setSelectedFlags(loadOpt);
      
        webBrowser.show(saveForm);
    }

    // each history entry takes three strings: date, url, file name
    private void addHistory(String date, String url, String name)
    {
        // Nothing is recorded unless storeDownloads is on. With MAX_HISTORY 10 the list holds at
        // most 30 strings, so an eleventh entry first removes index 0 three times, dropping the
        // oldest date, url and name together.
        if (webBrowser.storeDownloads)
        {
            if (stringList.strings.size() >= 3*MAX_HISTORY)
            {
                stringList.strings.removeElementAt(0);
                stringList.strings.removeElementAt(0);
                stringList.strings.removeElementAt(0);
            }
            stringList.strings.addElement(date);
            stringList.strings.addElement(url);
            stringList.strings.addElement(name);
            stringList.saveToFile(FILENAME);
        }
    }

    private void processHistoryList()
    {
        webBrowser.showWait();
        historyList = new List("История", Choice.IMPLICIT);
		stringList.loadFromFile(FILENAME);
        if (stringList.strings.size() > 0)
            for (int i=0; i<stringList.strings.size(); i=i+3)
                historyList.append(TFileBrowser.extractFileName((String)stringList.strings.elementAt(i+2)), null);
            
        historyList.addCommand(backC);
        historyList.addCommand(clearC);
        historyList.setCommandListener(this);
        webBrowser.show(historyList);
    }

    public void commandAction(Command c, Displayable s) 
    {
        if (c == getC)
        {
		    loadUrl = urlSave.getString();
		    saveName = fileName.getString();
			addHistory(webBrowser.getDateTime(), loadUrl, saveName);
            // The history entry is stored before the download starts; a selected index of 0 in
            // downloadOpt becomes the fast flag.
            webBrowser.downloadFile(loadUrl, saveName, downloadOpt.getSelectedIndex()==0, resume.isSelected(0));
		}
		else if (c == savetoC)
        {
            fileBrowser.open(fileName, true);
        }
        else if (c == cancelC)
        {
            webBrowser.show(null);
        }
        else if (c == historyC)
        {
            processHistoryList();
        }
        else if (c == List.SELECT_COMMAND)
        {
            int i = historyList.getSelectedIndex();
            if (i != -1)
            {
                // Maps row i back to strings 3*i through 3*i+2, the layout processHistoryList
                // used.
                i=i*3;
                dateLb.setText((String)stringList.strings.elementAt(i));
                urlLb.setText((String)stringList.strings.elementAt(i+1));
                fileLb.setText((String)stringList.strings.elementAt(i+2));
                webBrowser.show(historyForm);
            }
        }
        else if (c == backC)
        {
            webBrowser.show(saveForm);
        }
        else if (c == clearC)
        {
            // The emptied list is saved at once and the screen rebuilt, so file and display stay
            // in step.
            stringList.strings.removeAllElements();
            stringList.saveToFile(FILENAME);
            processHistoryList();
        }
        else if (c == okC)
        {
            // Copies the shown entry into the download form so it can be fetched again.
            urlSave.setString(urlLb.getText());
            fileName.setString(fileLb.getText());
            webBrowser.show(saveForm);
        }
        else if (c == backhistC)
        {
            webBrowser.show(historyList);
        }
	}
}
