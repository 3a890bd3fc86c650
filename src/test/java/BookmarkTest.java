/*
 * Drives the bookmark screens through the Phone helpers: it saves a bookmark for an open page,
 * makes a folder with a bookmark inside, edits names and a URL and deletes rows with both answers,
 * then restarts to check that the rows and both URLs were kept. Finally it deletes every row and
 * restarts again to see an empty list.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class BookmarkTest {

	/**
	 * The command opens the add form, whose field 0 is the name.
	 */
	static void add(String command, String name) throws Exception {
		Phone.command(command);
		Phone.field(0, name);
		Phone.command("Сохранить");
	}

	/**
	 * Field 0 of the edit form is the name and field 1 the URL, as the calls below use them.
	 */
	static void edit(String row, int field, String text) throws Exception {
		Phone.mark(row, true);
		Phone.command("Редактировать");
		Phone.field(field, text);
		Phone.command("Сохранить");
	}

	/**
	 * The answer goes to the confirmation: Нет keeps the row, Да removes it.
	 */
	static void delete(String row, String answer) throws Exception {
		Phone.mark(row, true);
		Phone.command("Удалить");
		Phone.command(answer);
	}

	@Test
	public void keepsBookmarksInFolders() throws Exception {
		Phone.Server server = new Phone.Server();
		String a = server.add("/a.html", "<html>Первая</html>");
		Phone.start();
		Phone.open(a);
		Phone.command("Закладки");
		Phone.command("Закладка");
		// A new bookmark's URL field starts with the open page's URL.
		assertEquals(a, ((TextField) ((Form) Phone.current()).get(1)).getString());
		Phone.field(0, "Главная");
		Phone.command("Сохранить");
		add("Новая папка", "Папка");
		Phone.select("Папка");
		add("Закладка", "Внутри");
		assertEquals("Внутри", ListsTest.rows());
		Phone.command("Назад");
		edit("Главная", 1, server.add("/b.html", "<html>Вторая</html>"));
		edit("Папка", 0, "Каталог");
		// The rows ab, abc and a share prefixes, so the list checked below shows that each edit
		// and delete touched only the marked row.
		add("Закладка", "ab");
		add("Закладка", "abc");
		add("Новая папка", "a");
		edit("ab", 0, "ad");
		delete("ad", "Нет");
		delete("ad", "Да");
		delete("a", "Да");
		assertEquals("Главная|Каталог|abc", ListsTest.rows());
		Phone.command("Назад");
		Phone.exit();

		Phone.restart();
		Phone.command("Закладки");
		assertEquals("Главная|Каталог|abc", ListsTest.rows());
		Phone.select("Главная");
		// Главная was edited to point at b.html, so opening it shows Вторая.
		assertEquals("Вторая", Phone.page().trim());
		Phone.command("Закладки");
		Phone.select("Каталог");
		Phone.select("Внутри");
		assertEquals("Первая", Phone.page().trim());
		Phone.command("Закладки");
		Phone.command("Назад");
		delete("Главная", "Да");
		delete("Каталог", "Да");
		delete("abc", "Да");
		Phone.command("Назад");
		Phone.exit();
		Phone.restart();
		Phone.command("Закладки");
		assertEquals("", ListsTest.rows());
	}
}
