/*
 * Turns an HTML or WML page, read byte by byte from an HTTP connection or a local file, into
 * display items (TItem), link strings and forms (TForm) held in collections shared with the
 * WebBrowser, and also saves plain downloads to a file. browse drives a page view: it picks
 * network, cache or file, calls loadFromNet or loadFromFile, which pass each byte to parseChar,
 * and then follows META refresh or WML timer targets. parseChar is one state machine whose fields
 * (tag slots, current style, line and width, open link, form and select flags) persist between
 * calls, so clearAll resets them before each page. A mustStop flag, set by stop and cleared only
 * by init, is polled by every read loop, and browse and load set it again when they finish.
 * disconnect closes the file, connection and streams and returns the request method to GET.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;

/**
 * Fields hold the state of one page parse at a time and are shared by all the load methods, so a
 * new load reuses and resets the same objects.
 */
public class HtmlLoader
{
   // Parser constants
   public static final int TAG_SIZE=20;
   /**
    * Built-in colors in 0xRRGGBB form; clearAll replaces them with the Body-Color, Text-Color,
    * Link-Color, Scroll-Color and Select-Color properties when those parse.
    */
   public static final int SCROLL_COLOR=0x000000;
   public static final int TEXT_COLOR=0x000000;
   public static final int BODY_COLOR=0xffffff;
   public static final int LINK_COLOR=0x0000ff;
   public static final int SELECT_COLOR=0xffff00;

   /**
    * Set by the HTML or WML root tag; it decides whether '&' starts an entity inside a tag and
    * whether SELECT reads the WML attributes MULTIPLE and VALUE.
    */
   public static final int PT_HTML=0, // page types
                           PT_WML=1;

   /**
    * Kind of the last break point in the word being built: CT_SPACE drops the space when the word
    * is split, CT_OTHER keeps the '-', ',' or ';' on the first line.
    */
   public static final int CT_SPACE=1, //continue types
                           CT_OTHER=2;

   /**
    * Limits the redirect loop in loadFromNet, which stops once numRedirects exceeds it, so one
    * load makes at most 11 requests.
    */
   public static final int MAX_REDIRECTS=10;
   /**
    * getUserAgent sends UA_MSIE when the browser's useMSIE option is on, otherwise the User-Agent
    * property with UA_OPERA as its default.
    */
   public static final String UA_MSIE="Mozilla/4.0 (compatible; MSIE 6.0; Win32)";
   public static final String UA_OPERA="Opera/7.5 (Win32; U)";

   // Parent browser and its canvas
   private WebBrowser webBrowser;
   private WebCanvas webCanvas;

   /**
    * inTraffic counts each byte read from the network; outTraffic adds the length of each
    * requested URL plus any POST body.
    */
   public int inTraffic = 0, outTraffic = 0;
   /**
    * Polled by every read loop; set by stop and at the end of browse and load, cleared only by
    * init.
    */
   private  boolean mustStop = false;
   private String userAgent=UA_OPERA, acceptLanguage="ru";

   /**
    * bodyColor, linkColor and scrollColor are in use for the current page, while the ...Cl fields
    * keep the user's defaults, so a BODY tag that lacks an attribute falls back to them.
    */
   public int bodyColor=BODY_COLOR, linkColor=LINK_COLOR, scrollColor=SCROLL_COLOR, 
         scrollCl=SCROLL_COLOR, textCl=TEXT_COLOR, bodyCl=BODY_COLOR, linkCl=LINK_COLOR, 
         selCl=SELECT_COLOR;

   // Parser object
   protected HttpConnection conHttp=null;  
   /**
    * Status of the last response; loadFromNet accepts 200 to 206, load only 200 or 206.
    */
   protected int rc;
   protected InputStream  inps=null;
   protected OutputStream outs=null;
   public int pageType=PT_HTML;
   /**
    * These are the same Vector objects the browser holds, so filling or clearing them here changes
    * what it shows; an item's link field indexes links and its form field indexes forms.
    */
   private Vector items=null, // Vector of TItem
                  links=null;// Vector of String
   public Vector forms=null;    // Vector of TForm
   public Hashtable vars=null; 

   // variables for incomming file chars counting
   private int bCount;  // current characters for calc kbCount
   /**
    * Whole kilobytes read in the current load; the loaders show it in the status line.
    */
   public int kbCount;     // current kilobyte for downloading file   
   public String type;  // type of content
   /**
    * w is the width that text wrapping in parseChar measures against.
    */
   private int w,h;     // current canvas width and height

   // variables for html parsing
   private String[] tagParam=new String[TAG_SIZE];
   /**
    * tpr is the tagParam slot being filled: slot 0 holds the tag name, even slots attribute names,
    * odd slots their values. brackCh holds the quote that opened the current value, 32 just after
    * it closed, and 120 otherwise.
    */
   int tpr, brackCh, imageCount;
   /**
    * inTag stays true for the whole of an open comment as well as a normal tag; lastSpace tells
    * whether the previous character was a space, for collapsing runs.
    */
   private boolean inTag,     // currently in tag
                   noBrack, extChar, 
                   hasLink, hasForm,
                   hasSelect,
                   lastSpace, wasEqual, hasAnchor, mult, hasListIndex;
   /**
    * listIndex is the number given to the last ordered list item while hasListIndex is set.
    */
   private int  listIndex, skip, lastSkip, // tags that we must currently skip, skip=2 - script, skip=1 - style
                curSize, curStyle, curColor,
                textColor,  curAlign;
   /**
    * curWidth is the pixel width used on curLine so far; cutItem, cutPos and cutType record the
    * last break point inside the word being built, with cutPos -1 for none.
    */
   int curWidth, curLine,
        cutItem, cutPos, cutType; // item and position of cuttings words, (1-space 2-other)

   /**
    * Delay in milliseconds before browse moves to ontimer, or -1 for none.
    */
   int timer; // timer property for WEB
   String ontimer;

   /**
    * Connections opened by the current loadFromNet call.
    */
   int numRedirects;

   /**
    * Maps each byte value 0..255 to a unicode character; filled by decode in the constructor.
    */
   private int win2utf[] = new int[256];

   String optName,loadUrl, selName, sword, tag;
   String text, strColor, tmpLink;
   String chr; // string representation of extended symbol
   String selVal;
   /**
    * The item being built; tags and text fill it, and it is replaced by a new TItem after each
    * addElement, except while a TEXTAREA is open.
    */
   TItem item;
   Font webFont, curFont;
   /**
    * isItemText is true between TEXTAREA and /TEXTAREA; isUTF8 selects two-byte decoding in
    * parseChar.
    */
   boolean isUTF8=false, hasBufCh=false, // first half of 2-byte utf8 characters
           isItemText=false,isComment=false;

   /**
    * bufCh holds the first byte of a two-byte UTF-8 sequence while hasBufCh is set.
    */
   String bufStr=""; int bufCh=0;
   /**
    * File handle used by loadFromFile, the cache writer in loadFromNet and load; disconnect closes
    * it.
    */
   TFile f;
   int fileDesc;
   String cacheName="";
   String method;
   /**
    * location is the URL being requested; request holds a POST body taken from the URL query.
    */
   String location, request;
   /**
    * Characters parsed on this page; its value at each non-multiple OPTION gives that option a
    * distinct id.
    */
   private int counter;


