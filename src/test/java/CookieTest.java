/*
 * Checks cookies end to end: with the Cookies setting off nothing is sent back; once on, a
 * Set-Cookie header and a meta http-equiv both store pairs per host, a later cookie of the same
 * name replaces the old one in place, another host gets none, and Удалить cookies clears them all.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CookieTest {

	/**
	 * The Cookie header of the latest request this server got, or null when none came.
	 */
	static String cookie(Phone.Server server) {
		return server.headers.get(server.headers.size() - 1).getFirst("Cookie");
	}

	@Test
	public void keepsCookiesPerHostWhileOn() throws Exception {
		Phone.Server server = new Phone.Server(), other = new Phone.Server();
		server.add("/set", "<html>Раз</html>", "Set-Cookie", "a=1; Path=/");
		server.add("/meta", "<html><meta http-equiv=\"Set-Cookie\" content=\"b=2\">Два</html>");
		server.add("/again", "<html>Три</html>", "Set-Cookie", "a=3");
		server.add("/check", "<html>Проверка</html>");
		Phone.start();
		// With the setting off, setCookie returns at once, so this a=1 is never stored.
		Phone.open(server.url("/set?off"));
		Phone.open(server.url("/check?off"));
		assertNull(cookie(server));

		Phone.setting("Cookies", true);
		Phone.open(server.url("/set"));
		Phone.open(server.url("/meta"));
		Phone.open(server.url("/check?1"));
		assertEquals("a=1; b=2", cookie(server));
		Phone.open(server.url("/again"));
		Phone.open(server.url("/check?2"));
		// a=3 takes the place of a=1 rather than going to the end, so the order stays a, then b.
		assertEquals("a=3; b=2", cookie(server));
		// The second server's URL gives another host key, so no cookie goes to it.
		Phone.open(other.add("/check", "<html>Другой</html>"));
		assertNull(cookie(other));

		Phone.command("История");
		Phone.command("Удалить cookies");
		Phone.command("Назад");
		Phone.open(server.url("/check?3"));
		assertNull(cookie(server));
	}
}
