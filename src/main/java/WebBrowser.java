/*
 * Runs a small web browser as a MIDlet. startApp builds the text boxes, forms, navigation list and
 * helper objects, loads bookmarks and settings, then shows the canvas. go, refresh, goBack and
 * downloadFile stop any running load and start a new thread whose run method passes either curUrl
 * and postUrl or a download target to htmlLoader. redraw lays out the shared items vector line by
 * line into an offscreen image. The scrolling methods move curItem, startItem and selLink through
 * the same vector, and dokey dispatches on the public key and keyr fields against key codes read
 * from application properties.
 */
import com.siemens.mp.game.ExtendedImage;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class WebBrowser extends MIDlet implements CommandListener, Runnable {

  private static final String ABOUT_STRING =
    "CoolBrowser 0.4.5 for Siemens\r"+
    "Created by Ivan Sidorov aka devnick, devnick@mail.example";

  /**
   * keyByName returns this code for a property starting with 'c'.
   */
  public static final int CALL_BUTTON      = -11;
  /**
   * dokey treats this key as "stop the running load, or go back if none is running".
   */
  public static final int STOP_CALL_BUTTON = -12;
  /**
   * When keyr equals this code and the game action is FIRE, dokey opens navList instead of
   * selecting.
   */
  public static final int LEFT_BUTTON      = -1;

  public static final String GET  = "GET";
  public static final String POST = "POST";

  public static final int BAR_HEIGHT = 20;
  /**
   * Default for the Buffer-Size application property, read into downloadBufSize.
   */
  public static final int BUFFER_SIZE = 1024;
  public static final int STOP_SIZE  = 3*BUFFER_SIZE;
  /**
   * In seconds; startApp multiplies the Stop-Time property, or this default, by 1000 to get
   * stopTime.
   */
  public static final int STOP_TIME  = 60;

  /**
   * key holds a game action compared with Canvas.UP, DOWN and the like, while keyr holds the raw
   * key code compared with the key_* fields.
   */
  public int key = 0;
  public int keyr= 0;
  public int downloadBufSize;

  private Form loadForm;
  private Form msgForm;

  private StringItem msg;

  private Gauge          progbar;
  private StringItem     progStr;
  private StringItem     progStr2;

  private Display display;

  public  WebCanvas webCanvas;
  private Thread      loadThread;


  /**
   * items holds TItem objects in document order, each carrying a line number; links and forms are
   * indexed by an item's link and form fields, and vars holds form values by name.
   */
  public Vector          items = null;
  public Vector          links = null;
  public Vector          forms = null;
  public Hashtable       vars  = null;
  /**
   * Maps the host part of a URL, as cut by getDomain, to a charset name.
   */
  private Hashtable        domain;
  /**
   * Bottom of the page area in pixels; redraw sets it to h, or to h minus the status panel, and
   * pageUp uses it as one page's height.
   */
  public int             endh  = 0;

  public int w;
  public int h;

  private Image        webImg;
  private Image        logo;
  public Image        folderImg;
  public Image        htmlImg;
  public Image        pictureImg;
  private ExtendedImage waitImg;
  private int          waitW;
  private int          waitH;
  private Graphics webG;

  public Font   webFont;
  /**
   * Number of 'W' widths that fit across the screen, minus one, clamped to at least 1.
   */
  public int    maxSizew;
  /**
   * curItem is the focused item index, startItem the first item drawn, endItem the first item of
   * the lowest line that redraw found fully on screen, selLink the highlighted link index or -1,
   * and startLine the line of startItem.
   */
  public int    curItem   = 0;
  public int    startItem = 0;
  public int    endItem   = 0;
  public int    selLink   = 0;
  public int    startLine = 1;


  private String curUrl  = "http://";
  public String        lastUrl  = "http://";
  private String        postUrl  = "";
  private String        loadUrl  = "";
  private String        saveName = "";

  private Command stopC   = new Command("Стоп",       Command.SCREEN,1);
  private Command urlC    = new Command("Открыть",    Command.SCREEN,2);
  private Command saveC   = new Command("Сохранить",  Command.SCREEN,3);
  private Command bmkC    = new Command("Закладки",   Command.SCREEN,4);
  private Command memoC   = new Command("Заметки",    Command.SCREEN,5);
  private Command historyC= new Command("История",    Command.SCREEN,6);
  private Command settingsC=new Command("Настройки",  Command.SCREEN,7);
  private Command charsetC= new Command("Кодировка",  Command.SCREEN,8);
  private Command informationC= new Command("Информация",  Command.SCREEN,9);
  private Command aboutC  = new Command("О программе",Command.SCREEN,10);
  private Command exitC   = new Command("Выход",       Command.SCREEN,11);
  private Command savememoC   = new Command("Сохранить",  Command.SCREEN,2);
  private Command cancelC = new Command("Отмена",     Command.BACK,3);
  private Command okmsgC  = new Command("OK",    Command.OK,1);
  private Command gotoC   = new Command("OK",    Command.OK,1);
  private Command okC     = new Command("OK",    Command.OK,1);
  private Command browseC = new Command("Обзор...",    Command.SCREEN,2);
  private Command okinputC= new Command("OK",    Command.OK,1);

  private TextBox urlTb      = null;
  private TextBox gotoTb     = null;
  private TextBox inputTb    = null;
  private TextBox textTb     = null;
  private List navList;

  public  THistory      history;
  private TBookmarks    bookmarks;
  private TInformation  information;

  public  Runtime       runtime;

  private TDownload     download;
  private TFileBrowser  fileBrowser;

  public  HtmlLoader htmlLoader;
  public  TSettings    settings;

  private TMemo                memo;
  public  TCookies             cookies;
          TCharSet             charset;
          
  public boolean        sendUTF8  = true;          
  public boolean        useCache  = true;
  public boolean        useMSIE   = false;
  public boolean        useCookies= false;
  public boolean        storeHistory = false;
  public boolean        storeDownloads = false;
  public boolean        useImages = true;
  public boolean        useColors = true;
  public boolean        useWords  = true;
  public boolean        smallFont = true;

  /**
   * run loads loadUrl into saveName when this is true, and browses curUrl otherwise.
   */
  private boolean        isDownload= true;
  private boolean        isResume  = false;

  /**
   * Milliseconds that stop waits for the load thread before giving up.
   */
  long stopTime;
  /**
   * Passed to htmlLoader.browse; refresh sets it to true and other go calls set it to false.
   */
  private boolean        update    = false;
  public  boolean        fastLoad    = false;
  private String        statusText= "";
  private boolean        showStatus= false;

  public String          tempFiles = "";


  /**
   * Set to true by keyByName whenever a property names a recognised key; getKeysSet uses it to
   * tell whether any key property was given.
   */
  boolean key_available;
  int key_stop;
  int key_refresh;
  int key_begin;
  int key_end;
  int key_goto;
  int key_back;
  int key_forward;
  int key_lineup;
  int key_linedown;
  int key_pageup;
  int key_pagedown;
  int key_select;
  int key_text;
  int key_open;
  int key_save;
  int key_bookmarks;
  int key_bookmark;
  int key_memo;
  int key_history;
  int key_settings;
  int key_charset;
  int key_info;

  /**
   * The offscreen image matches the canvas size, and setFont runs last because it needs w.
   */
  public WebBrowser(){
    display  = Display.getDisplay(this);
    webCanvas  = new WebCanvas(this);
    w = webCanvas.getWidth();
    h = webCanvas.getHeight();
    webImg  = Image.createImage(w,h);
    webG    = webImg.getGraphics();
    setFont();
  }

  /**
   * Picks the small or medium proportional font. For example, with w of 132 and a 'W' 11 pixels
   * wide, maxSizew becomes 132/11-1 = 11.
   */
  public void setFont(){
    if(smallFont) webFont= Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    else webFont= Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
    maxSizew = w/webFont.charWidth('W')-1;
    if(maxSizew<1) maxSizew=1;
  }

  public void startApp(){

    // Directory for temporary files, taken from the Temp-Files property or the default given here.
    tempFiles= getProperty("Temp-Files",".\\");

    // Key codes must be read before any key press reaches dokey.
    getKeysSet();

    urlTb     = new TextBox("URL","http://",255,TextField.URL);
    gotoTb    = new TextBox("Перейти %","0",3,TextField.NUMERIC);
    inputTb   = new TextBox("Ввод","",512,TextField.ANY);
    textTb    = new TextBox("Текст","",512,TextField.ANY);

    navList = new List("Навигация",Choice.IMPLICIT);
    navList.append("Назад",null);
    navList.append("Вперед",null);
    navList.append("Стоп",null);
    navList.append("Обновить",null);
    navList.append("Перейти %",null);
    navList.addCommand(cancelC);
    navList.setCommandListener(this);

    loadForm= new Form ("Загрузка");
    msgForm = new Form ("Сообщение");

    msg     = new StringItem("","");

    // Non-interactive gauge; initProgress replaces its maximum before each load.
    progbar  = new Gauge("Соединение",false,9,0);
    progStr  = new StringItem("","");
    progStr2 = new StringItem("","");

    downloadBufSize = getProperty("Buffer-Size", BUFFER_SIZE);

    // Each resource is loaded in its own try, so a missing image leaves only that field null. A
    // null waitImg makes showWait do nothing, and a null logo makes redraw draw a text title. The
    // wait image goes through logo only to build waitImg and read its size; logo is then reloaded
    // below.
    try{
        logo=Image.createImage("/res/wait.png");
        waitImg= new ExtendedImage(logo);
        waitW = logo.getWidth();
        waitH = logo.getHeight();
    }
    catch(Exception e){
      System.out.println(e.toString());
      }


    try{
        logo=Image.createImage("/res/logo.png");
    }
    catch(Exception e){
      System.out.println(e.toString());
      }

    try{
        folderImg=Image.createImage("/res/folder.png");
    }
    catch(Exception e){
      System.out.println(e.toString());
      }

    try{
        htmlImg=Image.createImage("/res/html.png");
    }
    catch(Exception e){
      System.out.println(e.toString());
      }

    try{
        pictureImg=Image.createImage("/res/picture.png");
    }
    catch(Exception e){
      System.out.println(e.toString());
      }

    domain= new Hashtable();

    // Each helper receives this MIDlet; fileBrowser also receives urlTb, so the text boxes must
    // already exist.
    history    = new THistory(this);
    bookmarks  = new TBookmarks(this);
    memo       = new TMemo(this);
    fileBrowser= new TFileBrowser(this,urlTb);
    htmlLoader = new HtmlLoader(this);
    charset    = new TCharSet(this);
    settings   = new TSettings(this);
    download   = new TDownload(this);
    cookies    = new TCookies(this);
    runtime    = Runtime.getRuntime();
    information= new TInformation(this);

    webCanvas.addCommand(urlC);
    webCanvas.addCommand(saveC);
    webCanvas.addCommand(memoC);
    webCanvas.addCommand(bmkC);
    webCanvas.addCommand(historyC);
    webCanvas.addCommand(settingsC);
    webCanvas.addCommand(charsetC);
    webCanvas.addCommand(informationC);
    webCanvas.addCommand(aboutC);
    webCanvas.addCommand(exitC);
    webCanvas.setCommandListener(this);

    urlTb.addCommand(okC);
    urlTb.addCommand(browseC);
    urlTb.addCommand(cancelC);
    urlTb.setCommandListener(this);

    gotoTb.addCommand(gotoC);
    gotoTb.addCommand(cancelC);
    gotoTb.setCommandListener(this);

    inputTb.addCommand(okinputC);
    inputTb.addCommand(savememoC);
    inputTb.addCommand(cancelC);
    inputTb.setCommandListener(this);

    textTb.addCommand(savememoC);
    textTb.addCommand(cancelC);
    textTb.setCommandListener(this);

    loadForm.addCommand(stopC);
    loadForm.append(progbar);
    loadForm.append(progStr);
    loadForm.append(progStr2);
    loadForm.setCommandListener(this);

    msgForm.addCommand(okmsgC);
    msgForm.append(msg);
    msgForm.setCommandListener(this);

    // Bookmarks and settings are loaded only after every helper exists. The storeHistory check
    // runs after settings.load, so it sees whatever value that call leaves in the field.
    bookmarks.load();
    
    settings.load();
    
    if(storeHistory) history.load();

    // With the default of 60 this gives 60000 ms.
    stopTime= 1000* getProperty("Stop-Time", STOP_TIME);

    show(webCanvas);

  }

  /**
   * Builds "dd.mm.yyyy hh:mm" with zero padding on day, month, hour and minute; Calendar.MONTH
   * counts from 0, hence the +1.
   */
  public String getDateTime(){
    Calendar calendar= Calendar.getInstance();
    int d=  calendar.get(Calendar.DATE);
    int m=  calendar.get(Calendar.MONTH)+1;
    int y=  calendar.get(Calendar.YEAR);
    int h=  calendar.get(Calendar.HOUR_OF_DAY);
    int min=calendar.get(Calendar.MINUTE);
    String strTime = (d<10   ? "0"  : "")+d;
    strTime += (m<10   ? ".0" : ".")+m;
    strTime += (".")+y  +" ";
    strTime += (h<10   ? "0"  : "")+h;
    strTime += (min<10 ? ":0" : ":")+min;
    return strTime;
  }

  
  /**
   * An absent property and an empty value both yield defVal.
   */
  public String getProperty(String prop, String defVal){
    String res= getAppProperty(prop);
    if(res==null) return defVal;
    if(res.equals("")) return defVal;
    return res;
  }
  
  /**
   * A value that does not parse as an integer is printed and defVal is returned; for example "abc"
   * gives defVal.
   */
  public int getProperty(String prop, int defVal){
    String res= getAppProperty(prop);
    if(res==null) return defVal;
    if(res.equals("")) return defVal;
    int i= defVal;
    try{
      i= Integer.valueOf(res).intValue();
    }
    catch(Exception e){
      System.out.println(e.toString());
    }
    return i;
  }
  
  public  static String getDomain(String dn){
    int pos=dn.indexOf('/',7);
    if(pos== -1) return dn.substring(7);
    return dn.substring(7,pos);
  }

  /**
   * Returns null for a host that setCp has never recorded.
   */
  public String getCp(){
    String dn=getDomain(curUrl);
    return (String) domain.get(dn);
  }

  public void setCp(String nm){
    String dn=getDomain(curUrl);
    domain.put(dn,nm);
  }

  public void setVar(String var, String val){
    // Form values are stored only on a WML page. Otherwise the call does nothing.
    if(htmlLoader.pageType==HtmlLoader.PT_WML) vars.put(var,val);
  }

  /**
   * vars must already be set; a missing name gives "" rather than null.
   */
  public String getVar(String var){
    String s= (String) vars.get(var);
    if(s==null) s="";
    return s;
  }
  
  /**
   * history.back supplies the URL, which is fetched with GET, no post data and update false.
   */
  public void goBack(){
    go(history.back(),"",GET,false);
  }

  public void goForward(){
    go(history.forward(),"",GET,false);
  }

  /**
   * null means return to the page canvas.
   */
  public void show(Displayable d){
    if(d==null) display.setCurrent(webCanvas);
    else display.setCurrent(d);
  }

  public void setUrl(String url){
    curUrl= url;
  }
  public String getUrl(){
    return curUrl;
  }
  /**
   * Draws straight to the screen, centred, outside the canvas paint cycle.
   */
  public void showWait(){
    if(waitImg!=null) waitImg.blitToScreen((w-waitW)/2,(h-waitH)/2);
  }

  /**
   * Draws the page from startItem down into webImg and copies the result to g in one call. Items
   * sharing a line number are placed side by side; a new line starts when the number changes.
   * Along the way it records endItem and startLine, which the scrolling methods rely on.
   */
  public void redraw(Graphics g){

    if(useColors) webG.setColor(htmlLoader.bodyColor);
    else webG.setColor(htmlLoader.bodyCl);
    webG.fillRect(0,0,w,h);
    
    
    int x=0;
    int y=0;
    int i=startItem;
    int itemw=0;
    int itemh=0;
    int maxItemh=0;
    int lastLine=0;

    endh = h; 
    // The status panel is one font height plus 3 pixels.
    int hpanel = webFont.getHeight()+3;

    if(showStatus) endh = h-hpanel;

    webG.setFont(webFont);
    webG.setColor(0,0,0);

    if(items!=null) {
    // An empty items vector shows the logo, or a title string when no logo loaded.
    if(items.isEmpty()) {
      if(logo!=null) webG.drawImage(logo,w/2,h/2,Graphics.VCENTER|Graphics.HCENTER);
      else{
        webG.setColor(0x000000ff);
        webG.drawString("CoolBrowser",w/2,h/2,Graphics.BASELINE|Graphics.HCENTER);
      }
    }
    else{
      // maxLine is the line number of the last item and serves as the scrollbar's full range.
      TItem item = (TItem)items.elementAt(i);
      int maxLine=((TItem)items.lastElement()).line;
      startLine=item.line;
      lastLine=item.line;

      while(y<endh && i<items.size())
      {
        item = (TItem)items.elementAt(i);

        // On a new line, or for the first item (y is 0), y moves down by the previous line's
        // tallest item plus 2, so the first line starts at y = 2. endItem is set to this item
        // while y plus one font height, tested before y advances, still lies above endh.
        if(item.line!=lastLine || y==0) {
          if(y+webFont.getHeight()<endh) endItem=i;
          lastLine=item.line;
          x=0;
          y+=maxItemh+2;
          maxItemh=0;
          // align 0 is left, 1 is centered, anything else is right
          if(useWords && item.align!=0) {
            for(int j=i; j<items.size() && ((TItem)items.elementAt(j)).line==lastLine; j++) {
              x+=((TItem)items.elementAt(j)).getWidth();
            }

            if(item.align==1)
              x= (w-x)/2;
            else
              x= (w-x);
          }
        }

        webG.setFont(item.font);
        if(useColors) webG.setColor(item.color);
        else webG.setColor(htmlLoader.textCl);

        String drawStr;

        // Types as drawn: 0 text, 1 and 2 text fields, 3 masked field, 4 radio button, 5 check
        // box, 6 button, 7 rule followed by an image, 8 image.
        switch(item.type){

          case 0:
            itemw = item.getWidth();
            itemh = item.getHeight();
            if(!useColors && item.link>=0) webG.setColor(htmlLoader.linkCl);
            // The selected link is drawn inverted: a fill in the current text colour, then the
            // text in the background colour.
            if(selLink>=0 && item.link==selLink) {
              webG.fillRect(x,y,itemw,itemh);
              if(useColors) webG.setColor(htmlLoader.bodyColor);
              else webG.setColor(htmlLoader.bodyCl);
            }
            webG.drawString(item.text,x,y,Graphics.TOP|Graphics.LEFT);
            break;

          case 1:
          case 2:
            itemw = item.getWidth();
            itemh = item.getHeight();
            if(i==curItem) {webG.setColor(htmlLoader.selCl); webG.fillRect(x,y,itemw,itemh);}

            webG.setColor(0xa9a9a9);
            webG.drawLine(x,y,x+itemw-1,y);
            webG.drawLine(x,y,x,y+itemh-1);
            webG.setColor(0xd3d3d3);
            webG.drawLine(x+itemw-1,y+1,x+itemw-1,y+itemh-1);
            webG.drawLine(x+1,y+itemh-1,x+itemw-1,y+itemh-1);
            webG.setColor(0,0,0);
            webG.drawLine(x+1,y+1,x+itemw-2,y+1);
            webG.drawLine(x+1,y+1,x+1,y+itemh-2);
            drawStr= item.text;
            // Text longer than sizew is cut to sizew-1 characters; for example, 15 characters with
            // sizew 10 shows 9.
            if(drawStr.length()>item.sizew) drawStr=drawStr.substring(0,item.sizew-1);
            webG.drawString(drawStr,x+2,y+3,Graphics.TOP|Graphics.LEFT);
            break;

          case 3:
            itemw = item.getWidth();
            itemh = item.getHeight();
            if(i==curItem) {webG.setColor(htmlLoader.selCl); webG.fillRect(x,y,itemw,itemh);}

            webG.setColor(0xa9a9a9);
            webG.drawLine(x,y,x+itemw-1,y);
            webG.drawLine(x,y,x,y+itemh-1);
            webG.setColor(0xd3d3d3);
            webG.drawLine(x+itemw-1,y+1,x+itemw-1,y+itemh-1);
            webG.drawLine(x+1,y+itemh-1,x+itemw-1,y+itemh-1);
            webG.setColor(0,0,0);
            webG.drawLine(x+1,y+1,x+itemw-2,y+1);
            webG.drawLine(x+1,y+1,x+1,y+itemh-2);
            drawStr= item.text;
            if(drawStr.length()>item.sizew) drawStr=drawStr.substring(0,item.sizew-1);
            // masked field: one '*' per character
            { int sw=webG.getFont().charWidth('*');
            int curW=x+2;
            for(int j=0; j< drawStr.length(); j++)
            {
              webG.drawString("*",curW+j*sw,y+3,Graphics.TOP|Graphics.LEFT);
              // Stops after the first star whose position passes the right edge.
              if(curW+j*sw>w) break;
            }}
            break;

          case 4:

            itemw = 10;
            itemh = item.getHeight();
            // Radio buttons are 10 pixels wide; opt 1 adds a 5-pixel filled dot in the centre.
            if(i==curItem) {webG.setColor(0,0,0); webG.setColor(htmlLoader.selCl); webG.fillArc(x,y,itemw,itemh,0,360);}

            webG.setColor(0x808080);
            webG.drawArc(x,y,itemw,itemh,45,180);
            webG.setColor(0xd3d3d3);
            webG.drawArc(x,y,itemw,itemh,224,180);
            if(item.opt==1){webG.setColor(0,0,0); webG.fillArc(x+(itemw)/2-2,y+(itemh)/2-2,5,5,0,360);}
            break;

          case 5:
            itemw = 10;
            itemh = item.getHeight();
            if(i==curItem) {webG.setColor(0,0,0);  webG.setColor(htmlLoader.selCl); webG.fillRect(x,y,itemw,itemh);}

            webG.setColor(0x808080);
            webG.drawLine(x,y,x+itemw-1,y);
            webG.drawLine(x,y,x,y+itemh-1);
            webG.setColor(0xd3d3d3);
            webG.drawLine(x+itemw-1,y+1,x+itemw-1,y+itemh-1);
            webG.drawLine(x+1,y+itemh-1,x+itemw-1,y+itemh-1);
            // opt 1 marks a checked box with an X.
            if(item.opt==1){
              webG.setColor(0,0,0);
              webG.drawLine(x+2,y+2,x+itemw-3,y+itemh-3);
              webG.drawLine(x+itemw-3,y+2,x+2,y+itemh-3);
            }
            break;

          case 6:
            // Button width is the text width plus 4, capped at w-2.
            itemw = Math.min(item.font.stringWidth(item.text)+4,w-2);
            itemh = item.getHeight();
            if(i==curItem) webG.setColor(htmlLoader.selCl); else webG.setColor(0xa9a9a9);
            webG.fillRect (x,y,itemw,itemh);
            webG.setColor(0xd3d3d3);
            webG.drawLine (x,y,x+itemw-1,y);
            webG.drawLine (x,y,x,y+itemh-1);
            webG.setColor(0x808080);
            webG.drawLine (x+itemw-1,y+1,x+itemw-1,y+itemh-1);
            webG.drawLine (x+1,y+itemh-1,x+itemw-1,y+itemh-1);
            webG.setColor(0x0);
            webG.drawLine (x+itemw,y,x+itemw,y+itemh);
            webG.drawLine (x,y+itemh,x+itemw,y+itemh);
            webG.drawString(item.text,x+2,y+3,Graphics.TOP|Graphics.LEFT);
            break;

          case 7:
            itemh = item.getHeight();
            // The rule spans from x to 4 pixels short of the right edge.
            webG.drawLine(x,y,w-4,y);
            // falls through to the image drawing
          case 8:
            itemw = item.getWidth()+1;
            itemh = item.getHeight();

            if(!useColors && item.link>=0) webG.setColor(htmlLoader.linkCl);

            // A selected image link gets a fill one pixel larger than the image on each side.
            if(selLink>=0 && item.link==selLink){
              webG.fillRect(x,y-1,itemw+1,itemh+2);
            }

            if(item.img!=null){
              try{
                webG.drawImage(item.img,x+1,y,Graphics.TOP|Graphics.LEFT);
              }
              catch(Exception e){
                System.out.println(e.toString());
              }
            }

            break;
        }

        // The tallest item on a line decides how far the next line moves down.
        if(itemh>maxItemh) maxItemh=itemh;

        i++;
        // x only grows along a line; this loop does no wrapping.
        x+=itemw;
      }

        // Scrollbar in the last pixel column: a dotted track, then a 4-pixel solid thumb at
        // startLine*endh/maxLine, capped at endh-4. For example, startLine 50 of maxLine 200 with
        // endh 160 puts the thumb at 40.
        if(useColors) webG.setColor(htmlLoader.scrollColor);
        else webG.setColor(htmlLoader.scrollCl);
        webG.setStrokeStyle(Graphics.DOTTED);
        webG.drawLine(w-1,0,w-1,endh);
        webG.setStrokeStyle(Graphics.SOLID);

        int posH = 4;
        int curPos = Math.min((startLine*endh/maxLine),endh-posH);
        webG.drawLine(w-1,curPos,w-1,curPos+posH-1);
    }
    }
    // The status panel sits in the strip below endh that was kept free above.
    if(showStatus){
      webG.setColor(0xa9a9a9);
      webG.fillRect(0,endh,w,hpanel);
      webG.setColor(0xd3d3d3);
      webG.drawLine(0,endh,  w-1,endh);
      webG.setColor(0x808080);
      webG.drawLine(0,endh+2,w-1,endh+2);
      webG.setFont(webFont);
      webG.setColor(0,0,0);
      webG.drawString(statusText,1,endh+4,Graphics.TOP|Graphics.LEFT);
    }

    g.drawImage(webImg,0,0,Graphics.TOP|Graphics.LEFT);

  }

  /**
   * A non-null string shows the panel with that text; null hides it and clears the text.
   */
  public void showStatus(String s){
    showStatus = (s!=null);
    if(showStatus) statusText= s;
    else statusText= "";
  }

  /**
   * The first pass uses "x", which keyByName maps to 0, so only keys named in properties get
   * codes. If no property named a known key, a second pass gives seven actions their default
   * digits and symbols; the other actions stay 0.
   */
  private void getKeysSet(){
    key_available= false;
    key_stop   = keyByName(getProperty("Key-Stop",  "x"));
    key_lineup = keyByName(getProperty("Key-LineUp","x"));
    key_pageup = keyByName(getProperty("Key-PageUp","x"));
    key_select = keyByName(getProperty("Key-Select","x"));
    key_pagedown=keyByName(getProperty("Key-PageDown","x"));
    key_linedown=keyByName(getProperty("Key-LineDown","x"));
    key_refresh= keyByName(getProperty("Key-Refresh","x"));
    key_begin  = keyByName(getProperty("Key-Begin", "x"));
    key_end    = keyByName(getProperty("Key-End",   "x"));
    key_goto   = keyByName(getProperty("Key-Goto",  "x"));
    key_back   = keyByName(getProperty("Key-Back",  "x"));
    key_forward= keyByName(getProperty("Key-Forward","x"));
    key_text   = keyByName(getProperty("Key-Text","x"));
    key_open   = keyByName(getProperty("Key-Open","x"));
    key_save   = keyByName(getProperty("Key-Save","x"));
    key_bookmarks= keyByName(getProperty("Key-Bookmarks","x"));
    key_bookmark=  keyByName(getProperty("Key-Bookmark","x"));
    key_memo   = keyByName(getProperty("Key-Memo","x"));
    key_history= keyByName(getProperty("Key-History","x"));
    key_settings=keyByName(getProperty("Key-Settings","x"));
    key_charset= keyByName(getProperty("Key-Charset","x"));
    key_info   = keyByName(getProperty("Key-Info","x"));

    if(!key_available){

      key_stop   = keyByName(getProperty("Key-Stop",  "1"));
      key_refresh= keyByName(getProperty("Key-Refresh","7"));
      key_end    = keyByName(getProperty("Key-End",   "9"));
      key_goto   = keyByName(getProperty("Key-Goto",  "0"));
      key_back   = keyByName(getProperty("Key-Back",  "*"));
      key_forward= keyByName(getProperty("Key-Forward","#"));
      key_text   = keyByName(getProperty("Key-Text","c"));
    }

  }

  /**
   * Only the first character counts; for example "12" maps to KEY_NUM1. Any other character
   * returns 0 and leaves key_available unchanged.
   */
  public int keyByName(String name){
    char ch=name.charAt(0);
    switch(ch){
      case '0':   key_available= true; return Canvas.KEY_NUM0;
      case '1':   key_available= true; return Canvas.KEY_NUM1;
      case '2':   key_available= true; return Canvas.KEY_NUM2;
      case '3':   key_available= true; return Canvas.KEY_NUM3;
      case '4':   key_available= true; return Canvas.KEY_NUM4;
      case '5':   key_available= true; return Canvas.KEY_NUM5;
      case '6':   key_available= true; return Canvas.KEY_NUM6;
      case '7':   key_available= true; return Canvas.KEY_NUM7;
      case '8':   key_available= true; return Canvas.KEY_NUM8;
      case '9':   key_available= true; return Canvas.KEY_NUM9;
      case '*':   key_available= true; return Canvas.KEY_STAR;
      case '#':   key_available= true; return Canvas.KEY_POUND;
      case 'c':   key_available= true; return CALL_BUTTON;
    }
    return 0;
  }

  public void lineUp(){
      int i=curItem;
      TItem item=null;
      if(items != null && items.size()>0) item = (TItem)items.elementAt(curItem);
      if(item!=null) {
      int curLink=item.link;

      for(; i>0; i--){
        item = (TItem)items.elementAt(i);
        if(i<startItem){
          startItem=i;
          while(startItem>0){
            item = (TItem)items.elementAt(startItem);
            if(((TItem)items.elementAt(startItem-1)).line>1 && ((TItem)items.elementAt(startItem-1)).line!=item.line ) break;
            startItem--;
          }
          break;
        }

        if((item.type==0 || item.type==7 || i==curItem) && (item.link<0 || item.link==curLink)) continue;
        break;
      }
      curItem=i;
      selLink=((TItem)items.elementAt(curItem)).link;
      webCanvas.repaint();
    }
  }

  /**
   * Walks back from curItem and, at each line change, adds the height of the previous line's last
   * item. It stops once the total reaches endh, then makes that item both current and first on
   * screen.
   */
  public void pageUp(){
  int i=curItem;
      TItem item=null;
      if(items != null && items.size()>0) item = (TItem)items.elementAt(curItem);
      if(item!=null) {
      int y=0;

      for(i=curItem; i>0 ; i--){
        if (((TItem)items.elementAt(i)).line == ((TItem)items.elementAt(i-1)).line) continue;
        y+=((TItem)items.elementAt(i-1)).getHeight();
        if(y>=endh) break;
      }

      curItem=i;
      startItem=i;
      selLink=((TItem)items.elementAt(i)).link;
      webCanvas.repaint();
    }
  }

  /**
   * The forward counterpart of lineUp. Once the walk passes endItem, the view scrolls by one line:
   * startItem moves past every item of its current line, limited to endItem. The loop ends at the
   * last item, which is then selected whatever its type.
   */
  public void lineDown(){
    int i=curItem;
    TItem item=null;
    if(items != null && items.size()>0) item = (TItem)items.elementAt(curItem);
    if(item!=null) {
      int curLink=item.link;
      if(i<items.size()-1){
        i++;
        for(; i<items.size()-1; i++){
          item = (TItem)items.elementAt(i);
          if(i>endItem){
            int sLine= ((TItem)items.elementAt(startItem)).line;
            int j;
            for(j=startItem; j<=endItem && ((TItem)items.elementAt(j)).line==sLine; j++);
            startItem=j;
            break;
          }

          if((item.type==0 || item.type==7) && (item.link<0 || item.link==curLink)) continue;
          break;
        }
      }

      curItem=i;
      selLink=((TItem)items.elementAt(curItem)).link;
      webCanvas.repaint();
    }
  }

  /**
   * Moves the focus to endItem, or to the last item, and scrolls there. For example, curItem 3
   * with endItem 12 gives curItem and startItem 12. With curItem 15 past endItem 12, curItem
   * becomes 16 and startItem falls back to 12.
   */
  public void pageDown(){
    int i=curItem;
    TItem item=null;
    if(items != null && items.size()>0) item = (TItem)items.elementAt(curItem);
    if(item!=null) {

      if(i<items.size()-1){
      	i++;
        for(; i<items.size()-1; i++){
          item = (TItem)items.elementAt(i);
          if(i>=endItem) break;
        }
      }

      curItem=i;
      startItem=i;
      selLink=((TItem)items.elementAt(curItem)).link;

      if(curItem>=endItem) startItem=endItem;

      webCanvas.repaint();
    }
  }

  /**
   * Acts on the current item by type: links are followed, text fields open inputTb (okinputC
   * writes the result back), radio and check values go into vars, and buttons submit their form.
   */
  public void pageSelect(){
    TItem item=null;
    if(items != null && items.size()>0) item = (TItem)items.elementAt(curItem);
    if(item!=null) {

      switch(item.type){

          case 0:
          case 8:
            if(selLink>=0) go((String)links.elementAt(selLink),"",GET,false);
            break;

          case 1:
          case 2:
          case 3:
            inputTb.setString(item.text);
            display.setCurrent(inputTb);
            break;

          case 4:
            ((TForm)forms.elementAt(item.form)).setRadio(item.name.toUpperCase(),item.id.toUpperCase());
            // setRadio receives the name and id in upper case, while the variable keeps the item's
            // original name.
            setVar(item.name,item.text);
            webCanvas.repaint();
            break;

          case 5:
            // Toggling a check box stores its text as the value when checked and "" when
            // unchecked.
            if(item.opt==0) {item.opt=1; setVar(item.name,item.text);}
            else {item.opt=0; setVar(item.name,"");}
            webCanvas.repaint();
            break;

          case 6:
            // The form supplies the URL, post data and method for the request.
            go(((TForm)forms.elementAt(item.form)).getUrl(),((TForm)forms.elementAt(item.form)).getPostUrl(),((TForm)forms.elementAt(item.form)).method,false);
            break;
      }
    }
  }

  public void showOpen(){
    urlTb.setString(curUrl);
    display.setCurrent(urlTb);
  }

  public void showOpen(String url){
    urlTb.setString(url);
    display.setCurrent(urlTb);
  }

  public void showSave(){
    save();
  }

  public void showBookmarks(){
    bookmarks.show();
  }

  public void showBookmark(){
    // Opens a new bookmark with an empty title and the current URL.
    bookmarks.newBmk("",getUrl());
  }

  public void showMemo(){
    memo.show();
  }

  public void showHistory(){
    history.show();
  }

  public void showSettings(){
    settings.show(TSettings.OTHER);
  }

  public void showCharset(){
    settings.show(TSettings.CHARSET);
  }

  public void showInfo(){
    information.show();
  }
  
  /**
   * Key codes from properties take precedence over game actions, in the order tested here, so a
   * code assigned to two actions triggers only the earlier branch. Moves to the start, the end or
   * a percentage, text view and new bookmark need a non-empty page.
   */
  public void dokey(){
    TItem item=null;
    if(items != null && items.size()>0) item = (TItem)items.elementAt(curItem);

    if(keyr==key_begin){
      if(item!=null) goBeginDoc();
    }
    else if(keyr==key_end){
      if(item!=null) goEndDoc();
    }
    else if(keyr==key_stop){
      stop();
    }
    else if(keyr==key_refresh){
      refresh();
    }
    else if(keyr==key_text){
      if(item!=null) goText();
    }
    else if(keyr==STOP_CALL_BUTTON){
      if (htmlLoader.isStopped())
      	goBack();
      else
      	htmlLoader.stop();
    }
    else if(keyr==key_back){
        goBack();
    }
    else if(keyr==key_forward){
      goForward();
    }
    else if(keyr==key_goto){
      if(item!=null) goPerscent();
    }
    else if(keyr==key_lineup){
      lineUp();
    }
    else if(keyr==key_linedown){
      lineDown();
    }
    else if(keyr==key_pageup){
      pageUp();
    }
    else if(keyr==key_pagedown){
      pageDown();
    }
    else if(keyr==key_select){
      pageSelect();
    }
    else if(keyr==key_open){
      showOpen();
    }
    else if(keyr==key_save){
      save();
    }
    else if(keyr==key_bookmarks){
      showBookmarks();
    }
    else if(keyr==key_bookmark){
      if(item!=null) showBookmark();
    }
    else if(keyr==key_memo){
      showMemo();
    }
    else if(keyr==key_history){
      showHistory();
    }
    else if(keyr==key_settings){
      showSettings();
    }
    else if(keyr==key_charset){
      showCharset();
    }
    else if(keyr==key_info){
      showInfo();
    }
    else
    switch(key){
      case Canvas.UP   :  lineUp(); break;
      case Canvas.DOWN :  lineDown(); break;
      case Canvas.FIRE :
        // the left soft key opens the navigation menu
        if(keyr!=LEFT_BUTTON) pageSelect();
        else show(navList);
        break;
      case Canvas.LEFT :   pageUp(); break;
      case Canvas.RIGHT:  pageDown(); break;
    }
  }

  /**
   * Any running load is stopped first, then the target is recorded for run, and loadForm stays
   * shown while the new thread works.
   */
  public void downloadFile(String fUrl, String fName, boolean fastLd, boolean resume){
    stop();
    isDownload= true;
    loadUrl   = fUrl;
    saveName  = fName;
    fastLoad  = fastLd;
    isResume  = resume;
    show(loadForm);
    loadThread= new Thread(this);
    loadThread.start();
  }

  /**
   * Any exception from the loader is printed and the thread simply ends.
   */
  public void run() {
    try{
      htmlLoader.init();

      if(isDownload) htmlLoader.load(loadUrl,saveName,fastLoad,isResume);
      else htmlLoader.browse(curUrl,postUrl,update);
    }
    catch(Exception e){
      System.out.println(e.toString());
    }
  }

  /**
   * A maxCount of zero or less is replaced by 1, and the bar restarts at 0.
   */
  public void initProgress(String title, String progTitle, String str, String str2, int maxCount){
    loadForm.setTitle(title);
    progbar.setLabel(progTitle);
    progStr.setText(str);
    progStr2.setText(str2);
    if(maxCount>0) progbar.setMaxValue(maxCount);
    else progbar.setMaxValue(1);
    progbar.setValue(0);
  }

  public void setProgress(String title, String progTitle, String str, String str2, int curCount){
    loadForm.setTitle(title);
    progbar.setLabel(progTitle);
    progStr.setText(str);
    progStr2.setText(str2);
    progbar.setValue(curCount);
  }

  /**
   * When the URL carries a name that goName finds among the current items, the page only scrolls
   * to it and nothing is loaded. Otherwise the running load stops, loadUrl keeps the old address,
   * and curUrl becomes url resolved against it before the new thread starts.
   */
  public void go(String url, String pUrl, String method, boolean updt){
    String bmk=HtmlLoader.extractBmk(url);
    show(null);
    if(bmk.equals("") || !goName(bmk)){
      stop();
      isDownload = false;
      update=updt;
      loadUrl= curUrl;
      curUrl = globalUrl(url,curUrl);
      postUrl= pUrl;
      htmlLoader.setRequestMethod(method);
      loadThread= new Thread(this);
      loadThread.start();
    }
    else{
      goName(bmk);
      webCanvas.repaint();
    }
  }

  /**
   * Matches the exact name of the first such item and scrolls so that item is both current and
   * first on screen.
   */
  public boolean goName(String nm){
    if(items!=null){
      for(int i=0; i<items.size(); i++){
        if(nm.equals(((TItem)items.elementAt(i)).name)) {
          curItem   = i;
          startItem = curItem;
          return true;
        }
      }
    }
    return false;
  }

  /**
   * serviceRepaints forces the status message onto the screen before the wait. The loop then polls
   * until the thread ends or stopTime passes, so stop returns within about stopTime even if the
   * loader keeps running. With no thread, only the status is cleared.
   */
  public void stop(){
    if(loadThread!=null){
      showStatus("Отмена...");
      webCanvas.repaint();
      webCanvas.serviceRepaints();

      htmlLoader.stop();
      long startTime=System.currentTimeMillis();
  	  try{
	  		while(loadThread.isAlive())	{
	  		  long endTime= System.currentTimeMillis();
          if( endTime-startTime >=  stopTime) break;
	  		}
		  }
		  catch (Exception e) {
        System.out.println(e.toString());
      }
      loadThread= null;
    }
    showStatus(null);
    webCanvas.repaint();
  }
  
  /**
   * Reloads the same URL and post data with update true.
   */
  public void refresh(){
    go(curUrl,postUrl,GET,true);
  }
  
  /**
   * Offers the current position as a percentage of the last line; for example, startLine 30 of 120
   * shows 25.
   */
  public void goPerscent(){
    if(items!=null && items.size()>0){
      gotoTb.setString(Integer.toString(100*startLine/((TItem) items.lastElement()).line));
      show(gotoTb);
    }
  }

  public void goBeginDoc(){
    curItem = 0;
    selLink = -1;
    startItem = curItem;
    webCanvas.repaint();
  }

  public void goEndDoc(){
    curItem = items.size()-1;
    selLink = -1;
    startItem = curItem;
    webCanvas.repaint();
  }

  /**
   * Joins the text of the items from startItem to endItem and cuts it to 512 characters, the limit
   * textTb was created with.
   */
  public void goText(){
    if(items!=null && items.size()>0){
      String textStr="";
      for(int i=startItem; i<=endItem; i++)
        textStr+=((TItem)items.elementAt(i)).text;
      if(textStr.length()>512) textStr=textStr.substring(0,512);
      textTb.setString(textStr);
      show(textTb);
    }
  }

  public void save(){
    download.show();
  }

  public String globalUrl(String url, String base){
    try{
      int pos1=url.indexOf('\'');
      int pos2=url.lastIndexOf('\'');
      if(pos2>pos1 && pos1>-1) url=url.substring(pos1+1,pos2);
      if(url.startsWith("http://") || url.startsWith("file://") || url.indexOf(":/")==1 || url.startsWith("#")) return url;
      String td=base;
      int l;
      if(url.charAt(0) =='/')
      {
        l=td.length()>6? td.indexOf("/",7):-1;
        if(l==-1) l=td.length();
        td=td.substring(0,l);
      }
      else
      {
        l=td.lastIndexOf('/');
        if (l < 7 && td.indexOf(":/")!=1) td +='/';
        else td =td.substring(0, l+1);
      }
      td+=url;

      return td;
    }
    catch(Exception e)
    {
      System.out.println("globalUrl()");
    }
    return url;
  }

  public void showMessage(String title, String message){
    msgForm.setTitle(title);
    msg.setText(message);
    display.setCurrent(msgForm);
  }

  public void pauseApp() {
  }

  /**
   * Settings are written back on every exit through destroyApp, including the exit command.
   */
  public void destroyApp(boolean unconditional) {
    settings.save();
  }

  public void commandAction(Command c, Displayable s) {
    if(c==List.SELECT_COMMAND){

      // Indices follow the order of the entries appended to navList in startApp.
      switch(navList.getSelectedIndex()){

        case 0:
          goBack();
          break;

        case 1:
          goForward();
          break;

        case 2:
          stop();
          show(null);
          break;

        case 3:
          refresh();
          break;

        case 4:
          goPerscent();
          break;
      }
    }
    else
    if(c==exitC){
      loadThread= null;
      // Settings are saved before the platform is told the MIDlet is done.
      destroyApp(false);
      notifyDestroyed();
    }
    else if(c==urlC){
      showOpen();
    }
    else if(c==okC){
      go(urlTb.getString(),"",GET,false);
    }
    else if(c==browseC){
      fileBrowser.open(urlTb,false);
    }
    else if(c==cancelC || c==okmsgC){
      show(null);
    }
    else if(c==saveC){
      showSave();
    }
    else if(c==stopC){
      stop();
      show(null);
    }
    else if(c==aboutC){
      showMessage("О программе",ABOUT_STRING);
    }
    else if(c==gotoC){
      if(items!= null && items.size()>0)
      {
            int gotoLine= startLine;
            try{
              gotoLine=Integer.valueOf(gotoTb.getString()).intValue()*((TItem) items.lastElement()).line/100;
            }
            catch(Exception e){
            }

            for(int i=0; i<items.size(); i++) if(((TItem)items.elementAt(i)).line>=gotoLine) {
              startItem=i;
              curItem=i;
              break;
            }

          show(null);
      }
    }
    else if(c==okinputC){
      ((TItem)items.elementAt(curItem)).text= inputTb.getString();
      // The item's own text was updated just before, so redraw shows the new value; vars gets it
      // only on WML pages.
      setVar(((TItem)items.elementAt(curItem)).name,inputTb.getString());
      display.setCurrent(webCanvas);
    }
    else if (c==bmkC){
      showBookmarks();
    }
    else if (c==memoC){
      showMemo();
    }
    else if (c==historyC){
      showHistory();
    }
    else if (c==settingsC){
      showSettings();
    }
    else if (c==charsetC){
      showCharset();
    }
    else if (c==informationC){
      showInfo();
    }

    else if(c==savememoC){
      // inputTb and textTb share this command, so s is whichever box sent it, and the user stays
      // on that box afterwards.
      showWait();
      memo.addMemo(((TextBox)s).getString());
      show(s);
    }
  }
}
