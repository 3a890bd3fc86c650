/*
 * Exercises the save form end to end against a local test server: a plain download, a Быстро one,
 * resuming a part with a Range header, a 404, a server that ignores Range, and a download started
 * while a slow page loads. A second test browses the phone's folders through TFileBrowser to open
 * a local page and to pick the folder a download goes into. Saved files are compared byte by byte
 * with what the server sent.
 */
import static org.junit.Assert.*;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class DownloadTest {

	/**
	 * In the save form field 0 is the URL and field 1 the target path.
	 */
	static String field(int index) {
		return ((TextField) ((Form) Phone.current()).get(index)).getString();
	}

	/**
	 * These tests use group 2 for resuming a part file and group 3 for Быстро.
	 */
	static void choose(int group, int index) {
		((ChoiceGroup) ((Form) Phone.current()).get(group)).setSelectedIndex(index, true);
	}

	/**
	 * Starts the download, waits for it, expects the done message and dismisses it.
	 */
	static void download() throws Exception {
		Phone.command("Скачать");
		Phone.waitLoaded();
		assertEquals("Загрузка завершена", PageTest.message());
		Phone.command("OK");
	}

	static byte[] read(String name) throws Exception {
		return Files.readAllBytes(Phone.file(name).toPath());
	}

	@Test
	public void savesFiles() throws Exception {
		Phone.Server server = new Phone.Server();
		StringBuilder html = new StringBuilder("<html>");
		while (html.length() < 3000) html.append("Строка ");
		byte[] page = html.append("</html>").toString().getBytes("UTF-8");
		String url = server.add("/dir/page.html", 200, "text/html; charset=utf-8", page);
		Phone.start();
		Phone.open(url);
		Phone.command("Сохранить");
		assertEquals(url, field(0));
		// The default target is the drive 0:/ plus the file name from the URL.
		assertEquals("0:/page.html", field(1));
		download();
		// Phone.file maps the phone path 0:/page.html to the host file 0/page.html.
		assertArrayEquals(page, read("0/page.html"));

		Phone.command("Сохранить");
		choose(3, 0);
		Phone.field(1, "0:/fast.html");
		download();
		assertArrayEquals(page, read("0/fast.html"));

		// The part lacks the last 1000 bytes; for a page of L bytes the resume must ask for bytes
		// from L-1000 on.
		Files.write(Phone.file("0/part.html").toPath(), Arrays.copyOf(page, page.length - 1000));
		Phone.command("Сохранить");
		Phone.field(1, "0:/part.html");
		choose(2, 0);
		download();
		assertArrayEquals(page, read("0/part.html"));
		// With L bytes in the page the header reads bytes=(L-1000)-, an open-ended range.
		assertEquals("bytes=" + (page.length - 1000) + "-", server.headers.get(server.headers.size() - 1).getFirst("Range"));

		Phone.command("Сохранить");
		Phone.field(0, server.url("/none.bin"));
		Phone.command("Скачать");
		Phone.waitLoaded();
		// A missing file ends with the HTTP status and reason shown instead of the done message.
		assertEquals("HTTP 404: Not Found", PageTest.message());
		Phone.command("OK");

		// A server that ignores Range sends the whole file again, which is not added to the part.
		String slow = server.addSlow("/slow.html", page);
		Phone.command("Сохранить");
		Phone.field(0, slow);
		Phone.field(1, "0:/part.html");
		choose(2, 0);
		// The 1000-byte part is written just before Скачать, after the form is filled.
		Files.write(Phone.file("0/part.html").toPath(), Arrays.copyOf(page, 1000));
		Phone.command("Скачать");
		Phone.waitLoaded();
		assertEquals("Сервер не поддерживает докачки", PageTest.message());
		// The whole body from the server is not added, so the part is still its first 1000 bytes.
		assertArrayEquals(Arrays.copyOf(page, 1000), read("0/part.html"));
		Phone.command("OK");

		// Быстро goes on after a read shorter than its buffer, and a download stops the page that loads.
		Phone.command("Открыть");
		Phone.type(server.addSlow("/slow2.html", page));
		Phone.command("OK");
		// Gives slow2 time to start loading before the save form is opened.
		Thread.sleep(300);
		Phone.command("Сохранить");
		Phone.field(0, slow);
		Phone.field(1, "0:/slow.html");
		((ChoiceGroup) ((Form) Phone.current()).get(2)).setSelectedIndex(0, false);
		choose(3, 0);
		download();
		assertArrayEquals(page, read("0/slow.html"));
	}

	@Test
	public void browsesThePhonesFolders() throws Exception {
		Phone.Server server = new Phone.Server();
		Phone.start();
		Phone.file("0/site").mkdirs();
		Files.write(Phone.file("0/site/index.html").toPath(), "<html>Локальная</html>".getBytes(Charset.forName("windows-1251")));
		Files.write(Phone.file("0/notes.txt").toPath(), new byte[] {1});
		Phone.command("Открыть");
		Phone.command("Обзор...");
		List list = (List) Phone.current();
		assertEquals("0:/", list.getTitle());
		Phone.select("site");
		// The only entry in site is index.html, which gets htmlImg because its upper-cased name
		// ends in .HTML.
		assertSame(Phone.app.htmlImg, ((List) Phone.current()).getImage(0));
		Phone.command("Назад");
		// Entries come in the order TFile.list returns, so the row of site is looked up; notes.txt
		// matches no extension and gets no image.
		assertSame(Phone.app.folderImg, ((List) Phone.current()).getImage(ListsTest.rows().startsWith("site") ? 0 : 1));
		Phone.command("Назад");
		// Back at the drive's top returns to the URL box the browser was made for.
		assertEquals("URL", Phone.current().getTitle());
		Phone.command("Обзор...");
		Phone.select("site");
		Phone.select("index.html");
		assertEquals("file://0:/site/index.html", ((TextBox) Phone.current()).getString());
		Phone.command("OK");
		Phone.waitLoaded();
		assertEquals("Локальная", Phone.page().trim());

		byte[] page = "<html>Сеть</html>".getBytes("UTF-8");
		Phone.open(server.add("/page.html", 200, "text/html; charset=utf-8", page));
		Phone.command("Сохранить");
		Phone.command("Сохранить в...");
		Phone.select("site");
		// Выбрать joins the folder with the file name from field 1: 0:/page.html becomes
		// 0:/site/page.html.
		Phone.command("Выбрать");
		assertEquals("0:/site/page.html", field(1));
		download();
		assertArrayEquals(page, read("0/site/page.html"));
	}
}
