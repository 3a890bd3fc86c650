/*
 * Checks the Информация screen's figures for a loaded page, and that settings and traffic counters
 * survive exit and restart. Each test starts fresh, acts through Phone commands and list marks,
 * and reads WebBrowser fields directly.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class SettingsTest {

	static String info(int index) {
		// Reads a StringItem at this index of the current Form.
		return ((StringItem) ((Form) Phone.current()).get(index)).getText();
	}

	@Test
	public void showsThePagesInformation() throws Exception {
		Phone.Server server = new Phone.Server();
		// Two images, then "text " until the body is a little over 2100 bytes, which the screen
		// shows as 2 Kb.
		StringBuilder html = new StringBuilder("<html><img src=\"a.png\"> <img src=\"b.png\">");
		while (html.length() < 2100) html.append("text ");
		String url = server.add("/a.html", html.append("</html>").toString());
		Phone.start();
		Phone.open(url);
		Phone.command("Информация");
		assertEquals(Phone.app.htmlLoader.inTraffic + " байт", info(0));
		assertTrue(Phone.app.htmlLoader.inTraffic >= 2100);
		assertEquals(url, info(2));
		assertEquals("text/html; charset=utf-8", info(3));
		assertEquals("2 Kb", info(4));
		assertEquals("2", info(5));
		Phone.command("Назад");
		assertSame(Phone.app.webCanvas, Phone.current());
	}

	@Test
	public void appliesAndKeepsTheSettings() throws Exception {
		Phone.Server server = new Phone.Server();
		Phone.start();
		// Cookies is marked but cancelled, so useCookies stays false, before and after a restart.
		Phone.command("Настройки");
		Phone.mark("Cookies", true);
		Phone.command("Отмена");
		assertFalse(Phone.app.useCookies);
		Phone.open(server.add("/a.html", "<html><img src=\"a.png\">Текст</html>"));
		int in = Phone.app.htmlLoader.inTraffic, out = Phone.app.htmlLoader.outTraffic;
		Phone.exit();
		// A restart on the same folder keeps the traffic counters and settings.
		Phone.restart();
		assertFalse(Phone.app.useCookies);
		assertEquals(in, Phone.app.htmlLoader.inTraffic);
		assertEquals(out, Phone.app.htmlLoader.outTraffic);

		Phone.command("Настройки");
		Phone.mark("Маленький шрифт", false);
		Phone.mark("Изображения", false);
		Phone.command("OK");
		assertEquals(Font.SIZE_MEDIUM, Phone.app.webFont.getSize());
		// The query makes this a different URL from the first load; with images off, none are
		// counted.
		Phone.open(server.url("/a.html?again"));
		assertEquals(0, Phone.app.htmlLoader.imageCount);
		Phone.exit();
		Phone.restart();
		assertFalse(Phone.app.smallFont || Phone.app.useImages);
	}
}
