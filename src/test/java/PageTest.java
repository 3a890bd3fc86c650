/*
 * Drives WebBrowser through the Phone harness against local HTTP servers and phone files, checking
 * loading, links, scrolling, history, stopping, charsets, refresh and drawing. Each test makes its
 * own Phone.Server and calls Phone.start, which gives a fresh folder, then acts only through
 * commands, keys and list rows. Results are read from app fields, from server.requests, or from
 * Phone.page, which joins the text of the page items. Phone.key and Phone.select wait for any load
 * thread to end, so an assertion right after one of them sees the finished page, while
 * Phone.command alone does not wait.
 */
import static org.junit.Assert.*;

import java.nio.charset.Charset;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class PageTest {

	/**
	 * Key codes passed straight to the display's keyPressed; the direction and select keys are
	 * negative, while digits, '*' and '#' are passed as their char values.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

	static String message() {
		// The current screen must be a Form whose item 0 is a StringItem, as on error and about
		// screens; anything else fails the casts.
		return ((StringItem) ((Form) Phone.current()).get(0)).getText();
	}

	/** The navigation list opens on a Siemens keypad's left soft key, which the emulator's keypad lacks. */
	static void navigation(String row) throws Exception {
		// The key fields are set and dokey runs on the display's event thread through
		// callSerially, so they cannot race with key handling there; sync then waits for the list
		// screen that this queues before the row is looked up.
		Phone.display().getDisplay().callSerially(() -> {
			Phone.app.keyr = WebBrowser.LEFT_BUTTON;
			Phone.app.key = Canvas.FIRE;
			Phone.app.dokey();
		});
		Phone.sync();
		Phone.select(row);
	}

	static String longPage() {
		// A link to the anchor "end", forty numbered paragraphs, then the anchor itself, so the
		// page is tall enough for a page scroll of more than ten lines.
		StringBuilder html = new StringBuilder("<html><body><a href=\"#end\">Вниз</a>");
		for (int i = 1; i <= 40; i++) html.append("<p>Строка ").append(i);
		return html.append("<p><a name=\"end\">Конец</a></body></html>").toString();
	}

	@Test
	public void opensTypedUrls() throws Exception {
		Phone.Server server = new Phone.Server();
		// add returns the full URL, port included, since the server binds a free port.
		String url = server.add("/a.html", "<html><body>Привет, мир</body></html>");
		Phone.start();
		Phone.open(url);
		assertEquals("Привет, мир", Phone.page().trim());
		assertSame(Phone.app.webCanvas, Phone.current());

		// The file stub maps "0:/f.html" to folder "0" under Phone.root, so the drive folder is
		// made first; the bytes are windows-1251 with no charset given anywhere, and the page
		// still reads as "Файл".
		Phone.file("0").mkdir();
		Files.write(Phone.file("0/f.html").toPath(), "<html>Файл</html>".getBytes(Charset.forName("windows-1251")));
		Phone.open("file://0:/f.html");
		assertEquals("Файл", Phone.page().trim());
		// Loading the HTTP page in between proves that the bare drive form loads the file afresh
		// instead of leaving the last page on screen.
		Phone.open(url);
		Phone.open("0:/f.html");
		assertEquals("Файл", Phone.page().trim());

		Phone.open("0:/none.html");
		assertEquals("Файл не найден", message());
		// OK closes the error form first, because Phone.open looks for Открыть among the current
		// screen's commands.
		Phone.command("OK");
		// The server answers any path it was not given with 404.
		Phone.open(server.url("/none.html"));
		assertEquals("Ошибка", Phone.current().getTitle());
		assertEquals("HTTP 404: Not Found", message());
	}

	@Test
	public void followsLinksAndSavesWhatItCannotShow() throws Exception {
		Phone.Server server = new Phone.Server();
		server.add("/b.html", "<html>Вторая<br><img src=\"/pic.png\"></html>");
		// Three bytes served as image/png, which is enough for a download offer and is not a real
		// image.
		server.add("/pic.png", 200, "image/png", new byte[] {1, 2, 3});
		Phone.start();
		Phone.open(server.add("/a.html", "<html>Первая<br><a href=\"b.html\">Дальше</a>"));
		Phone.key(RIGHT);
		Phone.key(RIGHT);
		Phone.key(SELECT);
		assertTrue(Phone.page().startsWith("Вторая"));
		// '*' goes back to the first page, where DOWN and SELECT follow the link again.
		Phone.key('*');
		Phone.key(DOWN);
		Phone.key(SELECT);
		assertTrue(Phone.page().startsWith("Вторая"));
		Phone.key(DOWN);
		assertEquals(8, ((TItem) Phone.app.items.elementAt(Phone.app.curItem)).type);
		// Selecting the image opens the Загрузить form with its resolved URL in the first field,
		// while getUrl still gives the page, so nothing was navigated to.
		Phone.key(SELECT);
		assertEquals("Загрузить", Phone.current().getTitle());
		assertEquals(server.url("/pic.png"), ((TextField) ((Form) Phone.current()).get(0)).getString());
		assertEquals(server.url("/b.html"), Phone.app.getUrl());
	}

	@Test
	public void scrolls() throws Exception {
		Phone.Server server = new Phone.Server();
		Phone.start();
		Phone.open(server.add("/long.html", longPage()));
		// One line a key here: two DOWNs give startLine 2 and UP gives 1.
		Phone.key(DOWN);
		Phone.key(DOWN);
		assertEquals(2, Phone.app.startLine);
		Phone.key(UP);
		assertEquals(1, Phone.app.startLine);
		Phone.key(RIGHT);
		int page = Phone.app.startLine;
		assertTrue(page > 10);
		Phone.key(LEFT);
		assertTrue(Phone.app.startLine < page);
		Phone.key('0');
		Phone.type("50");
		Phone.command("OK");
		assertEquals(21, ((TItem) Phone.app.items.elementAt(Phone.app.startItem)).line);
		Phone.key(WebBrowser.CALL_BUTTON);
		String text = ((TextBox) Phone.current()).getString();
		// Either paragraph is accepted at the start of the copied text.
		assertTrue(text, text.startsWith("Строка 20") || text.startsWith("Строка 19"));
		Phone.command("Отмена");
		// '9' jumps to the end, so the last item, "Конец", is the first one shown.
		Phone.key('9');
		assertEquals("Конец", Phone.page().substring(Phone.page().length() - 5));
		assertEquals(Phone.app.items.size() - 1, Phone.app.startItem);
	}

	@Test
	public void goesBackForwardStopsAndRefreshes() throws Exception {
		Phone.Server server = new Phone.Server();
		String a = server.add("/a.html", "<html>Первая</html>");
		String b = server.add("/b.html", "<html>Вторая</html>");
		Phone.start();
		Phone.open(a);
		Phone.open(b);
		Phone.key('*');
		assertEquals("Первая", Phone.page().trim());
		// Going back made no new request: the two so far are a and b.
		assertEquals(2, server.requests.size());
		Phone.key('#');
		assertEquals("Вторая", Phone.page().trim());
		Phone.key('7');
		// '#' and '7' together add one request.
		assertEquals(3, server.requests.size());
		navigation("Назад");
		assertEquals("Первая", Phone.page().trim());
		navigation("Вперед");
		assertEquals("Вторая", Phone.page().trim());
		navigation("Обновить");
		assertEquals(4, server.requests.size());
		navigation("Перейти %");
		assertEquals("Перейти %", Phone.current().getTitle());
		Phone.command("Отмена");

		// Each answer now waits a second, so after 300 ms the load of c is still running when '1',
		// and later Стоп, is chosen; either way the second page stays.
		server.delay = 1000;
		Phone.command("Открыть");
		Phone.type(server.add("/c.html", "<html>Третья</html>"));
		Phone.command("OK");
		Thread.sleep(300);
		Phone.key('1');
		assertEquals("Вторая", Phone.page().trim());
		Phone.command("Открыть");
		Phone.type(server.url("/c.html"));
		Phone.command("OK");
		Thread.sleep(300);
		navigation("Стоп");
		assertSame(Phone.app.webCanvas, Phone.current());
		assertEquals("Вторая", Phone.page().trim());
	}

	@Test
	public void readsCharsets() throws Exception {
		Phone.Server koi = new Phone.Server(), utf = new Phone.Server();
		Phone.start();
		// The koi8-r charset in the header decides how the bytes are read.
		Phone.open(koi.add("/k.html", 200, "text/html; charset=koi8-r", "<html>Привет</html>".getBytes("KOI8-R")));
		assertEquals("Привет", Phone.page().trim());
		Phone.open(utf.add("/u.html", "<html>Ёлка</html>"));
		assertEquals("Ёлка", Phone.page().trim());
		// With KOI chosen under Кодировка, a page whose type names no charset is read as KOI8-R.
		Phone.command("Кодировка");
		Phone.mark("KOI", true);
		Phone.command("OK");
		Phone.open(utf.add("/k.html", 200, "text/html", "<html>Ещё</html>".getBytes("KOI8-R")));
		assertEquals("Ещё", Phone.page().trim());
	}

	@Test
	public void followsRefreshScrollsToNamesAndReadsTheCacheOnBack() throws Exception {
		Phone.Server server = new Phone.Server();
		server.add("/c.html", "<html>Третья</html>");
		Phone.start();
		Phone.open(server.add("/b.html", "<html><meta http-equiv=\"refresh\" content=\"0; url=/c.html\">Вторая</html>"));
		assertEquals("Третья", Phone.page().trim());
		Phone.open(server.add("/a.html", longPage()));
		Phone.key(DOWN);
		Phone.key(SELECT);
		assertEquals("Конец", ((TItem) Phone.app.items.elementAt(Phone.app.startItem)).text);
		// The requests are b, c through the zero-delay refresh, and a; following "#end" inside the
		// page adds none.
		assertEquals(3, server.requests.size());
		Phone.key('*');
		assertEquals("Третья", Phone.page().trim());
		// Back shows "Третья" with the count still at 3.
		assertEquals(3, server.requests.size());
	}

	@Test
	public void keepsItsOwnRules() throws Exception {
		Phone.Server server = new Phone.Server();
		// "Key-Open: 2" is written to the jad as an application property, after which '2' opens
		// the URL box.
		Phone.start("Key-Open: 2");
		Phone.open(server.add("/a.html", "<html>Первая</html>"));
		Phone.open(server.add("/b.html", "<html><a href=\"/a.html\">Ссылка</a> a&curren;b</html>"));
		Phone.key('*');
		// With this property set, '*' leaves page b on screen, whose text ends with &curren;
		// decoded to U+00A4.
		assertTrue(Phone.page(), Phone.page().endsWith("a\u00a4b"));
		Phone.key('2');
		assertEquals("URL", Phone.current().getTitle());
		Phone.command("Отмена");

		Phone.setting("Цвета", false);
		boolean blue = false;
		// A pixel counts as blue when its blue byte is above 0x80 and its green and red bytes are
		// below 0x80: 0x0000ff passes, 0xffffff fails.
		for (int p : Phone.screen()) blue |= (p & 0xff) > 0x80 && (p & 0xff00) < 0x8000 && (p & 0xff0000) < 0x800000;
		assertTrue("the first link is drawn in the link colour", blue);

		// A '>' in the text, and a line cut at the space that ends an item.
		String b = "b".repeat(60);
		Phone.open(server.add("/c.html", "<html>1 > 0 aaa <b>" + b + "</b></html>"));
		assertEquals("1 > 0 aaa" + b, Phone.page().trim());
	}
}
