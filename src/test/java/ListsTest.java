/*
 * Checks the notes, history and download history lists, each across a restart. Notes keep
 * multi-line text and show long entries cut short; history keeps pages while its setting is on and
 * survives clearing the cache; download history keeps only the latest entries. rows() reads the
 * shown List as entries joined by "|".
 */
import static org.junit.Assert.*;

import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class ListsTest {

	/**
	 * Gives "" for an empty list.
	 */
	static String rows() {
		List list = (List) Phone.current();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.size(); i++) s.append(i == 0 ? "" : "|").append(list.getString(i));
		return s.toString();
	}

	@Test
	public void keepsNotes() throws Exception {
		Phone.start();
		Phone.command("Заметки");
		// Deleting with nothing marked leaves the Заметки list on screen.
		Phone.command("Удалить");
		assertEquals("Заметки", Phone.current().getTitle());
		Phone.command("Новая");
		// The line break survives saving because notes are a multi-line TStringList, whose entries
		// end with a zero char.
		Phone.type("Хлеб №2\nсыр");
		Phone.command("Сохранить");
		Phone.command("Новая");
		Phone.type("Лишняя");
		Phone.command("Сохранить");
		Phone.select("Лишняя");
		Phone.type("Ненужная заметка");
		Phone.command("Сохранить");
		// Long text is cut to its first 12 chars plus "...": "Ненужная зам" is 12 chars, while the
		// 11-char first note is shown whole.
		assertEquals("Хлеб №2\nсыр|Ненужная зам...", rows());
		Phone.mark("Ненужная зам...", true);
		Phone.command("Удалить");
		Phone.command("Назад");
		Phone.exit();

		Phone.restart();
		Phone.open(new Phone.Server().add("/a.html", "<html>Текст <input name=\"q\"></html>"));
		Phone.key(PageTest.DOWN);
		Phone.key(PageTest.SELECT);
		Phone.type("Из поля");
		Phone.command("Сохранить");
		Phone.command("Отмена");
		// Сохранить in the field editor and then the call key on the page each offer a new note;
		// they are saved as Из поля and the page text Текст.
		Phone.key(WebBrowser.CALL_BUTTON);
		Phone.command("Сохранить");
		Phone.command("Отмена");
		Phone.command("Заметки");
		assertEquals("Хлеб №2\nсыр|Из поля|Текст ", rows());
		Phone.select("Хлеб №2\nсыр");
		assertEquals("Хлеб №2\nсыр", ((TextBox) Phone.current()).getString());
	}

	@Test
	public void keepsHistory() throws Exception {
		Phone.Server server = new Phone.Server();
		Phone.start();
		Phone.setting("Сохранять историю", true);
		Phone.open(server.add("/a.html", "<html>Первая</html>"));
		Phone.open(server.add("/c.html", "<html>Третья</html>"));
		Phone.open(server.add("/d.html", "<html>Четвертая</html>"));
		// Two presses go back to a.html; opening b.html from there drops c and d, as the expected
		// rows show.
		Phone.key('*');
		Phone.key('*');
		Phone.open(server.add("/b.html", "<html>Вторая</html>"));
		Phone.exit();
		Phone.restart();
		Phone.command("История");
		assertEquals(server.url("/a.html") + "|" + server.url("/b.html"), rows());
		Phone.select(server.url("/a.html"));
		assertEquals(server.url("/a.html"), ((TextBox) Phone.current()).getString());
		Phone.command("Отмена");

		Files.write(Phone.file("keep.txt").toPath(), new byte[] {1});
		assertTrue(Phone.file("Cache[1].html").exists());
		Phone.command("История");
		Phone.command("Очистить кеш");
		// Clearing the cache removes only the Cache[n].html files; keep.txt and history.ini stay.
		assertFalse(Phone.file("Cache[0].html").exists() || Phone.file("Cache[1].html").exists());
		assertTrue(Phone.file("keep.txt").exists() && Phone.file("history.ini").exists());
		Phone.command("Удалить все");
		assertEquals("", rows());
		Phone.command("Назад");
		Phone.exit();
		Phone.restart();
		Phone.command("История");
		assertEquals("", rows());
	}

	@Test
	public void keepsDownloadHistory() throws Exception {
		Phone.Server server = new Phone.Server();
		Phone.start();
		Phone.setting("Хранить загрузки", true);
		// Downloads f0 to f10; after the restart f0 is downloaded again. The ten expected rows
		// show the oldest entries dropping: f0 first, then f1 when f0 goes to the end.
		for (int i = 0; i <= TDownload.MAX_HISTORY; i++) {
			Phone.open(server.add("/f" + i + ".bin", 200, "application/octet-stream", new byte[] {1}));
			Phone.command("Скачать");
			Phone.waitLoaded();
			Phone.command("OK");
		}
		Phone.exit();
		Phone.restart();
		Phone.open(server.url("/f0.bin"));
		Phone.command("Скачать");
		Phone.waitLoaded();
		Phone.command("OK");
		Phone.command("Сохранить");
		Phone.command("История");
		assertEquals("f2.bin|f3.bin|f4.bin|f5.bin|f6.bin|f7.bin|f8.bin|f9.bin|f10.bin|f0.bin", rows());
		Phone.select("f5.bin");
		Form entry = (Form) Phone.current();
		// The entry's first line is its date and time as dd.mm.yyyy hh:mm.
		assertTrue(((StringItem) entry.get(0)).getText().matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
		assertEquals(server.url("/f5.bin"), ((StringItem) entry.get(1)).getText());
		assertEquals("0:/f5.bin", ((StringItem) entry.get(2)).getText());
		// OK fills the save form with the entry's URL and path.
		Phone.command("OK");
		assertEquals(server.url("/f5.bin"), ((TextField) ((Form) Phone.current()).get(0)).getString());
		assertEquals("0:/f5.bin", ((TextField) ((Form) Phone.current()).get(1)).getString());
		Phone.command("История");
		// Отчистить empties the download history list.
		Phone.command("Отчистить");
		assertEquals("", rows());
	}
}