   /**
   * Initialize page loader
   */
   public HtmlLoader(WebBrowser wBrowser) {

      // The four collections are handed to the browser before any page loads, so both sides always
      // work on the same lists.
      webBrowser = wBrowser;
      webCanvas = webBrowser.webCanvas;
      w=webBrowser.w;
      h=webBrowser.h;
      items=new Vector();
      links=new Vector();
      forms=new Vector();
      vars=new Hashtable();
      webBrowser.items=items;
      webBrowser.links=links;
      webBrowser.forms=forms;
      webBrowser.vars=vars;
      
      // Precomputes all 256 entries; parseChar then indexes the table with byte-sized codes.
      for (int i = 0; i < win2utf.length; i++) {
         win2utf[i]=decode(i);
      }

   }

   
   /**
   * Character extension param - char name. 
   */
   public char extendChar(String str) {
      // Unknown entity names and malformed numbers both yield a space.
      char ch=' ';
      // Uppercasing makes names case-insensitive ("amp" and "Amp" both match AMP) and allows hex
      // digits in either case.
      str=str.toUpperCase();

      // Numeric references: "#1040" gives char 1040 and "#X41" gives char 0x41; the value is cast
      // to char, keeping its low 16 bits.
      if (str.startsWith("#"))
      { str=str.substring(1);
        try { if (str.startsWith("X")) {
               str=str.substring(1);
               ch=(char)Integer.valueOf(str,16).intValue();
              } else ch=(char)Integer.valueOf(str).intValue();
        } catch(Exception e) { ch=' '; }
        return ch;
      }

      // A non-breaking space comes back as an ordinary space, so parseChar collapses it and may
      // break a line there.
      if (str.equals("NBSP")) return ' '; // unicode 160
      if (str.equals("LT")) return '<'; // 60
      if (str.equals("GT")) return '>'; // 62
      if (str.equals("AMP")) return '&'; // 38
      if (str.equals("QUOT")) return '\"'; // 34
      if (str.equals("COPY")) return (char)0x00a9; // copy 169
      if (str.equals("RAQUO")) return (char)0x00bb; // 187
      if (str.equals("LAQUO")) return (char)0x00ab; // 171
      // MDASH becomes a plain hyphen, which parseChar also treats as a break point.
      if (str.equals("MDASH")) return '-';
      if (str.equals("PARA")) return (char)0x00b6; // 182
      if (str.equals("CURREN")) return (char)0x00a4; // 164
      if (str.equals("SECT")) return (char)0x00a7; // 167
      if (str.equals("REG")) return (char)0x00ae; // 174
      if (str.equals("DEG")) return (char)0x00b0; // 176

      return ch;
   }


   /**
   * Convert string to align type constant<br>
   * Left align if parameter isn't recognized. 
   */
   public static int stringAlign(String strAlign) {
   
      // The result, 0, 1 or 2, goes into curAlign and TItem.align; anything but CENTER or RIGHT,
      // including LEFT and an empty string, gives 0.
      strAlign=strAlign.toUpperCase();

      if (strAlign.equals("CENTER")) return 1;
      if (strAlign.equals("RIGHT")) return 2;
      return 0;
   }


   /**
   * Convert string to RGB integer color constant<br>
   * defColor if string isn't recognized. 
   */
   public static int stringColor(String strColor,int defColor) {
   
      // An empty string, as passed when a tag lacks the attribute, matches nothing and returns
      // defColor.
      strColor=strColor.toUpperCase();
      if (strColor.startsWith("#")) { // hex
         // The digits after '#' are read as one hex number, e.g. "#00FF00" gives 0x00ff00; text
         // that fails to parse as a hex int gives defColor.
         try { return Integer.valueOf(strColor.substring(1),16);
          } catch(Exception e) { return defColor; }
      }
      if (strColor.equals("BLUE")) return 0x0000ff;
      if (strColor.equals("CYAN")) return 0x00ffff;
      if (strColor.equals("DARKGRAY")) return 0x808080;
      if (strColor.equals("GRAY")) return 0xa9a9a9;
      if (strColor.equals("GREEN")) return 0x008000;
      if (strColor.equals("LIGHTGRAY")) return 0xd3d3d3;
      if (strColor.equals("MAGENTA")) return 0xff00ff;
      if (strColor.equals("ORANGE")) return 0xffa500;
      if (strColor.equals("PINK")) return 0xffc0cb;
      if (strColor.equals("RED")) return 0xff0000;
      if (strColor.equals("YELLOW")) return 0xffff00;
 
      if (strColor.equals("BLACK")) return 0x000000;
      return defColor;
   }


   /**
   * Send disconnect and free all objects
   */
   public void disconnect() {

      // Returns the method to GET, so a timer reload that browse starts after a POST page goes out
      // without the POST method unless setRequestMethod("POST") is called again.
      setRequestMethod("GET");
      // Each resource is closed in its own try, so a failure on one still lets the others close.
      try { if (f!=null) f.close(fileDesc);
      } catch(Exception e) { System.out.println(e.toString()); }
      try { if (conHttp!=null) conHttp.close();
      } catch(Exception e) { System.out.println(e.toString()); }
      try { if (inps!=null) inps.close();
      } catch(Exception e) { System.out.println(e.toString()); }
      try { if (outs!=null) outs.close();
      } catch(Exception e) { System.out.println(e.toString()); }

  }


   /**
   * Must downloading stops now?
   */
   public void stop() {
      // Only sets the flag; running loops see it at their next byte or block and end early.
      mustStop=true;
   }

   // ===
   public boolean isStopped() {
      return mustStop;
   }

   // ===
   public void init() {
      // Needed before a new browse or load, because browse and load leave the flag set; while it
      // is set, loadFromNet leaves its redirect loop after the first request and parses nothing.
      mustStop=false;
   }

   
   /**
   * Send http request method, like<br>
   * <b>setRequestMethod(HttpConnection.POST);</b>
   */
   public void setRequestMethod(String m) {
      // method starts null, so this or disconnect must run before loadFromNet, which calls
      // method.equals; any value other than "POST" becomes "GET".
      method=m;
      if (!method.equals("POST"))
         method="GET";
   
   }

   
   /**
   * Prepare all object for new page
   */
   private void clearAll() {

      // Runs at the start of each parse, once the file is found or the response is HTML or WML, so
      // a load that fails earlier leaves the previous page's lists in place.
      webFont = webBrowser.webFont ;
      curFont=webFont;
      item = new TItem();
      item.font=curFont;
      webBrowser.startItem=0;
      webBrowser.startLine=1;
      webBrowser.curItem=0;
      webBrowser.selLink=-1;
      // The shared collections are emptied in place, keeping the browser's references valid.
      vars.clear();
      items.removeAllElements();
      links.removeAllElements();
      forms.removeAllElements();

      // An empty or unparsable property keeps the built-in default color.
      bodyCl=stringColor(webBrowser.getProperty("Body-Color",""),BODY_COLOR);
      textCl=stringColor(webBrowser.getProperty("Text-Color",""),TEXT_COLOR);
      linkCl=stringColor(webBrowser.getProperty("Link-Color",""),LINK_COLOR);
      scrollCl=stringColor(webBrowser.getProperty("Scroll-Color",""),SCROLL_COLOR);
      selCl=stringColor(webBrowser.getProperty("Select-Color",""),SELECT_COLOR);

      bodyColor=bodyCl;
      textColor=textCl;
      linkColor=linkCl;
      scrollColor=scrollCl;
      curColor = textColor;
      imageCount=0;

      // Tag, quote, entity and comment state return to "outside", so a page cut off mid-tag does
      // not affect the next one.
      for (int i = 0; i < TAG_SIZE; i++) tagParam[i]="";
      tpr=0;
      inTag = false;
      noBrack=true; 
      extChar=false;
      hasLink=false;
      hasForm=false;
      hasAnchor=false;
      hasSelect=false;
      lastSpace=false; 
      hasBufCh=false;
      isItemText=false;
      isComment=false;
      mult=false;
      hasListIndex=false;
      // Size and style start from the browser font; tags then change curStyle bit by bit and
      // curSize by value.
      curSize=webFont.getSize();
      curStyle=webFont.getStyle();
      curWidth=0;
      curLine=1;
      curAlign=0;
      ontimer="";
      tag="";
      sword="";
      strColor="";
      chr="";
      selName="";
      optName="";
      selVal="";
      bufStr="";
      cutItem=0; cutPos=-1;

      // No timer until a META REFRESH or WML TIMER tag sets one.
      timer=-1;
      skip=0;
      numRedirects=0;
      counter=0;
      bCount=0; kbCount=0;

   }


   /**
   * Get specified by name parameter - value<br>
   * Return defVal if no such parameter
   */
   private String getParameter(String par,String defVal) {

      // Scans name slots 2, 4, 6… case-insensitively, so par must be uppercase; the first match
      // wins and its value is in the next slot. For <a href=x> the slots hold "a", "", "href", "x"
      // and HREF returns "x". A name in slot tpr has no value yet and is not checked.
      for (int i=2; i<tpr; i+=2) {
         if (tagParam[i].toUpperCase().equals(par))
           return tagParam[i+1];
      }
      return defVal;
   }
   

   /**
   * Is parameter present
   */
   private boolean hasParameter(String par) {

      // A bare name may stand last, in slot tpr itself.
      for (int i=2; i<=tpr; i+=2) {
         // Used for flag attributes such as CHECKED, which usually appear without a value.
         if (tagParam[i].toUpperCase().equals(par))
           return true;
      }
      return false;
   }


