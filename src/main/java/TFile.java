/*
 * Wraps the platform class com.siemens.mp.io.File, forwarding each call and passing its result
 * through unchanged. Static methods act on path names. Instance methods use a descriptor that open
 * returns and that read, write, length, seek and close then take.
 */
import com.siemens.mp.io.File;

import java.io.IOException;

public class TFile {

	public static final boolean FILE_SUPPORT = true;
	/**
	 * One platform File object per wrapper serves every descriptor call made through that wrapper.
	 */
	private File file = new File();

	public int close(int fileDescriptor) throws IOException{
		return file.close(fileDescriptor);
	}
	
	public static int copy(String source, String dest) throws IOException{
		return File.copy(source, dest);
	}
	
	public static int delete(String fileName) throws IOException{
		return File.delete(fileName);
	}
	
	public static int exists(String fileName){
		return File.exists(fileName);
	}
	
	public static boolean isDirectory(String pathName) throws IOException{
		return File.isDirectory(pathName);
	}
	
	public static String[] list(String pathName) throws IOException{
		return File.list(pathName);
	}
	
	public int open(String fileName) throws IOException{
		return file.open(fileName);
	}
	
	public int read(int fileDescriptor, byte[] buf,
            int offset, int numBytes) throws IOException{
		return file.read(fileDescriptor, buf, offset, numBytes);
	}
	
	public static int rename(String source, String dest) throws IOException{
		return File.rename(source, dest);
	}
	
	public static int spaceAvailable() throws IOException{
		return File.spaceAvailable();
	}
	
	public int write(int fileDescriptor, byte[] buf,
            int offset, int numBytes) throws IOException{
		return file.write(fileDescriptor, buf, offset, numBytes);
	}
	
	public int length(int fileDescriptor) throws IOException{
		return file.length(fileDescriptor);
	}
	
	public int seek(int fileDescriptor, int seekpos) throws IOException{
		return file.seek(fileDescriptor, seekpos);
	}
}
