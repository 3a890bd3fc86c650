/*
 * Fills HTML and WML forms on test pages by moving the cursor with key presses, then checks the
 * exact request the server got. It covers GET and POST, sending as UTF-8 against sending in the
 * page's own windows-1251 or KOI8-R bytes, checkbox and radio choices, hidden values, and WML
 * postfields that read variables.
 */
import static org.junit.Assert.*;

import java.nio.charset.Charset;

import org.junit.Test;

public class FormTest {

	/** Moves the cursor down to the next item of this type whose text is this. */
	static void moveTo(int type, String text) throws Exception {
		// Stops after 40 presses, so a missing item fails the test instead of looping.
		for (int i = 0; i < 40; i++) {
			Phone.key(PageTest.DOWN);
			TItem item = (TItem) Phone.app.items.elementAt(Phone.app.curItem);
			if (item.type == type && item.text.equals(text)) return;
		}
		throw new AssertionError("no item " + text);
	}

	/**
	 * SELECT opens the field's editor; OK stores the typed text back into the item.
	 */
	static void fill(String text) throws Exception {
		Phone.key(PageTest.SELECT);
		Phone.type(text);
		Phone.command("OK");
	}

	/**
	 * %s takes get or post; the submit button is type 6 and is never part of the query.
	 */
	static final String FORM = "<html><form action=\"/send\" method=\"%s\">Имя <input type=\"text\" name=\"name\"><br>"
			+ "<input type=\"password\" name=\"pw\" value=\"тайна\"><br><input type=checkbox name=c value=yes checked><br>"
			+ "<input type=radio name=r value=1 checked><input type=radio name=r value=2><br>"
			+ "<input type=\"hidden\" name=\"h\" value=\"скрыто\"><input type=\"text\" name=\"empty\">"
			+ "<input type=\"submit\" value=\"Отправить\"></form></html>";

	@Test
	public void sendsAnHtmlFormByGetInUtf8() throws Exception {
		Phone.Server server = new Phone.Server();
		Phone.start();
		Phone.open(server.add("/form.html", String.format(FORM, "get")));
		// The first text input's text is empty until filled.
		moveTo(1, "");
		fill("Вася Пупкин");
		// A radio's text is its value, so this stops on the second radio; selecting it clears r=1
		// through setRadio.
		moveTo(4, "2");
		Phone.key(PageTest.SELECT);
		moveTo(6, "Отправить");
		Phone.key(PageTest.SELECT);
		// Cyrillic goes as UTF-8 %-escapes with + for the space, the empty field still sends
		// empty=, and h comes last because getQuery adds hidden values after all items.
		assertEquals("GET /send?name=%D0%92%D0%B0%D1%81%D1%8F+%D0%9F%D1%83%D0%BF%D0%BA%D0%B8%D0%BD"
				+ "&pw=%D1%82%D0%B0%D0%B9%D0%BD%D0%B0&c=yes&r=2&empty=&h=%D1%81%D0%BA%D1%80%D1%8B%D1%82%D0%BE", server.last());
	}

	@Test
	public void sendsAnHtmlFormByPostInThePagesCharset() throws Exception {
		Phone.Server server = new Phone.Server();
		Phone.start();
		// The page names no charset, so with UTF-8 sending off each char goes through the
		// charset's reconv table and comes out as one byte.
		Phone.setting("Посылать как UTF-8", false);
		Phone.open(server.add("/form.html", 200, "text/html", String.format(FORM, "post").getBytes(Charset.forName("windows-1251"))));
		moveTo(1, "");
		fill("Вася");
		// Selecting the checked checkbox unchecks it, so c is missing from the body below.
		moveTo(5, "yes");
		Phone.key(PageTest.SELECT);
		moveTo(6, "Отправить");
		Phone.key(PageTest.SELECT);
		// A POST sends the query as the body, shown after the path.
		assertEquals("POST /send name=%C2%E0%F1%FF&pw=%F2%E0%E9%ED%E0&r=1&empty=&h=%F1%EA%F0%FB%F2%EE", server.last());
	}

	@Test
	public void sendsInAKoi8PagesOwnBytes() throws Exception {
		Phone.Server server = new Phone.Server();
		Phone.start();
		Phone.setting("Посылать как UTF-8", false);
		Phone.open(server.add("/k.html", 200, "text/html; charset=koi8-r",
				"<html><form action=\"/k\"><input name=\"q\" value=\"Ёжик в тумане\"><input type=\"submit\" value=\"Go\"></form></html>".getBytes("KOI8-R")));
		moveTo(6, "Go");
		Phone.key(PageTest.SELECT);
		// URLEncoder also keeps letters, digits and -_.* and writes a space as +, so its KOI8-R
		// output matches escape for this value, Ё included.
		assertEquals("GET /k?q=" + java.net.URLEncoder.encode("Ёжик в тумане", "KOI8-R"), server.last());
	}

	@Test
	public void sendsWmlDoSelectAndAnchor() throws Exception {
		Phone.Server server = new Phone.Server();
		Phone.start();
		Phone.open(server.add("/card.wml", 200, "text/vnd.wap.wml; charset=utf-8", ("<?xml version=\"1.0\"?><wml><card id=\"c\" title=\"Карта\">"
				+ "<do type=\"accept\" label=\"Далее\"><go href=\"/do\" method=\"post\"/></do><p><input name=\"x\"/>"
				+ "<select name=\"s\"><option value=\"a\">A</option><option value=\"b\">B</option></select>"
				+ "<anchor>Ссылка<go href=\"/anchor\"><postfield name=\"x\" value=\"$(x)\"/><postfield name=\"s\" value=\"$s\"/></go></anchor>"
				+ "</p></card></wml>").getBytes("UTF-8")));
		moveTo(1, "");
		fill("Привет");
		// Options are type 4 items whose text is the option value.
		moveTo(4, "b");
		Phone.key(PageTest.SELECT);
		moveTo(6, "Ссылка");
		Phone.key(PageTest.SELECT);
		// Both postfields, $(x) and $s, arrive as the variable's value.
		assertEquals("GET /anchor?x=%D0%9F%D1%80%D0%B8%D0%B2%D0%B5%D1%82&s=b", server.last());
		Phone.command("OK");
		Phone.key('0');
		Phone.type("0");
		Phone.command("OK");
		moveTo(6, "Далее");
		Phone.key(PageTest.SELECT);
		// The accept do posts x and s from the card's fields as the body.
		assertEquals("POST /do x=%D0%9F%D1%80%D0%B8%D0%B2%D0%B5%D1%82&s=b", server.last());
	}
}