   /**
   * Convert Win-char to utf8-char
   */
   public String winToutf8(String wins) {

      // Each recoded char becomes a 16-bit number whose high and low bytes are emitted as two
      // chars: c=200 gives 53400, written as chars 208 and 152; c=240 gives 53632, written as 209
      // and 128.
      String utf="";
      int res=0, c;
      boolean notRecode=false;
      for (int i=0; i <wins.length(); i++)
      { c=wins.charAt(i); notRecode=false;
        if (c==168) res=53377;  // A8
        else
        if (c==184) res=53649;  // B8
        else
        if (c<192)  notRecode=true;
        else
        if (c<240) res=c+53200; // 208    
        else        
        res=c+53392;  // 240 - B0      

        // Codes below 192 other than 168 and 184 are copied unchanged as a single char.
        if (notRecode) utf+=(char)c;
        else utf+=String.valueOf((char)(res>>8))+(char)(res & 255);
      } 
      return utf;
   }


   /**
   * Parse input character
   */
   private void parseChar(int ch) throws Exception {

         // counter grows for every character of the page; bCount wraps back to 0 at each kilobyte.
         bCount++; counter++;
         // After each kilobyte the parse aborts with an exception if free heap or file space drops
         // below STOP_SIZE bytes. The caller reports the exception text, and loading stops mid-page.
         if (bCount>=1024) {                     // buffer for character counting and 
             bCount=0;                             // memory checking
             kbCount++;
             if (webBrowser.runtime.freeMemory()<WebBrowser.STOP_SIZE || TFile.spaceAvailable()<WebBrowser.STOP_SIZE)
                throw new Exception("Нехватает памяти");
         }  // if
         // Carriage returns become spaces and line feeds are dropped below, so a CR LF pair yields
         // one space.
         if (ch==13) ch=32; // cannot draw 0x0d char
   
         // A code outside the tables' range lands in the catch, which gives a space and drops any
         // pending UTF-8 first byte.
         try {
            // In UTF-8 mode a byte of 192 or more is held as the first half of a pair and nothing
            // else is done with it; the next byte is joined to it, turned back into a windows-1251
            // code and looked up in win2utf, while lone bytes below 192 pass unchanged. Otherwise
            // each byte goes through the browser charset's conv table and then win2utf.
            if (isUTF8)
            { if (hasBufCh)
              { ch=(bufCh<<8)+ch;                 // join with first byte of utf character
                // Example: 208 then 144 joins to 53392, which is below 53440, so 53392-53200 = 192
                // and win2utf[192] is 1040; 209 then 128 joins to 53632, and 53632-53392 = 240.
                if (ch==53377) ch=168;       // A8
                else
                if (ch==53649) ch=184;       // B8
                else
                if (ch<53440) ch-=53200;     // 208    
                else ch-=53392;              // 240 - B0      
                ch=win2utf[ch];   // A8- 168, B8 - 184, BF - 191, 
                hasBufCh=false;
              } else
              if (ch>=192) { bufCh=ch; hasBufCh=true; }  // first byte 
            } else
            ch=win2utf[webBrowser.charset.conv[ch]];
   
         } catch(Exception e) { ch=32; hasBufCh=false; }

   
         // While the first half of a UTF-8 pair is pending, the byte is not processed further.
         if (!hasBufCh)
         { switch(ch)
           { case 10: return;  // cut \n

             // '<' starts a new tag outside any tag, and also inside SCRIPT or STYLE content (skip
             // above 0) so their closing tag is still found, but never inside an open comment;
             // starting a tag empties every slot and sets tpr to 0.
             case '<':
                     if (!(inTag && skip<=0
                         || tagParam[0].startsWith("!--")))
                     { inTag=true;
                       noBrack=true;
                       wasEqual=false;
                       lastSpace=false;
                       brackCh=120;
                       for (int i = 0; i < TAG_SIZE; i++) tagParam[i]="";
                       tpr=0;
                       return; 
                     }
                     // inside a tag or comment '<' is handled like '>'

             case '>':
                     // Outside a tag, '>' reaches the break below and is added as ordinary text.
                     if (inTag) {

                         // A comment stays open until '>' follows a token ending in "--" that is
                         // not the opening "!--" itself: in "<!-- a -->" the last token is "--",
                         // so it closes; in "<!--x>" the only token is "!--x", so reading goes on.
                         if (tagParam[0].startsWith("!--")) {

                             inTag=!tagParam[tpr].endsWith("--")||
                                   tagParam[tpr].endsWith("!--");
                             // Clearing slot 0 ends comment mode for the test at '<'.
                             if (!inTag) tagParam[0]="";
                             return;
                         } else inTag=false;

                         // The text gathered before this tag becomes an item, unless it is blank
                         // and the last item is blank too, so blank items do not pile up. Inside
                         // an ANCHOR the word stays in sword, where GO takes it as its label.
                         // While a TEXTAREA is open the current item is already in the list, so
                         // its text is set in place and nothing is added.
                         if (!hasAnchor && (items.size()==0 || !sword.trim().equals("")
                             || !((TItem)items.lastElement()).text.trim().equals("")) ) {
                            
                            // add last word
                            item.text=sword;
                            item.line=curLine;
                            item.font=Font.getFont(Font.FACE_PROPORTIONAL,
                                          curStyle,curSize);
                            // Linked text points at the newest link and takes the link color only
                            // when no FONT color is in force.
                            if (hasLink) {
                               item.link=links.size()-1; 
                               if (curColor==textColor) item.opt=linkColor;
                            } else item.link=-1;
                            item.align=curAlign;
                            sword="";
                            curWidth+=item.getWidth();
                            if (!isItemText)
                            { items.addElement(item);
                              item=new TItem();
                            }
                         }

                         // A trailing slash is dropped, so "<br/>" is handled as BR.
                         if (tagParam[0].endsWith("/")) tagParam[0]=tagParam[0].substring(0,tagParam[0].length()-1);
                         tag=tagParam[0].toUpperCase();

                         // A WML card adds its TITLE as a heading item followed by a type 7 line
                         // item, and stores its ID as the variable "id".
                         if (tag.equals("CARD")) {  // WML

                            if (curWidth!=0) curLine++;
                            item.text=getParameter("TITLE"," "); 
                            item.name=getParameter("ID",""); 
                            webBrowser.setVar("id",item.name);

                            ontimer=getParameter("ONTIMER",""); 
                            item.type=0;
                            item.line=curLine;
                            item.font=webFont;
                            item.opt=textColor;
                            items.addElement(item);
                            item=new TItem();
                            curLine++;
                        
                            item.text="";
                            item.type=7;
                            item.line=curLine;
                            item.font=webFont;
                            item.opt=textColor;
                            items.addElement(item);
                            item=new TItem();
                            curLine++;
                            curWidth=0;

                         } else
                         if (tag.equals("WML")) {

                             // A code page set for the URL wins over the defaults, UTF-8 for WML
                             // and WIN for HTML.
                             tmpLink=webBrowser.getCp();
                             if (tmpLink==null) webBrowser.charset.set("UTF-8");
                             else webBrowser.charset.set(tmpLink); // if is set in URL

                             pageType=PT_WML;

                         } else

                         if (tag.equals("HTML")) {

                             tmpLink=webBrowser.getCp();
                             if (tmpLink==null) webBrowser.charset.set("WIN");
                             else webBrowser.charset.set(tmpLink); // if is set in URL

                             pageType=PT_HTML;

                         } else

                         if (tag.equals("META")) {

                            // HTTP-EQUIV is compared in upper case; SET-COOKIE content is stored
                            // as a cookie for the current URL.
                            tmpLink=getParameter("HTTP-EQUIV","").toUpperCase();
                            if (tmpLink.equals("SET-COOKIE"))
                                webBrowser.cookies.setCookie(webBrowser.getUrl(),getParameter("CONTENT",""));
                            else
                            if (tmpLink.equals("REFRESH")) {
                                // Content such as "5; URL=page.html" gives timer 5000 and ontimer
                                // "page.html": seconds come before ';' and the target after the
                                // first '=' in the rest. Without ';' nothing is set, and a bad
                                // number resets timer to -1.
                                tmpLink=getParameter("CONTENT","");
                                int pos=tmpLink.indexOf(';');
                                if (pos!=-1) {
                                   try {
                                     timer=1000*Integer.parseInt(tmpLink.substring(0,pos).trim());
                                     tmpLink=tmpLink.substring(pos+1);
                                     pos=tmpLink.indexOf('=');
                                     ontimer=tmpLink.substring(pos+1).trim();
                                   } catch(Exception e) { timer=-1; };
                                }
                            } else
                            if (tmpLink.equals("CONTENT-TYPE")) {

                                // The charset parameter is kept only when no code page is set yet.
                                Hashtable h=TCookies.parseCookie(getParameter("CONTENT",""));
                                tmpLink=webBrowser.getCp();
                                if (tmpLink==null) webBrowser.setCp((String)h.get("charset"));
                            }

                         } else

                         if (tag.equals("A")) {  // HTML

                             // An A with a non-empty HREF opens a link: its text is underlined and
                             // its items point at the link just added.
                             tmpLink=getParameter("HREF","");
                             hasLink=!tmpLink.equals("");

                             if (hasLink) { 
                                curStyle|=Font.STYLE_UNDERLINED;
                                links.addElement(tmpLink);
                             } else {
                                // An A without HREF gives its NAME to the item being built.
                                item.name=getParameter("NAME","");
                             }                          

                         }  else 

                         if (tag.equals("/A")) { 

                             hasLink=false;
                             curStyle&=~Font.STYLE_UNDERLINED;
                         
                         } else

                         if (tag.equals("FRAME")) {

                            // A frame shows as a linked text item with the picture icon, labelled
                            // "[Frame] " plus NAME, or the file name of SRC when NAME is absent.
                            if (curWidth!=0) curLine++;
                            item.line=curLine;
                            item.font=webFont;

                            item.color=linkColor;
                            tmpLink=getParameter("SRC","");
                            item.text="[Frame] "+getParameter("NAME",TFileBrowser.extractFileName(tmpLink));
                            item.type=0;
                            item.img=webBrowser.pictureImg;
                            links.addElement(tmpLink);
                            item.link=links.size()-1; 
                            items.addElement(item);

                         } else if (tag.equals("IMG")) {

                            // With useImages on, an image item (type 8) linked to SRC is added; a
                            // title item with ALT, or the file name of SRC, follows when useImages
                            // is on or the image lies inside a link. Either way the next item
                            // starts on a new line.
                            if (curWidth!=0) curLine++;
                            tmpLink=getParameter("SRC","");
                            if (webBrowser.useImages)
                            { item.line=curLine;
                              item.font=webFont;

                              item.color=linkColor;
                              item.text="";
                              item.type=8; // image
                              item.img=webBrowser.pictureImg;
                              links.addElement(tmpLink);
                              item.link=links.size()-1; 
                              items.addElement(item);
                              imageCount++;
                            }
                            if (webBrowser.useImages || hasLink) { // insert image title

                               tmpLink=getParameter("ALT",TFileBrowser.extractFileName(tmpLink));   
                               item=new TItem();
                               item.line=curLine;
                               item.font=webFont;

                               item.text=tmpLink;
                               if (hasLink) {
                                  item.color=linkColor;
                                  // the anchor's link lies before the image source, if one was added
                                  links.addElement(links.elementAt(links.size()-(webBrowser.useImages ? 2 : 1)));
                                  item.link=links.size()-1;
                               } else item.color=textColor;
                               items.addElement(item);
                            }
                            item=new TItem();
                            curLine++;
                            curWidth=0;

                         } else if (tag.equals("B")) {

                            curStyle= curStyle|Font.STYLE_BOLD;

                         } else if (tag.equals("/B")) {

                            curStyle=curStyle&~Font.STYLE_BOLD;

                         } else
                         if (tag.equals("BR") ||
                             tag.equals("/TR") ||
                             tag.equals("/LI")
                            ) {
                            // Line-breaking tags advance only when the line has content, so
                            // repeated BR tags add no blank lines, and they clear the break point
                            // so no word is split back across them.
                            if (curWidth!=0) { curLine++; curWidth=0; }
                            cutPos=-1;

                         } else if (tag.equals("P")) { 

                            if (curWidth!=0) { curLine++; curWidth=0; }
                            cutPos=-1;
                            // P also sets the alignment for following text until /P or /CENTER
                            // returns it to left.
                            curAlign=stringAlign(getParameter("ALIGN","LEFT"));

                         } else if (tag.equals("CENTER")) { 

                            if (curWidth!=0) { curLine++; curWidth=0; }
                            cutPos=-1;
                            curAlign=1;

                         } else if (tag.equals("/P") ||
                                    tag.equals("/CENTER") 
                                   )
                         { cutPos=-1;
                           curAlign=0;

                         } else if (tag.equals("TIMER")) {

                            // VALUE is multiplied by 100, so it counts tenths of a second: VALUE
                            // 50 gives 5000 ms.
                            try { timer=100*Integer.parseInt(getParameter("VALUE","0")); // WML
                            } catch(Exception e) { timer=-1; };

                         } else
                         if (tag.equals("LI")) {

                            // A list item gets a bullet (char 0xb7) unless a VALUE starts
                            // numbering: <li value=3> shows "3. " and the following LI tags "4. ",
                            // "5. " until /OL ends the numbering.
                            if (curWidth!=0) { curLine++; curWidth=0; }

                            item.line=curLine;
                            item.font=webFont;
                            item.color=textColor;
                            item.type=0;
                            if (!hasListIndex) {
                               tmpLink=getParameter("VALUE","");
                               if (tmpLink.equals("")) item.text=String.valueOf((char)0x00b7);
                               else  try { listIndex=Integer.parseInt(tmpLink);
                                           hasListIndex=true;
                                           item.text=tmpLink+". ";
                                        } catch(Exception e) { hasListIndex=false; }
                            } else { listIndex++;
                                     try { item.text=String.valueOf(listIndex)+". ";
                                    } catch(Exception e) { hasListIndex=false; }
                            }
                            items.addElement(item);
                            // curWidth restarts at the marker's width, so following text is
                            // measured after it.
                            curWidth=item.getWidth();
                            item=new TItem();

                         } else if (tag.equals("/OL")) {

                            hasListIndex=false;

                         } else if (tag.equals("SELECT")) { 
                            
                            // On WML pages a form is created when none exists, MULTIPLE="true"
                            // makes the options type 5, and VALUE preselects the option whose
                            // value matches.
                            hasSelect=true;
                            if (pageType==PT_WML)
                            { mult=getParameter("MULTIPLE","").toUpperCase().equals("TRUE");
                              if (forms.size()==0)
                              forms.addElement(new TForm(webBrowser,""));

                              selVal=getParameter("VALUE","");
                            }
                            selName=getParameter("NAME","");
                            if (mult) webBrowser.setVar(selName,selVal);

                         } else if (tag.equals("/SELECT")) { 
                            
                            hasSelect=false;
                            mult=false;

                         } else if (tag.equals("OPTION")) {

                            // Single-choice options are type 4 with the running character count as
                            // id; multiple-choice ones are type 5. An option is selected when it
                            // has CHECKED or its value equals the select's VALUE, and that value
                            // is then stored under the select's name.
                            if (curWidth!=0) curLine++;
                            
                            item.line=curLine;
                            item.font=webFont;
                            if (mult) item.type=5; 
                            else
                            { item.id=Integer.toString(counter); 
                              item.type=4;     
                            }  
                            item.text=getParameter("VALUE","");
                            item.name=selName;
                            if (item.id.equals("")) item.id=item.text;
                            if (hasParameter("CHECKED") || selVal.equals(item.text))
                            { item.opt=1;
                              webBrowser.setVar(item.name,item.text);
                            } else item.opt=0;
                            item.form=forms.size()-1;
                            items.addElement(item);

                            if (forms.size()>0)
                            ((TForm)forms.lastElement()).addElement(items.size()-1);

                            item=new TItem();
                            // A width of 10 marks the line as used, so the next OPTION starts a
                            // new line.
                            curWidth=10;

                         } else if (tag.equals("DO")) { // WML      

                            // A WML DO opens a form labelled by LABEL; a GO inside it becomes that
                            // form's submit item.
                            hasForm=true;
                            optName=getParameter("LABEL","");
                            forms.addElement(new TForm(webBrowser,""));

                         } else if (tag.equals("/DO")) {

                            optName="";
                            hasForm=false;

                         } else if (tag.equals("ANCHOR")) {

                            // ANCHOR also opens a form, so its GO and POSTFIELD children have one
                            // to fill.
                            hasAnchor=true;
                            forms.addElement(new TForm(webBrowser,""));

                         } else if (tag.equals("/ANCHOR")) {

                            hasAnchor=false;

                         } else if  (tag.equals("GO") && (hasForm || hasAnchor)) { // WML                       

                            // The GO item (type 6) takes the DO label or the anchor's text, and
                            // sets the newest form's action, resolved against the current URL, and
                            // its method, which is POST only when METHOD says so.
                            if (curWidth!=0) curLine++;
                            item.line=curLine;
                            item.font=webFont;
                            item.type=6;
                            if (hasForm) item.text=optName;
                            else {
                               item.text=sword; sword="";
                            }
                            item.form=forms.size()-1;
                            ((TForm)forms.lastElement()).action=webBrowser.globalUrl(
                               getParameter("HREF",""),webBrowser.getUrl());
                            
                            tmpLink=getParameter("METHOD","GET").toUpperCase();
                            if (tmpLink.equals("POST"))
                            ((TForm)forms.lastElement()).method="POST";
                            else ((TForm)forms.lastElement()).method="GET"; 

                            items.addElement(item);
                            
                            ((TForm)forms.lastElement()).addElement(items.size()-1);

                            item=new TItem();
                            curLine++;
                            curWidth=0;

                         } else  if (tag.equals("POSTFIELD")) {  // WML

                             if (hasAnchor) 
                             {
                                // A bare variable reference gets parentheses: "$user" becomes
                                // "$(user)", while "$(user)" is kept.
                                tmpLink=getParameter("VALUE","");
                                if (tmpLink.startsWith("$") && !tmpLink.startsWith("$(") && forms.size()>0)
                                tmpLink="$(" + tmpLink.substring(1) + ')';
                                ((TForm)forms.lastElement()).addPostValue(getParameter("NAME",""),tmpLink);
                             }

                         } else  if (tag.equals("SETVAR")) {// WML  

                             webBrowser.setVar(getParameter("NAME",""),getParameter("VALUE","")); 

                         } else if (tag.equals("HR") ||
                                    tag.equals("/TITLE")
                                   )
                         {  curLine++;
                            // HR and the end of TITLE add a type 7 item on a line of its own.
                            item.text="";
                            item.type=7; // horizontal line
                            item.line=curLine;
                            item.font=webFont;
                            item.color=curColor;
                            items.addElement(item);
                            item=new TItem();
                            curLine++;
                            curWidth=0;

                         } else if (tag.equals("SCRIPT")) skip=2;

                         // This chain runs after the one above for every tag, so STYLE, /SCRIPT,
                         // the headings, FONT, I, FORM, BODY and the form controls are matched
                         // here; SCRIPT set skip=2 above and matches nothing here.
                         if (tag.equals("STYLE")) skip=1; else
                         if (tag.equals("/SCRIPT") ||
                             tag.equals("/STYLE")
                            ) skip=0; else
                         if (tag.equals("H1")) { curSize=16;
                                                 curLine++;
                                                 curWidth=0; } else
                         if (tag.equals("/H1")) { curSize=webFont.getSize();
                                                  curLine++;
                                                  curWidth=0; } else
                         if (tag.equals("H2")) { curSize=0;
                                                 curLine++;
                                                 curWidth=0; } else
                         if (tag.equals("/H2")) { curSize=webFont.getSize();
                                                  curLine++;
                                                  curWidth=0; } else
                         if (tag.equals("FONT")) curColor=stringColor(getParameter("COLOR",""),textColor); else
                         if (tag.equals("/FONT")) curColor=textColor; else
                         if (tag.equals("I")) curStyle|=Font.STYLE_ITALIC; else
                         if (tag.equals("/I")) curStyle&=~Font.STYLE_ITALIC; else
                         if (tag.equals("FORM")) {

                             // ACTION defaults to the current URL and is resolved against it; the
                             // method is POST only when METHOD says so.
                             hasForm=true;
                             forms.addElement(new TForm(webBrowser,webBrowser.globalUrl(
                                         getParameter("ACTION",webBrowser.getUrl()),webBrowser.getUrl())));
 
                             tmpLink=getParameter("METHOD","GET").toUpperCase();
                             if (tmpLink.equals("POST"))
                             ((TForm)forms.lastElement()).method="POST";
                             else ((TForm)forms.lastElement()).method="GET"; 

                         } else if (tag.equals("/FORM")) {

                             hasForm=false;

                         } else if (tag.equals("BODY")) {

                             // Missing or unparsable attributes fall back to the user's colors,
                             // not the built-in ones.
                             bodyColor=stringColor(getParameter("BGCOLOR",""),bodyCl);
                             textColor=stringColor(getParameter("TEXT",""),textCl);
                             curColor=textColor;
                             linkColor=stringColor(getParameter("LINK",""),linkCl);

                         } else if (tag.equals("TEXTAREA")) {

                             // The textarea item is added at once but not replaced, so the word
                             // flush at the next tag writes the enclosed text into it. ROWS and
                             // COLS default to 1, the width is capped at maxSizew, and a
                             // non-numeric value throws, ending the parse in the caller's catch.
                             item.line=curLine;
                             item.font=webFont;
                             item.type=2;
                             item.sizeh=Integer.valueOf(getParameter("ROWS","1"));
                             item.sizew=Math.min(Integer.valueOf(getParameter("COLS","1")).intValue(),webBrowser.maxSizew);
                             item.text=getParameter("VALUE","");
                             item.name=getParameter("NAME","");
                             webBrowser.setVar(item.name,item.text);
                             item.opt=1;
                             item.form=forms.size()-1;
                             items.addElement(item);
                             isItemText=true;

                         } else  if (tag.equals("/TEXTAREA")) {

                             if (forms.size()>0)
                             ((TForm)forms.lastElement()).addElement(items.size()-1);

                             item=new TItem();
                             curLine++;
                             curWidth=0;
                             isItemText=false;

                         } else if (tag.equals("INPUT")) {

                             // TYPE defaults to TEXT. Text and password fields (types 1 and 3) are
                             // added even with no form; other kinds need at least one form, and
                             // radio buttons, image submits and hidden fields join it only while a
                             // FORM or DO is open.
                             if (curWidth!=0) curLine++;
                             tmpLink=getParameter("TYPE","TEXT").toUpperCase();
                             if (tmpLink.equals("TEXT") || tmpLink.equals("PASSWORD"))
                             { item.font=webFont;
                               // SIZE defaults to maxSizew and is capped by it.
                               item.sizew=Math.min(Integer.valueOf(getParameter("SIZE",Integer.toString(webBrowser.maxSizew))).intValue(),webBrowser.maxSizew);
                               if (tmpLink.startsWith("P")) item.type=3; else item.type=1;
                               item.text=getParameter("VALUE","");
                               item.name=getParameter("NAME","");
                               webBrowser.setVar(item.name,item.text);
                               item.opt=1;
                               item.form=forms.size()-1;
                               
                               // items.size() is the index this item gets from the addElement
                               // below.
                               if (forms.size()>0)
                               ((TForm)forms.lastElement()).addElement(items.size());
                               item.line=curLine;
                               items.addElement(item);
                               item=new TItem();
                               curLine++;
                               curWidth=0;
                            }
                            else if (forms.size()>0)
                            {  if (tmpLink.equals("CHECKBOX")) {

                                  item.line=curLine;
                                  item.font=webFont;
                                  item.type=5; 
                                  item.text=getParameter("VALUE","");
                                  item.name=getParameter("NAME","");
                                  if (hasParameter("CHECKED"))
                                  item.opt=1; else
                                  item.opt=0;
                                  item.form=forms.size()-1;
                                  items.addElement(item);
                                  ((TForm)forms.lastElement()).addElement(items.size()-1);
                                  curWidth=item.getWidth();
                                  item=new TItem();
                               } else

                               if (tmpLink.equals("RADIO")) {

                                  item.line=curLine;
                                  item.font=webFont;
                                  item.type=4; 
                                  item.text=getParameter("VALUE","");
                                  item.name=getParameter("NAME","");
                                  // ID defaults to VALUE.
                                  item.id=getParameter("ID",item.text);
                                  if (hasParameter("CHECKED"))
                                  item.opt=1; else
                                  item.opt=0;
                                  item.form=forms.size()-1;
                                  items.addElement(item);
                                  if (hasForm) 
                                  ((TForm)forms.lastElement()).addElement(items.size()-1);
                                  curWidth=item.getWidth();
                                  item=new TItem();
                               } else

                               if (tmpLink.equals("IMAGE") &&
                                   getParameter("NAME","").toUpperCase().equals("SUBMIT")) {

                                  // An image input counts as a submit only when its NAME is
                                  // "submit" in any case; ALT labels it, with "Submit" as default.
                                  item.line=curLine;
                                  item.font=webFont;
                                  item.type=6;
                                  item.text=getParameter("ALT","Submit");
                                  item.name=getParameter("NAME","");
                                  item.form=forms.size()-1;
                                  items.addElement(item);
                                  if (hasForm) 
                                  ((TForm)forms.lastElement()).addElement(items.size()-1);

                                  item=new TItem();
                                  curLine++;
                                  curWidth=0;
                               } else

                               if (tmpLink.equals("SUBMIT")) {

                                  item.line=curLine;
                                  item.font=webFont;
                                  item.type=6;
                                  item.text=getParameter("VALUE","Submit");
                                  item.name=getParameter("NAME","");
                                  item.form=forms.size()-1;
                                  items.addElement(item);
                                  ((TForm)forms.lastElement()).addElement(items.size()-1);

                                  item=new TItem();
                                  curLine++;
                                  curWidth=0;

                               } else if (tmpLink.equals("HIDDEN") && hasForm)
                                       ((TForm)forms.lastElement()).addHidden(getParameter("NAME",""),
                                                          getParameter("VALUE",""),true);
                                        
                            } // if forms.size>0
                         }
                         // After any tag outside SCRIPT or STYLE, the fresh item takes the current
                         // font, color, alignment, line and link, so the text that follows shows
                         // the styles the tag set.
                         if (skip==0)
                         { item.font=Font.getFont(Font.FACE_PROPORTIONAL,
                                                  curStyle,curSize);
                           item.color=curColor; 
                           item.align=curAlign;
                           item.line=curLine;
                           item.text=sword;
                           sword="";
                           if (hasLink)
                           { item.link=links.size()-1;
                             if (curColor==textColor) item.color=linkColor;
                           } else item.link=-1;
                         }  

                         return;
                     }
                     break;

             // Inside SCRIPT or STYLE '&' is ignored.
             case '&':
                     if (skip!=0) return;

                     // Outside tags, and in WML tags too, '&' starts an entity whose name collects
                     // in chr.
                     extChar=!inTag || pageType==PT_WML;// extended text character possible
                     chr=""; 
                     if (extChar) return;

             case '"':
             case '\'':
                     // The first quote in a tag opens a value and records its char; only the same
                     // char closes it, so an apostrophe inside a double-quoted value stays part of
                     // it.
                     if (inTag && skip==0)
                     { if (noBrack)
                       { noBrack=false; brackCh=ch;  // test <img.. >
                             return;
                       }
                       if (brackCh==ch) 
                       { noBrack=true; brackCh=32; // test <img...>
                             return;
                       }
                     }
           }

           // ';' ends an entity and extendChar turns its name into one char, e.g. "&amp;" gives
           // '&'; a space or another '&' ends it early and yields a plain '&', dropping the
           // collected name and the space.
           if (extChar && skip==0)
           {
             if (ch==32 || ch=='&')
             { extChar=false;
               ch='&';
             } else
             if  (ch==';')
             { extChar=false;
               ch=extendChar(chr);
             } else chr+=(char)ch;
           }

           if (!extChar)
           { if (inTag)
             { 
               // Outside quotes a space moves to the next even name slot: tpr+1 from a value slot
               // after '=', tpr+2 from a name slot, so <a x=1 y> fills slots 0, 2, 3 and 4 with a,
               // x, 1, y. Runs of spaces move once, and tpr stops at TAG_SIZE-1, so later
               // attributes overwrite slot 19.
               if (noBrack)
               { if (ch==32 && !lastSpace)
                 { if (wasEqual) tpr=Math.min(tpr+1,TAG_SIZE-1);
                   else tpr=Math.min(tpr+2,TAG_SIZE-1);
                   tagParam[tpr]="";
                   wasEqual=false;
                 } else 
                 if (ch=='=' && !wasEqual) 
                 { tpr=Math.min(tpr+1,TAG_SIZE-1);
                   tagParam[tpr]="";
                   wasEqual=true;
                 } else
                 if (brackCh!=32) tagParam[tpr]+=(char)ch;
               } else
               tagParam[tpr]+=(char)ch;

               // Just after a closing quote brackCh is 32, and a following character other than a
               // space or '=' is not stored; brackCh then returns to 120 and storing resumes.
               if (brackCh==32) brackCh=120; // test <a.. b = c'''>

              } else   
              if (skip==0)
              {     
                // When line width plus the word plus one 'W' reaches w, the word so far is closed
                // as an item on the current line and later characters start the next line. With
                // w=176, curWidth=120, a 40 px word and a 16 px 'W', the sum 176 reaches w.
                if  (curWidth+item.font.stringWidth(sword)+
                   item.font.charWidth('W')>=w) 
                 { item.text=sword; sword=""; curLine++;
                   curWidth=0;  
                   if (!isItemText) 
                   { items.addElement(item);
                     item=new TItem();  
                     // With useWords, a break point in the item just closed, or a later one, still
                     // on the previous line, is used to move the text after it down. A space break
                     // in "see them" gives "see" and "them"; a '-' break in "well-known" gives
                     // "well-" and "known".
                     if (webBrowser.useWords && cutPos>=0 && cutItem<items.size())
                     { TItem item2= (TItem)items.elementAt(cutItem);
                       if (item2.line==curLine-1 
                           && (item2.text.charAt(cutPos)==' '|| cutType==CT_OTHER))  
                       {  item=item2.getCopy();                          
                          item.line=curLine; 
                          if (cutType==CT_SPACE)
                          {
                             if (cutPos<item2.text.length()) 
                             item.text=item2.text.substring(cutPos+1);
                             item2.text=item2.text.substring(0,cutPos);
                          } else 
                          {
                             if (cutPos<item2.text.length())
                             item.text=item2.text.substring(cutPos+1);
                             item2.text=item2.text.substring(0,cutPos+1);
                          }    
                          // cut back text
                          items.insertElementAt(item,cutItem+1);
                          // Every item after the split moves to the new line and its width is
                          // added, so curWidth covers the moved text.
                          for (int i=cutItem+1; i<items.size(); i++)
                          { ((TItem)items.elementAt(i)).line=curLine;
                            curWidth+=((TItem)items.elementAt(i)).getWidth();
                          }
                          cutPos=-1; item=new TItem();                          
                       }
                     }
                   }
                   // Prepares the next item with the current style, color, alignment, line and
                   // link.
                   item.font=Font.getFont(Font.FACE_PROPORTIONAL,
                                            curStyle,curSize);
                   item.color=curColor;
                   item.line=curLine;
                   item.align=curAlign;
                   if (hasLink)
                   { item.link=links.size()-1;
                     if (curColor==textColor) item.color=linkColor;
                   } else item.link=-1; 
                 } 

                 // A space is added only when the previous character was not one; each space, '-',
                 // ',' or ';' records a break point at its position in sword and the index the
                 // word's item will get.
                 if (!lastSpace || ch!=32) 
                 { sword+=(char)ch; 
                   if (ch==32)
                   {  cutItem=items.size();
                      cutType=CT_SPACE;
                      cutPos=sword.length()-1;
                   } else
                   if (ch==45 || ch==44 || ch==59) // 0x2d - '-', 0x2c - ',', 0x3b - ';'
                   {  cutItem=items.size();
                      cutType=CT_OTHER;
                      cutPos=sword.length()-1;
                   }  
                 }
               }
               // lastSpace is updated for tag and text characters alike.
               lastSpace=(ch==32);
             }
         }
   }    //====== parseChar

