import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * A list of strings kept in a file as UTF-8. Each entry ends with a CR, or, in a list of
 * multi-line entries such as the notes, with a zero char, so that an entry may hold line breaks.
 */
public class TStringList {

	public Vector strings=new Vector();
	private char end;

	public TStringList(boolean multiLine) {
		// In multi-line lists '\0' ends an entry, so CR and LF inside an entry survive a save and
		// load.
		end=multiLine ? '\0' : '\r';
	}

	/**
	 * Replaces the list with the file's entries; a missing file gives an empty list.
	 */
	public void loadFromFile(String name) {
		strings.removeAllElements();
		// exists() below zero means there is no file, so the list stays empty.
		if (TFile.exists(name)<0) return;
		TFile f=new TFile();
		int fd=0;
		try {
			fd=f.open(name);
			byte[] buf=new byte[f.length(fd)];
			f.read(fd,buf,0,buf.length);
			String s=utf2string(buf);
			int start=0,pos;
			// Text after the last end char is not added. saveToFile writes end after every entry,
			// so only an unterminated tail is lost.
			while ((pos=s.indexOf(end,start))!=-1) {
				strings.addElement(s.substring(start,pos));
				start=pos+1;
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		} finally {
			try {f.close(fd);}
			catch (Exception e) {System.out.println(e.toString());}
		}
	}

	public void saveToFile(String name) {
		StringBuffer s=new StringBuffer();
		for (int i=0;i<strings.size();i++)
			s.append((String)strings.elementAt(i)).append(end);
		TFile f=new TFile();
		int fd=0;
		try {
			// The old file is deleted first, so that a shorter list leaves nothing stale behind.
			if (TFile.exists(name)>=0) TFile.delete(name);
			fd=f.open(name);
			byte[] buf=string2utf(s.toString());
			f.write(fd,buf,0,buf.length);
		} catch (Exception e) {
			System.out.println(e.toString());
		} finally {
			try {f.close(fd);}
			catch (Exception e) {System.out.println(e.toString());}
		}
	}

	public static byte[] string2utf(String s) {
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		for (int i=0;i<s.length();i++) {
			int c=s.charAt(i);
			// Each char is encoded alone in 1 to 3 bytes: 'Ж' 0x416 gives 0xD0 0x96, and a
			// surrogate pair gives two 3-byte groups.
			if (c<0x80) out.write(c);
			else if (c<0x800) {
				out.write(0xC0|(c>>6));
				out.write(0x80|(c&0x3F));
			} else {
				out.write(0xE0|(c>>12));
				out.write(0x80|((c>>6)&0x3F));
				out.write(0x80|(c&0x3F));
			}
		}
		return out.toByteArray();
	}

	public static String utf2string(byte[] b) {
		StringBuffer s=new StringBuffer();
		for (int i=0;i<b.length;i++) {
			int c=b[i]&0xFF;
			// A lead byte without enough bytes after it is kept as the char of its own value.
			// Continuation bytes are not checked.
			if (c>=0xE0 && i+2<b.length) {
				c=((c&0x0F)<<12)|((b[i+1]&0x3F)<<6)|(b[i+2]&0x3F);
				i+=2;
			} else if (c>=0xC0 && i+1<b.length) {
				c=((c&0x1F)<<6)|(b[i+1]&0x3F);
				i++;
			}
			s.append((char)c);
		}
		return s.toString();
	}
}
