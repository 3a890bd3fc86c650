/*
 * Checks the first screen after start: no page items, the logo's grey at the centre, and the
 * command labels in order. It also checks the about screen's text, and that settings.ini appears
 * only once the app exits.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsOnTheLogoWithItsCommands() throws Exception {
		Phone.start();
		assertTrue(Phone.app.items.isEmpty());
		// The centre pixel is at w*h/2 + w/2, so for a 10×10 screen it is index 55, row 5, column
		// 5.
		int middle = Phone.screen()[Phone.app.w * Phone.app.h / 2 + Phone.app.w / 2];
		assertEquals("the logo", 0xd3d3d3, middle & 0xffffff);
		StringBuilder labels = new StringBuilder();
		for (Object ui : Phone.display().getCurrentUI().getCommandsUI())
			labels.append(((org.microemu.device.ui.CommandUI) ui).getCommand().getLabel()).append(",");
		assertEquals("Открыть,Сохранить,Закладки,Заметки,История,Настройки,Кодировка,Информация,О программе,Выход,", labels.toString());
	}

	@Test
	public void showsAboutAndExitsSavingTheSettings() throws Exception {
		Phone.start();
		Phone.command("О программе");
		assertEquals("О программе", Phone.current().getTitle());
		// ABOUT_STRING is static and not accessible from here, so it is read by reflection with a
		// null target.
		Field about = WebBrowser.class.getDeclaredField("ABOUT_STRING");
		about.setAccessible(true);
		assertEquals(about.get(null), PageTest.message());
		Phone.command("OK");
		assertSame(Phone.app.webCanvas, Phone.current());
		assertFalse(Phone.file("settings.ini").exists());
		Phone.exit();
		assertTrue(Phone.file("settings.ini").exists());
	}
}
