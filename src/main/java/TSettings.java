/*
 * Presents the charset choice and the on/off browser options as two list screens and copies them
 * to and from fields on webBrowser. get pushes the browser's current values into both lists, set
 * applies the lists back to the browser, and save writes settings.ini, while load reads that file,
 * or falls back to defaults, and ends by calling set. The file holds the incoming and outgoing
 * traffic counters as 4-byte big-endian ints, then one byte with the charset list index and one
 * 0/1 byte per option. The option order in othernames, get, set and saveBuf must stay the same.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class TSettings implements CommandListener {

	public static final String FILENAME="settings.ini";

	public static final int CHARSET=0;
	public static final int OTHER=1;

	private List charsets,otherOpts;
	/**
	 * Option flags in othernames order, where index k maps to the webBrowser field at position k
	 * in get and set.
	 */
	private boolean[] otherOpt;
	private Command saveC=new Command("OK",Command.SCREEN,1);
	private Command cancelC=new Command("Отмена",Command.BACK,2);

	private String[] charnames;
	private boolean[] charflags;
	private String[] othernames={
					"Посылать как UTF-8",
					"Кеш",
					"Идентифицировать как MSIE",
					"Cookies",
					"Сохранять историю",
					"Хранить загрузки",
					"Изображения",
					"Цвета",
					"Слова",
					"Маленький шрифт",
	};
	/**
	 * One byte for the charset index plus one per option, 11 in all.
	 */
	private byte[] saveBuf=new byte[othernames.length+1];
	private byte[] saveInt=new byte[4];

	private WebBrowser webBrowser;

	public TSettings(WebBrowser wBrowser) {
		webBrowser=wBrowser;
		// Добавляем в начало UTF-8 и WIN
		charnames=new String[webBrowser.charset.charsets.length+2];
		charflags=new boolean[charnames.length];
		charnames[0]="UTF-8";
		charnames[1]="WIN";
		for (int i=0;i<charnames.length-2;i++)
			charnames[i+2]=webBrowser.charset.charsets[i];
		otherOpt=new boolean[othernames.length];
		charsets=new List("Кодировка",Choice.EXCLUSIVE,charnames,null);
		otherOpts=new List("Настройки",Choice.MULTIPLE,othernames,null);
		charsets.addCommand(saveC);
		charsets.addCommand(cancelC);
		charsets.setCommandListener(this);
		otherOpts.addCommand(saveC);
		otherOpts.addCommand(cancelC);
		otherOpts.setCommandListener(this);
	}

	public void show(int mod) {
		webBrowser.showWait();
		get();
		// Any other mod shows no list.
		switch (mod) {
			case CHARSET: webBrowser.show(charsets); break;
			case OTHER: webBrowser.show(otherOpts); break;
		}
	}

	public void get() {
		// Текущие значения в List
		otherOpt[0]=webBrowser.sendUTF8;
		otherOpt[1]=webBrowser.useCache;
		otherOpt[2]=webBrowser.useMSIE;
		otherOpt[3]=webBrowser.useCookies;
		otherOpt[4]=webBrowser.storeHistory;
		otherOpt[5]=webBrowser.storeDownloads;
		otherOpt[6]=webBrowser.useImages;
		otherOpt[7]=webBrowser.useColors;
		otherOpt[8]=webBrowser.useWords;
		otherOpt[9]=webBrowser.smallFont;
		// Определяем, какая кодировка выбрана
		for (int i=0;i<charflags.length;i++) charflags[i]=false;
		// Index 0 is flagged only from htmlLoader.isUTF8, the name search starts at 1, and if no
		// name matches then no flag is set.
		if (!webBrowser.htmlLoader.isUTF8) {
			String tmpName=webBrowser.charset.getName();
			for (int i=1;i<charnames.length;i++) {
				if (charnames[i].equals(tmpName)) {
					charflags[i]=true;
					break;
				}
			}
		} else
			charflags[0]=true;
		charsets.setSelectedFlags(charflags);
		otherOpts.setSelectedFlags(otherOpt);
	}

	public void set() {
		String tmpName="";
		// With nothing selected, getSelectedIndex gives -1, the array access throws, and the
		// charset falls back to WIN.
		try {tmpName=charnames[charsets.getSelectedIndex()];}
		catch (Exception e) {tmpName="WIN";}
		webBrowser.charset.set(tmpName);
		otherOpts.getSelectedFlags(otherOpt);
		webBrowser.sendUTF8=otherOpt[0];
		webBrowser.useCache=otherOpt[1];
		webBrowser.useMSIE=otherOpt[2];
		webBrowser.useCookies=otherOpt[3];
		webBrowser.storeHistory=otherOpt[4];
		webBrowser.storeDownloads=otherOpt[5];
		webBrowser.useImages=otherOpt[6];
		webBrowser.useColors=otherOpt[7];
		webBrowser.useWords=otherOpt[8];
		webBrowser.smallFont=otherOpt[9];
		// Runs after smallFont is assigned, so it sees the new value.
		webBrowser.setFont();
	}

	public void load() {
		// По умолчанию
		saveBuf[0]=1;
		saveBuf[1]=1;
		saveBuf[2]=1;
		saveBuf[3]=0;
		saveBuf[4]=0;
		saveBuf[5]=0;
		saveBuf[6]=0;
		saveBuf[7]=1;
		saveBuf[8]=1;
		saveBuf[9]=1;
		saveBuf[10]=1;
		TFile f=new TFile();
		int fd=0;
		// The read order must match save: incoming traffic, outgoing traffic, then saveBuf.
		if (TFile.exists(FILENAME) >= 0) {
			try {
				fd=f.open(FILENAME);
				f.read(fd,saveInt,0,saveInt.length);
				webBrowser.htmlLoader.inTraffic=concatInt(saveInt);
				f.read(fd,saveInt,0,saveInt.length);
				webBrowser.htmlLoader.outTraffic=concatInt(saveInt);
				f.read(fd,saveBuf,0,saveBuf.length);
				saveInt=new byte[4];
			} catch (Exception e) {
				System.out.println(e.toString());
			} finally {
				try {f.close(fd);}
				catch (Exception e) {System.out.println(e.toString());}
			}
		}
		// Расшифровываем
		charsets.setSelectedIndex(Math.min(saveBuf[0],charnames.length-1),true);
		for (int i=1;i<=otherOpt.length;i++)
			otherOpt[i-1]=(saveBuf[i]==1);
		otherOpts.setSelectedFlags(otherOpt);
		set();
	}

	public byte[] splitInt(int i) {
		byte[] b=new byte[4];
		// Big-endian split: 300 becomes 0, 0, 1, 44.
		b[0]=(byte)(i>>24);
		b[1]=(byte)(i>>16);
		b[2]=(byte)(i>>8);
		b[3]=(byte)i;
		return b;
	}

	public int concatInt(byte[] b) {
		// The lower bytes are masked because Java bytes are signed, so 200 stored as -56 would
		// otherwise fill the upper bits with ones; b[0] needs no mask since the shift by 24 pushes
		// those bits out. 0, 0, 1, 44 gives 256 + 44 = 300.
		return (b[0]<<24) |
		       ((b[1]&0xFF)<<16) |
		       ((b[2]&0xFF)<<8) |
			   (b[3]&0xFF);
	}

	public void save() {
		saveBuf[0]=(byte)charsets.getSelectedIndex();
		otherOpts.getSelectedFlags(otherOpt);
		for (int i=1;i<=otherOpt.length;i++)
			if (otherOpt[i-1]) saveBuf[i]=1;
			else saveBuf[i]=0;
		TFile f=new TFile();
		int fd=0;
			try {
				// An existing file is deleted before it is opened, and the fields are written in
				// the order that load reads them.
				if (TFile.exists(FILENAME) >= 0)
					TFile.delete(FILENAME);
				fd=f.open(FILENAME);
				saveInt=splitInt(webBrowser.htmlLoader.inTraffic);
				f.write(fd,saveInt,0,saveInt.length);
				saveInt=splitInt(webBrowser.htmlLoader.outTraffic);
				f.write(fd,saveInt,0,saveInt.length);
				f.write(fd,saveBuf,0,saveBuf.length);
			} catch (Exception e) {
				System.out.println(e.toString());
			} finally {
				try {f.close(fd);}
				catch (Exception e) {System.out.println(e.toString());}
			}
	}

	public void commandAction(Command c,Displayable s) {
		if (c==saveC) {
			webBrowser.showWait();
			set();
			save();
			webBrowser.show(null);
		}
		else if (c==cancelC) {
			// The lists go back to the applied values, which save reads on exit.
			get();
			webBrowser.show(null);
		}
	}
}