   /**
   * Open file, all file bytes is handed by parseChar() method for parsing html page
   */
   public void loadFromFile(String url) {

      if (url.startsWith("file://")) url=url.substring(7); // cut "file://"
      if (TFile.exists(url)>=0)
      { 
         int readCount;
         try { 
            clearAll();
            f=new TFile();
            fileDesc=f.open(url);
            byte[] buf = new byte[1024];
            readCount = 0;
            // Parsing starts with the code page set for the URL; an HTML or WML tag in the file
            // may change it.
            webBrowser.charset.set(webBrowser.getCp());
               do {
                     readCount = f.read(fileDesc,buf,0,buf.length);
                     for (int i=0; i<readCount; i++) {
                         // Java bytes are signed, so negative values are shifted into 0..255, e.g.
                         // -64 becomes 192.
                         int ch=buf[i];
                         if (buf[i]<0) ch=256+buf[i]; 
                         parseChar(ch);     
                         // Repaints every 256 characters and updates the status line at each full
                         // kilobyte.
                         if (bCount%256==0)
                         { if (bCount==0) webBrowser.showStatus("Загрузка... "+kbCount+"Kb");
                           webCanvas.repaint();
                         }
                       if (mustStop) break;
                     } // for
               } while (readCount>0 && !mustStop);
            
         } catch (Exception e) {
              webBrowser.showMessage("Ошибка",e.toString());

         }  finally {
              // The file is closed even after an error, such as the low-memory exception from
              // parseChar.
              try { f.close(fileDesc); }
              catch(Exception e) { System.out.println(e.toString()); }
         }
      } else webBrowser.showMessage("Ошибка","Файл не найден");

   } //=====  loadFromFile


