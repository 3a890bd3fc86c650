import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Test harness: starts WebBrowser in MicroEmulator, headless, on a fresh folder of phone files,
 * and drives it as a user would, through the current screen's commands and the keypad.
 */
public class Phone {

	public static File root;
	public static WebBrowser app;

	/** Starts WebBrowser on a fresh folder; each "Name: value" becomes an application property. */
	public static WebBrowser start(String... properties) throws Exception {
		// A context means the last test's WebBrowser is still running.
		if (app != null && MIDletBridge.getMIDletContext(app) != null) {
			// The last test's WebBrowser is closed while its own folder is still the phone's.
			MIDletBridge.getMIDletAccess(app).destroyApp(true);
			app.notifyDestroyed();
		}
		// Every start gets a new temporary folder, so no files or settings carry over between
		// tests.
		root = Files.createTempDirectory("phone").toFile();
		return restart(properties);
	}

	/** Starts WebBrowser again on the same files. */
	public static WebBrowser restart(String... properties) throws Exception {
		// The File stub reads this property on each call, so it has to be set before the MIDlet
		// runs.
		System.setProperty("siemens.files", root.getPath());
		List<String> args = new ArrayList<>(List.of("--usesystemclassloader"));
		if (properties.length > 0) {
			// The properties go into a jad file, one line each.
			File jad = new File(root, "test.jad");
			Files.write(jad.toPath(), List.of(properties), StandardCharsets.UTF_8);
			args.add("--propertiesjad");
			args.add(jad.getPath());
		}
		args.add("WebBrowser");
		WebBrowser old = app;
		Headless.main(args.toArray(new String[0]));
		// Right after Headless.main the previous MIDlet can still be the current one, so this
		// waits for a different instance.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof WebBrowser && MIDletBridge.getCurrentMIDlet() != old);
		app = (WebBrowser) MIDletBridge.getCurrentMIDlet();
		// Tests begin only once the browser canvas is on screen.
		waitFor(() -> current() == app.webCanvas);
		return app;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(app).getDisplayAccess();
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	/** Returns once the events queued so far have run, and the screen changes that they queued. */
	public static void sync() throws InterruptedException {
		// A single round would return before screen changes that the already queued events queue
		// in turn. The second round waits for those.
		for (int i = 0; i < 2; i++) {
			CountDownLatch done = new CountDownLatch(1);
			display().getDisplay().callSerially(done::countDown);
			if (!done.await(20, TimeUnit.SECONDS)) throw new AssertionError("the phone does not answer");
		}
	}

	/** The page as redraw paints it, one RGB int a pixel. */
	public static int[] screen() throws InterruptedException {
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(app.w, app.h);
		display().getDisplay().callSerially(() -> app.redraw(image.getGraphics()));
		sync();
		int[] rgb = new int[app.w * app.h];
		// Scanlength w stores the pixels row by row, so pixel (x, y) is at y*w+x.
		image.getRGB(rgb, 0, app.w, 0, 0, app.w, app.h);
		return rgb;
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms and gives up after 20 s.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20))
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
	}

	/** Chooses Выход, and waits until the phone has closed WebBrowser. */
	public static void exit() throws Exception {
		// Only posts the command. sync goes through the app's display, and exit closes that.
		post("Выход");
		waitFor(() -> MIDletBridge.getMIDletContext(app) == null);
	}

	/** Chooses the command of the current screen that has this label; a load it starts goes on. */
	public static void command(String label) throws Exception {
		post(label);
		sync();
	}

	static void post(String label) {
		// The screen is taken first, so the command goes out with the screen it belongs to even
		// when its action changes the screen.
		Displayable screen = current();
		for (Object ui : display().getCurrentUI().getCommandsUI()) {
			Command c = ((CommandUI) ui).getCommand();
			// The first command with this label wins.
			if (c.getLabel().equals(label)) {
				display().commandAction(c, screen);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + screen.getTitle());
	}

	/** Selects a row of the current list, as the select key does. */
	public static void select(String row) throws Exception {
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(row)) {
				// The row is marked and then SELECT_COMMAND is sent, as the select key does. Rows
				// such as Назад start a load, hence waitLoaded.
				list.setSelectedIndex(i, true);
				display().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
				sync();
				waitLoaded();
				return;
			}
		}
		throw new AssertionError("no row " + row + " in " + list.getTitle());
	}

	/** Turns an option of Настройки on or off, and applies it with OK. */
	public static void setting(String option, boolean on) throws Exception {
		command("Настройки");
		mark(option, on);
		command("OK");
	}

	/** Marks a row of the current exclusive or multiple list. */
	public static void mark(String row, boolean selected) {
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
		// A row that is not in the list is passed over without an error.
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(row)) list.setSelectedIndex(i, selected);
	}

	public static void key(int keyCode) throws Exception {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		sync();
		// A key can start a load.
		waitLoaded();
	}

	/** Types into the current text box, as the keypad would. */
	public static void type(String text) {
		((TextBox) current()).setString(text);
	}

	/** Types into a text field of the current form. */
	public static void field(int index, String text) {
		((javax.microedition.lcdui.TextField) ((javax.microedition.lcdui.Form) current()).get(index)).setString(text);
	}

	/** Opens a URL through the URL box. */
	public static void open(String url) throws Exception {
		command("Открыть");
		type(url);
		command("OK");
		waitLoaded();
	}

	public static void waitLoaded() throws Exception {
		// loadThread is private, so it is read through reflection. No thread, or a dead one, means
		// no load is running.
		Field thread = WebBrowser.class.getDeclaredField("loadThread");
		thread.setAccessible(true);
		waitFor(() -> {
			try {
				Thread t = (Thread) thread.get(app);
				return t == null || !t.isAlive();
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		// Once the thread has ended, sync lets the screen changes it queued run.
		sync();
	}

	/** The text of the page's items, joined. */
	public static String page() {
		StringBuilder s = new StringBuilder();
		for (Object item : app.items) s.append(((TItem) item).text);
		return s.toString();
	}

	public static File file(String name) {
		return new File(root, name);
	}

	/** An HTTP server on 127.0.0.1 that serves set answers and records each request. */
	public static class Server {
		public final HttpServer http;
		public final List<String> requests = new ArrayList<>();
		public final List<Headers> headers = new ArrayList<>();
		/** Milliseconds to wait before each answer. */
		public volatile int delay;
		private final Map<String, Object[]> answers = new java.util.concurrent.ConcurrentHashMap<>();

		public Server() throws Exception {
			// Port 0 takes a free port, and url() reads it back.
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext("/", exchange -> {
				InputStream in = exchange.getRequestBody();
				// ISO-8859-1 turns each byte into one char, so any body is recorded.
				String body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
				// Locks the Server, the same lock last() holds, so requests and headers stay in
				// step.
				synchronized (this) {
					requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
					headers.add(exchange.getRequestHeaders());
				}
				try {
					// The request is recorded before the delay, so tests can count it while the
					// answer is still pending.
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				// Only the path is looked up, so "/a.html?again" gets the answer for "/a.html".
				Object[] answer = answers.get(exchange.getRequestURI().getPath());
				if (answer == null) answer = new Object[] {404, "text/plain", "nothing here".getBytes()};
				byte[] data = (byte[]) answer[2];
				String range = exchange.getRequestHeaders().getFirst("Range");
				int status = (Integer) answer[0];
				if (range != null && status == 200) {
					// All non-digits are dropped. For example "bytes=1-" on a 3-byte body gives
					// Content-Range "bytes 1-2/3" and 2 bytes.
					int from = Integer.parseInt(range.replaceAll("\\D", ""));
					exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
					data = java.util.Arrays.copyOfRange(data, from, data.length);
					status = 206;
				}
				exchange.getResponseHeaders().add("Content-Type", (String) answer[1]);
				// Extra header pairs start at index 3.
				for (int i = 3; i < answer.length; i += 2) exchange.getResponseHeaders().add((String) answer[i], (String) answer[i + 1]);
				exchange.sendResponseHeaders(status, data.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(data);
				}
			});
			http.start();
		}

		/** Serves path with this status, type and body, and extra "Header", "value" pairs. */
		public String add(String path, int status, String type, byte[] body, String... extra) {
			// Layout: status, type, body, then header name and value pairs.
			Object[] answer = new Object[3 + extra.length];
			answer[0] = status;
			answer[1] = type;
			answer[2] = body;
			System.arraycopy(extra, 0, answer, 3, extra.length);
			// A second add for the same path replaces the first answer.
			answers.put(path, answer);
			return url(path);
		}

		/** Serves path with status 200, ignoring any Range, 100 bytes at a time with a pause of 20 ms after each. */
		public String addSlow(String path, byte[] body) {
			// A context of its own, so these requests skip the "/" handler and are not recorded in
			// requests.
			http.createContext(path, exchange -> {
				exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					for (int i = 0; i < body.length; i += 100) {
						out.write(body, i, Math.min(100, body.length - i));
						out.flush();
						Thread.sleep(20);
					}
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			});
			return url(path);
		}

		public String add(String path, String html, String... extra) {
			return add(path, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), extra);
		}

		public String url(String path) {
			return "http://127.0.0.1:" + http.getAddress().getPort() + path;
		}

		public synchronized String last() {
			// Throws when no request has come yet.
			return requests.get(requests.size() - 1);
		}
	}
}
