import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One element of a laid-out page. type: 0 text, 1 input, 2 textarea, 3 password, 4 radio or
 * option, 5 checkbox, 6 button, 7 rule, 8 image. link indexes WebBrowser.links (-1 for none) and
 * form indexes WebBrowser.forms.
 */
public class TItem {

	public String text="";
	public int line;
	public Font font;
	public int link=-1;
	public int opt;
	public int align;
	public int type;
	public String name="";
	public String id="";
	public int color;
	public Image img;
	public int sizew;
	public int sizeh;
	public int form;

	/**
	 * The width redraw gives the item; a field is sizew characters wide with a 2 px inset each side.
	 */
	public int getWidth() {
		switch (type) {
			// Width is sizew times the width of 'W', plus 2 px each side. For example, sizew 10
			// with a 6 px 'W' gives 64.
			case 1: case 2: case 3: return sizew*font.charWidth('W')+4;
			// Radios and checkboxes are drawn as a 10 px box.
			case 4: case 5: return 10;
			case 6: return font.stringWidth(text)+4;
			// A rule takes no width of its own; its height is 1.
			case 7: return 0;
			// An image not yet loaded takes no room.
			case 8: return img==null ? 0 : img.getWidth();
		}
		return font.stringWidth(text);
	}

	/**
	 * The height redraw gives the item; field text is drawn 3 px down, with 3 px below it.
	 */
	public int getHeight() {
		switch (type) {
			case 1: case 3: case 6: return font.getHeight()+6;
			case 2: return sizeh*font.getHeight()+6;
			case 4: case 5: return 10;
			case 7: return 1;
			case 8: return img==null ? 0 : img.getHeight();
		}
		return font.getHeight();
	}

	/**
	 * The copy shares the same Font and Image objects.
	 */
	public TItem getCopy() {
		TItem item=new TItem();
		item.text=text;
		item.line=line;
		item.font=font;
		item.link=link;
		item.opt=opt;
		item.align=align;
		item.type=type;
		item.name=name;
		item.id=id;
		item.color=color;
		item.img=img;
		item.sizew=sizew;
		item.sizeh=sizeh;
		item.form=form;
		return item;
	}
}