   /**
   * User-agent string
   */
   public String getUserAgent() {
     
      if (webBrowser.useMSIE) return UA_MSIE;
      else 
      return webBrowser.getProperty("User-Agent",UA_OPERA);
   }

   /**
   * Loading file from internet, for parsing html page
   */
   public void loadFromNet(String url,String postval) {

      request="";
      // Counted per load: a load that failed before parsing must not make the next one a redirect.
      numRedirects=0;
      location=url;
      int pos=url.indexOf('?');
      if (method.equals("POST") && postval.equals("") && pos!=-1 && pos<url.length()-1)
      { request=url.substring(pos+1);
        location=url.substring(0,pos);
      }   
      char[] chars=null;
      byte[] bytes=null;

      if (method.equals("POST"))
      { if (webBrowser.sendUTF8 || isUTF8) request=TForm.stringUtf8Convert(request);
        if (postval.equals("")) chars=request.toCharArray();
        else chars=postval.toCharArray();
        // Each char is cast to a byte, keeping only its low eight bits.
        bytes=new byte[chars.length];
        for (pos=0; pos<chars.length; pos++)
        bytes[pos]=(byte)chars[pos];
      }
      userAgent= getUserAgent();
      System.out.println("User agent:"+userAgent);
      acceptLanguage=webBrowser.getProperty("Accept-Language","ru");

      System.out.println("Location: "+location);
      if (chars!=null) System.out.println("Post: "+chars.length+" bytes");

      try {
         webBrowser.setUrl(location);
         // Each pass opens one connection; after the first it closes the previous one and resolves
         // Location against the current URL. The POST body goes only with the first request. The
         // loop runs while a Location header comes back, for at most 1 + MAX_REDIRECTS requests.
         do
         { System.out.println("Current URL: "+location);
           if (numRedirects>0)
           { conHttp.close();
             location=webBrowser.globalUrl(location,webBrowser.getUrl());
             webBrowser.setUrl(location);
           }  
           conHttp = (HttpConnection)Connector.open(location);
           outTraffic+=location.length();

           if (method.equals("POST") && numRedirects==0)
           conHttp.setRequestMethod("POST");

           // Request headers and the POST body have to come before the first getHeaderField or
           // getResponseCode call, which under MIDP sends the request.
           conHttp.setRequestProperty("User-Agent",userAgent);
           conHttp.setRequestProperty("Accept-language",acceptLanguage);
           if (isUTF8 || webBrowser.sendUTF8) 
             conHttp.setRequestProperty("Accept-Charset", "UTF-8");
           else 
             conHttp.setRequestProperty("Accept-Charset", "windows-1251");

           // Stored cookies for the URL go out with every request, and any Set-Cookie in each
           // answer, redirects included, is stored for that URL.
           String cook=webBrowser.cookies.getCookie(location);
           if (cook!=null) conHttp.setRequestProperty("Cookie",cook);
           System.out.println("Send cookie:"+(cook!=null));

           if (method.equals("POST") && numRedirects==0)
           { conHttp.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
             outs = conHttp.openOutputStream();
             outs.write(bytes);
             outs.flush();
             outTraffic+=bytes.length;
           }

           if (conHttp == null) throw new Exception("Unable to open connection");

           numRedirects++;
           // A stop ends the loop after a request is sent; the check below then skips the
           // response.
           if (mustStop) break;

           System.out.println("Redirect to: "+conHttp.getHeaderField("Location"));
           System.out.println("Length: "+conHttp.getHeaderField("Content-Length"));
           System.out.println("Response: "+conHttp.getResponseCode());
           System.out.println("Language: "+conHttp.getHeaderField("Content-language"));
           System.out.println("Charset: "+conHttp.getHeaderField("Accept-Charset"));
           System.out.println("Cookie: "+(conHttp.getHeaderField("Set-Cookie")!=null));
           System.out.println("Content-Range: "+conHttp.getHeaderField("Content-Range"));
           webBrowser.setUrl(location);

           webBrowser.cookies.setCookie(location,cook=conHttp.getHeaderField("Set-Cookie"));
           System.out.println("Receive cookie:"+(cook!=null));

         } while( (location = conHttp.getHeaderField("Location"))!=null
                  && numRedirects<=MAX_REDIRECTS);

          if (!mustStop)
          { rc=conHttp.getResponseCode();
            if (rc>=200 && rc<=206)
            { // choose charset
              // Charset choice, first match wins: the code page set for the URL, then the
              // Accept-Charset response header, then the charset parameter of Content-Type, which
              // goes through setCp.
              tmpLink=webBrowser.getCp();
                if (tmpLink!=null) webBrowser.charset.set(tmpLink);
                else
                {  tmpLink=conHttp.getHeaderField("Accept-Charset");
                   if (tmpLink!=null) webBrowser.charset.set(tmpLink);
                   else
                   { tmpLink=conHttp.getHeaderField("Content-Type");
                     if (tmpLink!=null) 
                     { Hashtable h=TCookies.parseCookie(tmpLink);
                       tmpLink=(String)h.get("charset");
                       if (tmpLink!=null)  webBrowser.setCp(tmpLink);
                     }
                   }
                }



              inps = conHttp.openInputStream();
              type=conHttp.getType();

              // Only responses whose type contains HTML or WML are parsed; anything else is passed
              // to webBrowser.save and the history steps back.
              if (type.toUpperCase().indexOf("HTML")!=-1
                  || type.toUpperCase().indexOf("WML")!=-1 ) // HTML or WML content
              { clearAll();
                System.out.println("parsing...");

                // With caching on, the raw bytes are also written to the history's cache file in
                // 1024-byte blocks while parsing, so a later browse can read the page from it; an
                // old file of that name is deleted first.
                if (webBrowser.useCache)
                { cacheName=webBrowser.history.getCacheName();
                  f=new TFile();
                  if (TFile.exists(cacheName)>=0) TFile.delete(cacheName);
                  fileDesc=f.open(cacheName);
                  int ch, bufPos=0;
                  byte[] buf = new byte[1024];
                  while( (ch = inps.read())!=-1 ) {
                        parseChar(ch); buf[bufPos]=(byte)ch; bufPos++; inTraffic++;
                        if (bufPos==buf.length)
                        { f.write(fileDesc,buf,0,bufPos); bufPos=0;
                          // bufPos and bCount both count from zero per page, so at each full block
                          // bCount is 0 and the status shows the new kilobyte total.
                          if (bCount==0)
                          {  webBrowser.showStatus("Данные... "+kbCount+"Kb");
                             webCanvas.repaint();
                          }  
                        }
                        if (mustStop) break;
                  }
                  if (bufPos>0) f.write(fileDesc,buf,0,bufPos); // write end
                } else
                { int  ch;
                  do { ch = inps.read();
                       if (ch==-1) break;
                       parseChar(ch); inTraffic++;
                       // Without a cache the status line is updated at each kilobyte.
                       if (bCount==0)
						{  webBrowser.showStatus("Данные... "+kbCount+"Kb"); // download
                           webCanvas.repaint();
                         } 
                     }                    
                  while(!mustStop);
                } 
              } else { // save, cannot show
                  webBrowser.save();
                  webBrowser.setUrl(webBrowser.history.back());
              }

            } else throw new Exception("HTTP "+rc+": "+conHttp.getResponseMessage());
          } // check if stopped 
       } catch (Exception e)
       { webBrowser.showMessage("Ошибка",e.getMessage());

       } finally { disconnect(); } 

   } //=====  loadFromNet


