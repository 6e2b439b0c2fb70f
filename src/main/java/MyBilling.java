/*
 * Runs a start-up menu screen on a MIDP Canvas before the game itself. It loads a stored record
 * holding a remaining-trial count and two byte blocks, and it lets the user start the game, open
 * service links, dial a service number, read info pages or quit. keyPressed folds keys into bit
 * masks, and the run thread reads them every 100 ms tick. Each tick drives a state machine through
 * setState, then paint draws whatever the current state needs. All state is static, and init must
 * run before newStartApp because init creates the canvas and reads the app properties. Once the
 * loop ends, control either passes back to the midlet's newConstructor/newStartApp or the midlet
 * is destroyed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class MyBilling
  extends Canvas
  implements Runnable
{
  private static Advp midlet = null;
  private static MyBilling gameCanvas;
  private static boolean loaded = false;
  private static Image logoImage = null;
  private static Image copyrightImage = null;
  private static Image iconImage = null;
  private int width = 0;
  private int height = 0;
  private static int forcedHeight = 0;
  private boolean smallScreen = false;
  private static Font font = Font.getDefaultFont();
  private static int fontHeight = font.getHeight();
  private static int charWidth = font.stringWidth("字");
  /**
   * Key bit layout used by all four masks: digits 0–9 are 0x1..0x200, star is 0x400, pound 0x800,
   * up 0x1000, left 0x2000, right 0x4000, down 0x8000 and fire 0x10000. pendingKeys holds the keys
   * currently held and is cleared on release, while keyBuffer keeps presses until the next tick so
   * a tap shorter than a tick still counts.
   */
  private static int pendingKeys;
  private static int keyBuffer;
  private static int keyState;
  /**
   * Only the bits that went from up to down in this tick, so one held key fires a menu move once
   * rather than every 100 ms.
   */
  private static int keyEvents;
  private static int currentKeys;
  private static int previousKeys;
  /**
   * Set when the game is started (state 17); after that, the lifecycle methods forward to the
   * midlet instead of driving this canvas.
   */
  private static boolean delegated;
  private static boolean finished = false;
  private static byte[] userBlock = null;
  private static byte[] sessionBlock = null;
  private static String wapUrl = null;
  private static String moreUrl = null;
  private static String downloadUrl = null;
  private static String authorizedUrl = null;
  /**
   * Starts at -1 and is filled from the record, or from trialTimes when no record exists.
   */
  private static byte trialsLeft = -1;
  private static String uid = null;
  private static String serviceName = null;
  private static String gameId = null;
  private static boolean trialMode = false;
  private static byte trialTimes = 0;
  /**
   * One digit per character from the ARGGGS property. flags[0]==0 drops the page options and shows
   * contact text instead, flags[1]==1 sets full-screen mode, and flags[2..4] form a three-digit
   * forced height.
   */
  private static byte[] flags = null;
  /**
   * Record layout fits 60 bytes when each block is at most 16 bytes: the user block runs from 27
   * to 42, and the session block from 44 to 59.
   */
  private static int recordSize = 60;
  private static byte[] recordBuffer = null;
  private static long sessionStamp = 0L;
  private static int wapState = 0;
  private static MyWapConnect wapConnect;
  private static boolean supportsCallout = true;
  /**
   * State codes: 0 load, 1 menu, 2 start game, 5 dial, 8 show a text page, 9/10/12 open a URL, 13
   * wait on the connection, 17 hand over to the game, 19 exit. States 3, 4, 6, 7, 11 and 18 are
   * rewritten by setState into 8.
   */
  private static byte state = 0;
  /**
   * Targets for page option 0 and option 1 in state 8; -1 means the page has no choices and any
   * key returns to the menu.
   */
  private static byte nextAction = -1;
  private static byte nextAltAction = -1;
  private static int menuIndex = 0;
  private static int selectedIndex = -1;
  /**
   * Row of pageTexts shown in state 8, or -1 for none.
   */
  private static int subPage = -1;
  private static int scrollX = 0;
  private static int scrollY = 0;
  private static int scrollWidth = 0;
  private static boolean showNotice = false;
  /**
   * Each row is title, body, option 0 and option 1; '|' in a body forces a line break, and an
   * empty option 0 means no choices are drawn. Rows 1, 2, 4 and 5 are reached through
   * selectedIndex from the matching menu item, row 7 is the trial-ended page and row 9 the
   * connection failure.
   */
  private static String[][] pageTexts = { { "", "", "", "" }, { "下載更多遊戲", "還玩不夠嗎？更多精采、好玩的遊戲都在這兒，等您下載體驗喔！", "前進！", "返回" }, { "好康報報", "給您最棒的好康優惠，定期更換活動贈品，隨時來看看，有意想不到的驚奇！", "前進！", "返回" }, { "", "", "", "" }, { "關於", "世界第一手機遊戲|盡在 Playbox|範例公司版權所有", "", "" }, { "", "您要離開嗎?", "是", "否" }, { "會員認證成功", "感謝您的使用！||按任意鍵繼續", "", "" }, { "", "", "", "" }, { "連線失敗", "您必須開啟網路連線，才能啟動此遊戲！", "", "" }, { "連線失敗", "連線失敗，請確認連線設定後再試一次！", "", "" }, { "錯誤訊息", "", "", "" } };
  private static String trialEndedText = "試玩已經結束！邀您立即下載正式版，完整體驗本遊戲的樂趣。";
  private static String[] menuItems = { "開始遊戲", "下載更多遊戲", "好康報報", "客服專線", "關於", "退出" };
  private static String serviceText = "將前往服務網頁，請選擇使用網路連線。傳輸費依電信業者公告費率計算。";
  private static String contactText = "請手機輸入 game.playbox.example，前往服務|傳輸費依電信業者公告費率計算。";
  private static boolean inputActive = false;
  /**
   * Counts consecutive ticks with pound held; past idleLimit, that is after more than 20 ticks
   * (about 2 s), inputActive is cleared.
   */
  private static int idleTicks = 0;
  private static int idleLimit = 20;
  private static int retryLimit = 2;
  private static int sessionVersion = 0;
  private static int slotCount = 4;
  private String[] httpMethods = { "POST_HEAD", "POST", "HEAD", "GET", "ERROR" };
  private String[] loadingDots = { ".", "..", "...", "...." };
  /**
   * Cycles 0, 1, 2 in paint to animate the dots of the waiting text.
   */
  private static int animFrame = 0;
  
  public void run()
  {
    // Size is read on the run thread; forcedHeight wins when it is larger than the reported
    // height.
    this.width = gameCanvas.getWidth();
    this.height = gameCanvas.getHeight();
    if (this.height < forcedHeight) {
      this.height = forcedHeight;
    }
    // Fewer than 12 text lines counts as a small screen; for example, height 160 with fontHeight
    // 16 gives 10 lines, so spacing is tightened.
    int lineCount = this.height / fontHeight;
    if (lineCount < 12) {
      this.smallScreen = true;
    }
    // Scrolling notices start just off the right edge, one and a half lines above the bottom;
    // their wrap-around width is measured from serviceText.
    scrollX = this.width;
    scrollY = (this.height - fontHeight * 3 / 2);
    scrollWidth = font.stringWidth(serviceText);
    state = 0;
    while (!finished)
    {
      // Merges held and buffered keys, then clears the buffer. For example, previous 0x1000 and
      // now 0x11000 gives keyEvents 0x10000, so only fire is new.
      keyState = pendingKeys | keyBuffer;
      keyBuffer = 0;
      keyEvents = (keyState & ~previousKeys);
      currentKeys = keyState;
      previousKeys = keyState;
      if ((currentKeys & 0x800) != 0)
      {
        idleTicks += 1;
        if (idleTicks > idleLimit) {
          inputActive = false;
        }
      }
      else
      {
        idleTicks = 0;
      }
      switch (state)
      {
      case 0: 
        // record layout: [1] version, [9..16] stamp, [25] trials left,
        // [26] length + [27..] user block, [43] length + [44..] session block
        recordBuffer = readRecord("__iscreen");
        // readRecord gives an empty array when the store does not exist yet and null on other
        // failures; both start a fresh trial count from trialTimes.
        if ((recordBuffer != null) && (recordBuffer.length > 0))
        {
          sessionVersion = recordBuffer[1];
          // The stamp is stored as two big-endian ints, high half at 9 and low half at 13.
          sessionStamp = ((long)readInt(recordBuffer, 9) << 32) + readInt(recordBuffer, 13);
          trialsLeft = recordBuffer[25];
          if (recordBuffer[26] > 0)
          {
            userBlock = new byte[recordBuffer[26]];
            System.arraycopy(recordBuffer, 27, userBlock, 0, userBlock.length);
          }
          else
          {
            userBlock = null;
          }
          if (recordBuffer[43] > 0)
          {
            sessionBlock = new byte[recordBuffer[43]];
            System.arraycopy(recordBuffer, 44, sessionBlock, 0, sessionBlock.length);
          }
          else
          {
            sessionBlock = null;
          }
        }
        else
        {
          trialsLeft = trialTimes;
        }
        setState((byte)1);
        // The game id is appended as an extra query parameter; the download URL gets it as the
        // first parameter.
        if (gameId != null)
        {
          wapUrl = (wapUrl + "&gameid=" + gameId);
          moreUrl = (moreUrl + "&gameid=" + gameId);
          downloadUrl = (downloadUrl + "?gameid=" + gameId);
        }
        // Trial mode exists only when the TRIALTIMES property parsed to a positive value. Row 7
        // then becomes the trial-ended page, either with the download URL inline and no choices,
        // or with go/back choices.
        if (trialTimes > 0)
        {
          trialMode = true;
          
          pageTexts[7][0] = "";
          pageTexts[7][1] = trialEndedText;
          if (flags[0] == 0)
          {
            pageTexts[7][1] = (pageTexts[7][1] + "|" + downloadUrl);
            pageTexts[7][2] = "";
            pageTexts[7][3] = "";
          }
          else
          {
            pageTexts[7][2] = "前進！";
            pageTexts[7][3] = "返回";
          }
        }
        break;
      case 1: 
        // Up moves the highlight, stops at 0 and jumps over item 3 when calling is not supported.
        // Down does the same up to 5. Item 3 turns on the scrolling service notice.
        if ((keyEvents & 0x1000) > 0)
        {
          menuIndex -= 1;
          if (menuIndex < 0) {
            menuIndex = 0;
          }
          if ((!supportsCallout) && (menuIndex == 3)) {
            menuIndex -= 1;
          }
          showNotice = (menuIndex == 3);
        }
        else if ((keyEvents & 0x8000) > 0)
        {
          menuIndex += 1;
          if (menuIndex >= 6) {
            menuIndex = 5;
          }
          if ((!supportsCallout) && (menuIndex == 3)) {
            menuIndex += 1;
          }
          showNotice = (menuIndex == 3);
        }
        else if ((keyEvents & 0x10000) > 0)
        {
          // Menu item n maps to state 2+n; for example, item 2 gives state 4, which setState turns
          // into the promotions page with row 2.
          selectedIndex = menuIndex;
          setState((byte)(2 + menuIndex));
        }
        break;
      case 2: 
        // Without trial mode the game starts at once. In trial mode one play is used up and saved
        // before handing over; for example, 1 becomes 0 and is stored, so the next launch lands on
        // the trial-ended page.
        if (!trialMode)
        {
          setState((byte)17);
        }
        else if (trialsLeft > 0)
        {
          trialsLeft = (byte)(trialsLeft - 1);
          saveState();
          setState((byte)17);
        }
        else
        {
          setState((byte)11);
        }
        break;
      case 5: 
        prepareWap();
        // Dials the service number through the same connection helper, then waits in state 13.
        wapConnect.openUrl("tel:0200000000");
        break;
      case 8: 
        // With no choices, any new key returns to the menu and hides the notice.
        if (nextAction == -1)
        {
          if (keyEvents > 0)
          {
            setState((byte)1);
            showNotice = false;
          }
        }
        else if ((keyEvents & 0x9000) > 0)
        {
          menuIndex += 1;
          if (menuIndex > 1) {
            menuIndex = 0;
          }
        }
        else if ((keyEvents & 0x10000) > 0)
        {
          // setState resets menuIndex to 0, so option 0 is preselected on whatever page comes
          // next.
          if (menuIndex == 0) {
            setState(nextAction);
          } else {
            setState(nextAltAction);
          }
          if (state != 8)
          {
            subPage = -1;
            showNotice = false;
          }
          else
          {
            subPage = nextAltAction;
            showNotice = true;
          }
        }
        break;
      case 9: 
        prepareWap();
        wapConnect.openUrl(wapUrl);
        break;
      case 10: 
        prepareWap();
        wapConnect.openUrl(moreUrl);
        break;
      case 12: 
        prepareWap();
        wapConnect.openUrl(downloadUrl);
        break;
      case 13: 
        // Polls the connection once a second while it runs. A normal exit ends the app; otherwise
        // the failure page (row 9) is shown through state 18.
        if (wapConnect.bRunning)
        {
          try
          {
            Thread.sleep(1000L);
          }
          catch (Throwable t) {}
        }
        else if (wapConnect.wapExit)
        {
          setState((byte)19);
        }
        else
        {
          selectedIndex = 9;
          setState((byte)18);
        }
        break;
      }
      // One tick is about 100 ms; serviceRepaints makes the paint finish before the next tick
      // reads state.
      sleep(100L);
      repaint();
      serviceRepaints();
    }
    // Saves on every way out of the loop, so the trial count and blocks persist.
    saveState();
    
    repaint();
    serviceRepaints();
    if (finished) {
      // On game start, the canvas and images are released and the midlet's own constructor and
      // start are called; this thread then ends.
      if (state == 17)
      {
        gameCanvas = null;
        logoImage = null;
        copyrightImage = null;
        iconImage = null;
        System.gc();
        midlet.newConstructor();
        midlet.newStartApp();
        return;
      }
      if (state == 19)
      {
        if (!wapConnect.wapExit) {
          while (keyEvents == 0) {
            sleep(100L);
          }
        }
        midlet.notifyDestroyed();
      }
    }
  }
  
  /**
   * Sleep that ignores interruption so the loop keeps its pace.
   */
  private static void sleep(long ms)
  {
    try
    {
      Thread.sleep(ms);
    }
    catch (Throwable t) {}
  }
  
  /**
   * Every key sets its bit in both masks: the held mask for repeat checks and the buffer so a
   * short tap is not lost. Keys that are not digit, star or pound go through getGameAction, and
   * any failure there clears both masks.
   */
  protected void keyPressed(int keyCode)
  {
    switch (keyCode)
    {
    case KEY_NUM0: 
      pendingKeys |= 0x1;
      keyBuffer |= 0x1;
      break;
    case KEY_NUM1: 
      pendingKeys |= 0x2;
      keyBuffer |= 0x2;
      break;
    case KEY_NUM2: 
      pendingKeys |= 0x4;
      keyBuffer |= 0x4;
      break;
    case KEY_NUM3: 
      pendingKeys |= 0x8;
      keyBuffer |= 0x8;
      break;
    case KEY_NUM4: 
      pendingKeys |= 0x10;
      keyBuffer |= 0x10;
      break;
    case KEY_NUM5: 
      pendingKeys |= 0x20;
      keyBuffer |= 0x20;
      break;
    case KEY_NUM6: 
      pendingKeys |= 0x40;
      keyBuffer |= 0x40;
      break;
    case KEY_NUM7: 
      pendingKeys |= 0x80;
      keyBuffer |= 0x80;
      break;
    case KEY_NUM8: 
      pendingKeys |= 0x100;
      keyBuffer |= 0x100;
      break;
    case KEY_NUM9: 
      pendingKeys |= 0x200;
      keyBuffer |= 0x200;
      break;
    case KEY_STAR: 
      pendingKeys |= 0x400;
      keyBuffer |= 0x400;
      
      break;
    case KEY_POUND: 
      pendingKeys |= 0x800;
      keyBuffer |= 0x800;
      break;
    default: 
      try
      {
        switch (getGameAction(keyCode))
        {
        case UP: 
          pendingKeys |= 0x1000;
          keyBuffer |= 0x1000;
          break;
        case LEFT: 
          pendingKeys |= 0x2000;
          keyBuffer |= 0x2000;
          break;
        case DOWN: 
          pendingKeys |= 0x8000;
          keyBuffer |= 0x8000;
          break;
        case RIGHT: 
          pendingKeys |= 0x4000;
          keyBuffer |= 0x4000;
          break;
        case FIRE: 
          pendingKeys |= 0x10000;
          keyBuffer |= 0x10000;
        }
      }
      catch (Throwable t)
      {
        pendingKeys = 0;
        keyBuffer = 0;
      }
    }
  }
  
  /**
   * Releasing any key clears all held bits, not just that key; taps already in keyBuffer still
   * reach the next tick.
   */
  protected void keyReleased(int keyCode)
  {
    pendingKeys = 0;
  }
  
  private void fillBackground(Graphics g, int color)
  {
    g.setColor(color);
    g.fillRect(0, 0, this.width, this.height);
  }
  
  /**
   * Builds a fresh 60-byte record: version at 1, stored stamp at 9..16, current time at 17..24,
   * trials at 25, then each block with its length byte. For example, a 5-byte user block writes 5
   * at 26 and its bytes at 27..31.
   */
  private static void saveState()
  {
    long now = System.currentTimeMillis();
    int k1 = 0;
    if (userBlock != null) {
      k1 = userBlock.length;
    }
    int k2 = 0;
    if (sessionBlock != null) {
      k2 = sessionBlock.length;
    }
    recordBuffer = new byte[recordSize];
    recordBuffer[0] = 0;
    recordBuffer[1] = ((byte)sessionVersion);
    writeInt(recordBuffer, 9, (int)(sessionStamp >> 32));
    writeInt(recordBuffer, 13, (int)sessionStamp);
    writeInt(recordBuffer, 17, (int)(now >> 32));
    writeInt(recordBuffer, 21, (int)now);
    recordBuffer[25] = trialsLeft;
    recordBuffer[26] = ((byte)k1);
    if (k1 > 0) {
      System.arraycopy(userBlock, 0, recordBuffer, 27, k1);
    }
    recordBuffer[43] = ((byte)k2);
    if (k2 > 0) {
      System.arraycopy(sessionBlock, 0, recordBuffer, 44, k2);
    }
    writeRecord("__iscreen", recordBuffer);
  }
  
  /**
   * Always reads record id 1, the only record this class writes.
   */
  private static byte[] readRecord(String recordName)
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore(recordName, false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      return data;
    }
    catch (RecordStoreNotFoundException e)
    {
      return new byte[0];
    }
    catch (Exception e) {}
    return null;
  }
  
  /**
   * Creates the store if needed. The first write adds the record, which becomes id 1 in a new
   * store, and later writes overwrite id 1. It returns false on any failure.
   */
  private static boolean writeRecord(String recordName, byte[] data)
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore(recordName, true);
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
      return true;
    }
    catch (Exception e) {}
    return false;
  }
  
  /**
   * Big-endian decode; masking each byte with 0xFF stops sign extension. For example, 00 00 01 2C
   * gives 300.
   */
  private static int readInt(byte[] data, int offset)
  {
    int v = 0;
    v += ((data[offset] & 0xFF) << 24);
    v += ((data[(offset + 1)] & 0xFF) << 16);
    v += ((data[(offset + 2)] & 0xFF) << 8);
    v += (data[(offset + 3)] & 0xFF);
    return v;
  }
  
  /**
   * Big-endian encode, the inverse of readInt.
   */
  private static void writeInt(byte[] data, int offset, int value)
  {
    data[offset] = ((byte)(value >> 24));
    data[(offset + 1)] = ((byte)(value >> 16));
    data[(offset + 2)] = ((byte)(value >> 8));
    data[(offset + 3)] = ((byte)value);
  }
  
  /**
   * Moves to the waiting state before openUrl is called, so the next tick starts polling the
   * connection.
   */
  private void prepareWap()
  {
    setState((byte)13);
    wapState = 0;
  }
  
  /**
   * After hand-over, the midlet's own start is called instead. Otherwise the canvas is shown and a
   * new thread runs the loop.
   */
  public static void newStartApp()
  {
    if (delegated)
    {
      saveState();
      midlet.newStartApp();
      return;
    }
    Display.getDisplay(midlet).setCurrent(gameCanvas);
    Thread t = new Thread(gameCanvas);
    t.start();
  }
  
  public static void newPauseApp()
  {
    if (delegated)
    {
      midlet.newPauseApp();
      return;
    }
  }
  
  /**
   * Setting finished stops the loop at its next check, which then saves and exits the thread.
   */
  public static void newDestroyApp(boolean flag)
  {
    finished = true;
    if (delegated)
    {
      saveState();
      midlet.newDestroyApp(flag);
    }
  }
  
  /**
   * Font metrics are recomputed with 2 px padding per line. The images are optional, and a failure
   * leaves the rest unloaded.
   */
  public static void init(Advp m)
  {
    wapConnect = new MyWapConnect(m);
    
    fontHeight = font.getHeight() + 2;
    charWidth = font.stringWidth("字");
    try
    {
      logoImage = Image.createImage("/__logo.png");
      copyrightImage = Image.createImage("/__copyright.png");
      iconImage = Image.createImage("/__icon.png");
    }
    catch (Throwable t) {}
    delegated = false;
    gameCanvas = new MyBilling();
    midlet = m;
    // Each property is read in its own try, so a missing one leaves its field at the default and
    // does not stop the others.
    try
    {
      wapUrl = midlet.getAppProperty("MIDxlet-WAPURL");
    }
    catch (Throwable t1) {}
    try
    {
      moreUrl = midlet.getAppProperty("MIDxlet-MOREURL");
    }
    catch (Throwable t2) {}
    try
    {
      trialTimes = (byte)Integer.parseInt(midlet.getAppProperty("MIDxlet-TRIALTIMES"));
    }
    catch (Throwable t3) {}
    try
    {
      downloadUrl = midlet.getAppProperty("MIDxlet-DOWNLOAD");
    }
    catch (Throwable t4) {}
    try
    {
      uid = midlet.getAppProperty("MIDxlet-UID");
    }
    catch (Throwable t5) {}
    try
    {
      serviceName = midlet.getAppProperty("MIDxlet-SERVICE");
    }
    catch (Throwable t6) {}
    try
    {
      authorizedUrl = midlet.getAppProperty("MIDxlet-AUTHORIZEDURL");
    }
    catch (Throwable t7) {}
    try
    {
      gameId = midlet.getAppProperty("MIDxlet-GAMEID");
    }
    catch (Throwable t8) {}
    try
    {
      // Calling is disabled only when the CALLOUT value starts with 'N'.
      if (midlet.getAppProperty("MIDxlet-CALLOUT").charAt(0) == 'N') {
        supportsCallout = false;
      }
    }
    catch (Throwable t9) {}
    try
    {
      // A missing or empty value becomes ten zeros. For example, "0112400000" turns on full screen
      // and forces height 124.
      String flagStr = midlet.getAppProperty("MIDxlet-ARGGGS");
      if ((flagStr == null) || (flagStr.length() == 0)) {
        flagStr = "0000000000";
      }
      flags = new byte[flagStr.length()];
      for (int i = 0; i < flags.length; i++) {
        flags[i] = Byte.parseByte(flagStr.charAt(i) + "");
      }
    }
    catch (Throwable t10) {}
    // Without the follow-link flag, the more-games and promotions pages lose their choices and
    // show the contact text instead.
    if (flags[0] == 0)
    {
      pageTexts[1][2] = "";
      pageTexts[1][3] = "";
      pageTexts[2][2] = "";
      pageTexts[2][3] = "";
      
      pageTexts[1][1] = (pageTexts[1][1] + "|" + contactText);
      pageTexts[2][1] = (pageTexts[2][1] + "|" + contactText);
      if (trialMode)
      {
        pageTexts[7][1] = (pageTexts[7][1] + "|" + contactText);
        pageTexts[7][2] = "";
        pageTexts[7][3] = "";
      }
    }
    if (flags[1] == 1) {
      gameCanvas.setFullScreenMode(true);
    }
    if (flags[2] >= 1) {
      forcedHeight = (flags[2] * 100 + flags[3] * 10 + flags[4]);
    }
  }
  
  /**
   * Clears key masks so the key that caused the change does not act again in the new state. Page
   * states redirect to 8 with their row and targets. When flags[0] is 0, the page has no forward
   * target, so any key goes back.
   */
  private void setState(byte newState)
  {
    state = newState;
    pendingKeys = 0;
    keyBuffer = 0;
    switch (state)
    {
    case 19: 
      finished = true;
      
      break;
    case 17: 
      delegated = true;
      finished = true;
      break;
    case 11: 
      nextAction = (byte)(flags[0] == 0 ? -1 : 12);
      nextAltAction = 1;
      state = 8;
      subPage = 7;
      showNotice = true;
      break;
    case 4: 
      nextAction = (byte)(flags[0] == 0 ? -1 : 10);
      nextAltAction = 1;
      state = 8;
      subPage = selectedIndex;
      showNotice = true;
      break;
    case 3: 
      nextAction = (byte)(flags[0] == 0 ? -1 : 9);
      nextAltAction = 1;
      state = 8;
      subPage = selectedIndex;
      showNotice = true;
      break;
    case 1: 
      nextAction = -1;
      nextAltAction = -1;
      break;
    case 18: 
      nextAction = -1;
      nextAltAction = -1;
      state = 8;
      subPage = selectedIndex;
      break;
    case 6: 
      nextAction = -1;
      nextAltAction = -1;
      state = 8;
      subPage = selectedIndex;
      break;
    case 7: 
      nextAction = 19;
      nextAltAction = 1;
      state = 8;
      subPage = selectedIndex;
    }
    menuIndex = 0;
  }
  
  public void paint(Graphics g)
  {
    g.setFont(font);
    fillBackground(g, __DeviceDefs.BACK_COLOR);
    switch (state)
    {
    case 0: 
      break;
    case 1: 
    {
      // Small screens use half-line spacing between logo and menu.
      int spacing = this.smallScreen ? fontHeight / 2 : fontHeight;
      int y = spacing;
      if (logoImage != null)
      {
        g.drawImage(logoImage, this.width / 2, y, Graphics.HCENTER | Graphics.TOP);
        y += logoImage.getHeight() + spacing;
      }
      int w = 0;
      // Items are left-aligned in a column centred on the widest item.
      for (int i = 0; i < menuItems.length; i++) {
        if (font.stringWidth(menuItems[i]) > w) {
          w = font.stringWidth(menuItems[i]);
        }
      }
      int x = (this.width - w) / 2;
      for (int i = 0; i < menuItems.length; i++)
      {
        if (i == menuIndex)
        {
          g.setColor(__DeviceDefs.SELECT_COLOR);
          if (iconImage != null) {
            g.drawImage(iconImage, x - iconImage.getWidth() - 2, y + (fontHeight - iconImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
          }
        }
        else
        {
          g.setColor(__DeviceDefs.FONT_COLOR);
        }
        // When calling is unsupported, item 3 is neither drawn nor given a row, so the items below
        // move up.
        if ((supportsCallout) || (i != 3))
        {
          g.drawString(menuItems[i], x, y, Graphics.TOP | Graphics.LEFT);
          y += fontHeight + 2;
        }
      }
      int copyrightY = this.height - copyrightImage.getHeight() - 1;
      if (showNotice)
      {
        g.setColor(__DeviceDefs.LINE_COLOR);
        g.fillRect(0, this.height - (fontHeight << 1), this.width, 2);
        
        g.setColor(0);
        g.drawString("如有任何遊戲問題, 請按確定鍵直播 Playbox 客服專線 (02)0000-0000.", scrollX, scrollY, Graphics.TOP | Graphics.LEFT);
        
        // The notice moves 4 px per paint and restarts at the right edge once fully off the left.
        scrollX -= 4;
        if (scrollX + scrollWidth < 0) {
          scrollX = this.width;
        }
      }
      else if ((copyrightImage != null) && 
        (y < copyrightY)) {
        g.drawImage(copyrightImage, this.width / 2, copyrightY, Graphics.HCENTER | Graphics.TOP);
      }
      break;
    }
    case 8: 
    {
      if (subPage < 0) {
        break;
      }
      // Title and divider appear only on larger screens with a non-empty title, pushing the body
      // two lines down.
      int top = this.smallScreen ? 2 : fontHeight / 2;
      if ((!this.smallScreen) && (pageTexts[subPage][0].length() > 0))
      {
        g.setColor(__DeviceDefs.LINE_COLOR);
        g.fillRect(0, fontHeight << 1, this.width, 2);
        
        g.setColor(0);
        g.drawString(pageTexts[subPage][0], charWidth, fontHeight / 2, Graphics.TOP | Graphics.LEFT);
        top += (fontHeight << 1);
      }
      g.setColor(0);
      String text = pageTexts[subPage][1];
      
      int x = charWidth / 2;
      int w = this.width - charWidth;
      int lineHeight = fontHeight + 2;
      int lineY = top;
      int lineStart = 0;
      int seg = 0;
      int length = text.length();
      // wrap the text to the screen width; '|' forces a line break
      if (w > 0) {
        while (seg < length)
        {
          while (seg < length)
          {
            if (text.charAt(seg) == '|')
            {
              if (seg - 1 >= lineStart) {
                g.drawString(text.substring(lineStart, seg), x, lineY, Graphics.TOP | Graphics.LEFT);
              }
              lineY += lineHeight;
              seg++;
              lineStart = seg;
              break;
            }
            // Grows the line while its width stays below w. Once it reaches w, the line steps back
            // one character and is drawn; for example, with w 100 and 12 px characters, 9
            // characters (108 px) stop the growth and the first 8 are drawn.
            if (font.stringWidth(text.substring(lineStart, seg)) < w)
            {
              seg++;
              continue;
            }
            seg--;
            
            g.drawString(text.substring(lineStart, seg), x, lineY, Graphics.TOP | Graphics.LEFT);
            lineY += lineHeight;
            lineStart = seg;
            
            break;
          }
        }
      } else {
        // With no usable width, the whole text goes out as one line.
        seg = length;
      }
      // Draws whatever remains after the last break.
      g.drawString(text.substring(lineStart, seg), x, lineY, Graphics.TOP | Graphics.LEFT);
      
      lineY += lineHeight;
      
      int base = lineY + (this.smallScreen ? 2 : fontHeight / 2);
      // Two option rows are drawn only when option 0 has text. The selected row gets the icon, or
      // an underline when there is no icon.
      if (pageTexts[subPage][2].length() > 0)
      {
        for (int option = 0; option < 2; option++)
        {
          if (option == menuIndex)
          {
            g.setColor(__DeviceDefs.SELECT_COLOR);
            if (iconImage != null) {
              g.drawImage(iconImage, (charWidth << 1) - iconImage.getWidth() - 2, base + (fontHeight + 2) * option + (fontHeight - iconImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            } else {
              g.drawLine(charWidth << 1, base + (fontHeight + 2) * option + fontHeight, (charWidth << 1) + font.stringWidth(pageTexts[subPage][(2 + option)]), base + (fontHeight + 2) * option + fontHeight);
            }
          }
          else
          {
            g.setColor(__DeviceDefs.FONT_COLOR);
          }
          g.drawString(pageTexts[subPage][(2 + option)], charWidth << 1, base + (fontHeight + 2) * option, Graphics.TOP | Graphics.LEFT);
        }
        // Moves past both option rows: 2 × (fontHeight + 2).
        base += (fontHeight + 2 << 1);
      }
      // The service notice scrolls only with follow links on, and only when the content ends above
      // the bottom two lines; it moves 2 px per paint.
      if ((flags[0] != 0) && (showNotice) && (base < this.height - (fontHeight << 1)))
      {
        g.setColor(__DeviceDefs.LINE_COLOR);
        g.fillRect(0, this.height - (fontHeight << 1), this.width, 2);
        
        g.setColor(0);
        g.drawString(serviceText, scrollX, scrollY, Graphics.TOP | Graphics.LEFT);
        
        scrollX -= 2;
        if (scrollX + scrollWidth < 0) {
          scrollX = this.width;
        }
      }
      break;
    }
    // States 15 and 16 show "please wait"; every other state shows "processing data". The dots
    // grow with animFrame.
    case 15: 
    case 16: 
      fillBackground(g, 0);
      g.setColor(255, 255, 255);
      g.drawString("請稍候" + this.loadingDots[animFrame], (this.width - font.stringWidth("請稍候")) / 2, this.height / 2, Graphics.TOP | Graphics.LEFT);
      break;
    default: 
      fillBackground(g, 0);
      g.setColor(255, 255, 255);
      g.drawString("資料處理中" + this.loadingDots[animFrame], (this.width - font.stringWidth("資料處理中")) / 2, this.height / 2, Graphics.TOP | Graphics.LEFT);
      
      break;
    }
    animFrame += 1;
    if (animFrame > 2) {
      animFrame = 0;
    }
  }
}
