/*
 * Holds a 256-entry code translation table, conv, and its inverse, reconv, for the code page
 * chosen by set. set reduces the name to its first three upper-case letters, e.g. "koi8-r" to
 * "KOI". UTF uses identity tables and sets the loader's isUTF8 flag. A name in charsets loads its
 * table from the resource /res/<name>.cp, and anything else, null included, falls back to WIN with
 * identity tables. Each outcome reports the chosen name through webBrowser.setCp.
 */
import java.io.InputStream;

public class TCharSet 
{
	public static final int LEN = 3;
    public String charsets[] = { "KOI", "DOS", "MAC", "ISO" };

    /**
     * conv[b] is the code that byte b maps to; both tables start as identity.
     */
    int conv[] = new int[256];
    int reconv[] = new int[256];
    private String name = "WIN";

    private WebBrowser webBrowser;

    public TCharSet(WebBrowser wBrowser)
    {
        webBrowser = wBrowser;
        setIdentity();
    }

    public void setIdentity() 
    {
        for ( int i=0; i<256; i++ ) 
        {
            conv[i] = i;
            reconv[i] = i;
        }
    }

    private int[] load(String fn) 
    {
        int[] charset = new int[256];

        // Only the bytes read replace the identity fill, so a missing or short resource leaves
        // the identity for the rest.
        byte[] buf = new byte[256];
        int n = 0, r;

        for (int i=0; i<256; i++)
		    charset[i]=i;
        InputStream stream= getClass().getResourceAsStream("/res/"+fn);
        if ( stream != null ) 
        {
            try {
                while (n<256 && (r=stream.read(buf, n, 256-n))>0)
                    n+=r;
                stream.close();
            } 
            catch (Exception e )
            {
                System.out.println(e.toString());
            }
	    }
	    for (int i=0; i<n; i++) 
	    {
            charset[i]=buf[i];
            // Java bytes are signed, so 0xC0 read as -64 is stored as 192.
            if (buf[i] < 0)
                charset[i] += 256;
	    }
        return charset;
    }

    /**
     * Inverts the table so reconv[conv[i]] == i; where two inputs share a value the later index
     * wins, and codes that no input maps to stay 0.
     */
    private int[] getReverse(int[] c)
    {
        int[] charset = new int[256];
        for (int i = 0; i<256; i++)
            try
            {
                charset[c[i]] = i;
            }
            catch(Exception e)
            {
                charset[i] = i;
                System.out.println(c[i]);
                System.out.println(e.toString());
            }

        return charset;
    }

    public boolean set(String cn) 
    {
        try
        {
        	if (cn != null)
        	{
        		String tmpName = cn.toUpperCase();
        		if (tmpName.length() > LEN) 
        			tmpName = tmpName.substring(0, LEN);
                if (tmpName.equals("UTF"))
                {
                	name = tmpName;
                	webBrowser.setCp("UTF");
                    setIdentity();
                	webBrowser.htmlLoader.isUTF8 = true;
                	return true;
                }
                else
                	webBrowser.htmlLoader.isUTF8 = false;

            	for (int i=0; i<charsets.length; i++) 
            	{	
                	if (charsets[i].equals(tmpName))
                	{
                    	name = tmpName;
                    	webBrowser.setCp(tmpName);
                    	conv = load(tmpName+".cp");
                    	reconv = getReverse(conv);
                    	return true;
                	}
            	}
            }
        } 
        catch ( Exception e )
        {
            System.out.println(e.toString());
        }
        
        webBrowser.htmlLoader.isUTF8 = false;
        name = "WIN";
        webBrowser.setCp(name);
        setIdentity();
        
        return false;
    }

    public String getName() 
    {
        return name;
    }
}