   /**
   * Get bookmark text from url<br> 
   * like http://test#bookmark -> bookmark
   */
   public static String extractBmk(String url) {

      String str="";
      int bmkPos=url.indexOf("#");
      if (bmkPos!=-1) str=url.substring(bmkPos+1,url.length());
      return str;
   }


   /**
   * Load and show url, then follow timer refreshes
   */
   public void browse(String url,String postval,boolean update) throws IOException {

      String bmk;

      // Each pass loads one URL; a timer target makes the loop load the next one.
      do {
         webBrowser.runtime.gc();
         int bmkPos=url.indexOf("#");
         bmk="";
         if (bmkPos!=-1)
         { bmk=extractBmk(url);
           url=url.substring(0,bmkPos);
         }
         if (update || !url.equals(webBrowser.history.getHistory()) ||
             bmkPos==-1)
         { webBrowser.showStatus("Соединение...");
		   kbCount=0;	
           webCanvas.repaint();

		   	if (url.startsWith("http://"))   
            {
                 webBrowser.history.addHistory(url);
                 // update forces the network; otherwise a cached copy, when the history has one,
                 // is read as a file.
                 if (update || !webBrowser.useCache) loadFromNet(url,postval);                    
                 else if (webBrowser.history.cached())
                 {  System.out.println("Cache found: "+webBrowser.history.getCacheName());
                    loadFromFile(webBrowser.history.getCacheName());
                 } else loadFromNet(url,postval);              
            } else { 
                 webBrowser.history.addHistory(url);
                 loadFromFile(url);
            }
         }   
         webBrowser.showStatus(null);
         if (!bmk.equals("")) webBrowser.goName(bmk); 
         webCanvas.repaint(); 

         // A timer without a target is dropped.
         if (ontimer.equals("")) timer=-1; 
         if (!mustStop &&  timer!=-1) 
         {
            // Waits by polling the clock until timer ms pass or stop is called.
            long oldTime=System.currentTimeMillis();
            while(!mustStop && System.currentTimeMillis()-oldTime<timer);
            // A "#name" target moves within the page and ends the loop; a target equal to the
            // current URL also ends it; any other is resolved and loaded on the next pass with no
            // body.
            if (ontimer.startsWith("#"))
            { timer=-1;
              webBrowser.goName(extractBmk(ontimer));
            } else {
               System.out.println("Ontimer:"+ontimer);
               System.out.println("URL:"+url);
               ontimer=webBrowser.globalUrl(ontimer,webBrowser.getUrl());
               if (ontimer.equals(url)) timer=-1;
               else { url=ontimer;
                      postval="";
               }
            }
         }
       
      } while(!mustStop &&  timer!=-1);

      // Leaves the flag set, so init must be called before the next load.
      mustStop=true;

   } // === browse


