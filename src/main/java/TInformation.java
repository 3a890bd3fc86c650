/*
 * Builds a read-only Информация form from the HtmlLoader's traffic, type, size and image counters,
 * the browser's current URL and the runtime's free memory, shows it through WebBrowser.show, and
 * hands any command on it back to WebBrowser.show(null).
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * The Информация screen: the traffic in and out, the current page's URL, type, size and image
 * count, and free memory.
 */
public class TInformation implements CommandListener {

	private WebBrowser webBrowser;
	private Command backC=new Command("Назад",Command.BACK,1);

	public TInformation(WebBrowser wBrowser) {
		webBrowser=wBrowser;
	}

	/**
	 * A new Form is built on each call, so the figures are read once, when it opens, and are not
	 * refreshed while it is on screen.
	 */
	public void show() {
		HtmlLoader loader=webBrowser.htmlLoader;
		Form form=new Form("Информация");
		form.append(new StringItem("Принято: ",loader.inTraffic+" байт"));
		form.append(new StringItem("Отправлено: ",loader.outTraffic+" байт"));
		form.append(new StringItem("URL: ",webBrowser.getUrl()));
		form.append(new StringItem("Тип: ",loader.type));
		form.append(new StringItem("Размер: ",loader.kbCount+" Kb"));
		form.append(new StringItem("Изображений: ",Integer.toString(loader.imageCount)));
		form.append(new StringItem("Свободно памяти: ",webBrowser.runtime.freeMemory()+" байт"));
		form.addCommand(backC);
		form.setCommandListener(this);
		webBrowser.show(form);
	}

	/**
	 * Any command on this form ends here; backC is the only one added.
	 */
	public void commandAction(Command c, Displayable d) {
		webBrowser.show(null);
	}
}