   /**
   * Download file to 'filename'
   */
   public void load(String url, String filename, boolean fast, boolean resume) throws Exception {

      // Downloads url into filename with a progress display; resume appends to the existing file
      // through a Range request, otherwise the file is recreated.
      webBrowser.initProgress("Загрузка","Соединение","","",0);

      f=new TFile();
      try {
         fileDesc=f.open(filename);
         if (fileDesc<0)
         throw new Exception("Ошибка при открытии файла");

         conHttp = (HttpConnection)Connector.open(url); 
         int begSize=0;
         // The Range header asks for the bytes after the current file length, e.g. "bytes=5000-"
         // for a 5000-byte file; with no Accept-Ranges (or "none") and a 200 answer for a
         // non-empty file, the download ends with an error.
         if (resume)
         {  begSize=f.length(fileDesc);  // get old length 
            f.seek(fileDesc,begSize);
            conHttp.setRequestProperty("Range","bytes="+begSize+"-");               
            String range=conHttp.getHeaderField("Accept-Ranges");
            if ((range == null || range.toUpperCase().equals("NONE"))
                  && begSize>0 && conHttp.getResponseCode()==200) //if  no resume support
               throw new IOException("Сервер не поддерживает докачки");            
         }  
         rc=conHttp.getResponseCode();
         if (rc!=200 && rc!=206 ) throw new Exception("HTTP "+rc+": "+conHttp.getResponseMessage());
         else
         { if (!resume) { f.close(fileDesc);
                          TFile.delete(filename); 
                          fileDesc=f.open(filename); 
                        } 
           int len=(int)conHttp.getLength();
           // A 206 answer reports only the part that remains, so it is always fetched, and the
           // part already saved is added to make the total.
           if (rc==206 && len>0) len+=begSize;
           // Nothing is read when resuming a file already as long as the length given with a 200
           // answer, e.g. begSize 5000 and length 5000.
           if (begSize==0 || rc==206 || (len>0 && begSize<len) )
           { int contentlen=len, curSpeed=0;
             
             long time=0 , startTime, curTime ;

             startTime=System.currentTimeMillis();
             curTime=System.currentTimeMillis();
             // len becomes kilobytes for the progress bar; an unknown length (-1 under MIDP) or 0
             // shows no total.
             if (contentlen>0) { len=contentlen/1024;
                                 webBrowser.initProgress("Сохранение",
                                 "Размер: "+len+"Kb","Осталось: ?",
                                 "Скорость: ?",len);
              } else { len=0;
                       webBrowser.initProgress("Сохранение",
                       "Размер: ?",
                       "Скорость: ?","",len);
              }
             inps = conHttp.openInputStream();
             kbCount=0;

             // Fast mode reads blocks of downloadBufSize bytes and writes each at once; the other
             // mode reads single bytes into a 1024-byte buffer and writes it when full.
             if (fast)
             { byte[] buf = new byte[webBrowser.downloadBufSize]; 
               do {
                  bCount = inps.read(buf);
                  inTraffic+=bCount;
                  if (bCount<=0) break;
                  f.write(fileDesc,buf,0,bCount);

                  curSize=(begSize+bCount)/1024+kbCount; 
                  kbCount=curSize-begSize/1024;

                  curTime=System.currentTimeMillis();
                  time=curTime-startTime;  

                  if (time!=0) curSpeed=(int)(1000*(1024*kbCount+bCount)/time); // 1 sec in ms
                  if (len>0)
                  { int timeLeft=curSpeed>0 ? (1024*(len-curSize))/curSpeed : 0;  //sec
                    int mTime=timeLeft/60, sTime=timeLeft%60;
                    // Percent done is 100*curSize/len in whole kilobytes.
                    webBrowser.setProgress("Сохранение "+(100*curSize/len)+"%",
                                                 curSize+"Kb/"+len+"Kb",
                                                 "Осталось: "+mTime+":"+(sTime<10 ? "0" : "")+sTime,
                                                 "Скорость: "+curSpeed+" B/s",
                                                 curSize);
                  } else webBrowser.setProgress("Сохранение",curSize+"Kb","Скорость: "+curSpeed+" B/s","",0);
               } while (!mustStop);
             
            } else {
               int  ch;
               byte[] buf = new byte[1024];
               bCount=0;
               do { ch = inps.read();
                    if (ch==-1) break;
                    buf[bCount]=(byte)ch;    
                    inTraffic++;                                     
                    bCount++;

                    // Progress is updated once per full 1024-byte block.
                    if (bCount==buf.length)
                    { f.write(fileDesc,buf,0,bCount);
                      int curSize=(begSize+bCount)/1024+kbCount; 
                      
                      curTime=System.currentTimeMillis();
                      time=curTime-startTime;  

                      if (time!=0) curSpeed=(int)(1000*(1024*kbCount+bCount)/time);
                      bCount=0;
                      kbCount++;
                      if (len>0)
                      { int timeLeft=curSpeed>0 ? (1024*(len-curSize))/curSpeed : 0;  //sec
                        int mTime=timeLeft/60, sTime=timeLeft%60;
                      
                        webBrowser.setProgress("Сохранение "+(100*curSize/len)+"%",
                                               curSize+"Kb/"+len+"Kb",
                                              "Осталось: "+mTime+":"+(sTime<10 ? "0" : "")+sTime,
                                              "Скорость: "+curSpeed+" B/s",
                                              curSize);
                      } else { webBrowser.setProgress("Сохранение",curSize+"Kb",
                                                  "Скорость: "+curSpeed+" B/s","",0); // size unknown
                      }
                    } // if write                      
                   if (mustStop) break;
                  } while (true);
  			// The last partial block, below 1024 bytes, is written after the read loop ends.
  			if (bCount>0) f.write(fileDesc,buf,0,bCount);  // write end                   

            }  
           }
         }
         // Completion is reported only when the download was not stopped.
         if (!mustStop) webBrowser.showMessage("Загрузить","Загрузка завершена");
       } catch (Exception e) 
       { webBrowser.showMessage("Ошибка",e.getMessage()); }
       finally { disconnect(); }
       // The flag stays set afterwards, as at the end of browse.
       mustStop=true;
   }  // == load


    /**
     * Map a windows-1251 byte to its unicode character
     */
    char decode(int b) {
        // Printable ASCII 32..126 maps to itself, 168 and 184 to chars 1025 and 1105, and 192..255
        // to the run from 1040, so 192 gives 1040 and 255 gives 1103; any other value is returned
        // unchanged.
        if (b > 31 && b < 127) {
            return (char) b;
        }
        if (b == 168) {
          return 1025;
        }
        if (b == 184) {
            return 1105;
        }
        if (b > 191 && b < 256) {
            return (char) (b - 192 + 1040);
        }
         return (char) b;
    }

}
