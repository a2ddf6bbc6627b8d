/*
 * Runs a full-screen MIDP game. One canvas owns the frame loop, the scene stack, the text box, the
 * hint box, scrolling subtitles, alpha-fade helpers and MIDI playback, and it executes script
 * commands by name. The run thread starts any pending music, calls update, repaints and waits for
 * that paint, then sleeps out the rest of frameDelay. Scenes live in a static Vector with the
 * newest at index 0: update lets only that scene take input, and paint draws it last. Scripts that
 * must wait for a scene, text, effect or subtitle are suspended and parked in static fields until
 * an event, nextText or paint resumes them.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MainCanvas extends Canvas implements Runnable, ScriptHandler, SceneListener {

  /**
   * Ids that onSceneEvent compares to route scene events; the logo ids can also be assigned from
   * logo script commands.
   */
  private final int logoSceneId = 1001,
          lastLogoSceneId = 1002,
          menuSceneId = 1101,
          mapSceneId = 1201,
          selectBoxSceneId = 1301,
          selectSceneId = 1501,
          effectSceneId = 1560,
          noteSceneId = 1701;
  /**
   * Target length of one frame in milliseconds. At the default 80, a frame whose work takes 30 ms
   * sleeps 50 ms. showMap sets it back to 80.
   */
  public static short frameDelay = 80; //帧时间，用于控制渲染速度
  private static long frameTime,
          sleepTime;  //睡眠时间
  /**
   * charWidth measures one CJK glyph and serves as the width of every character when the text box
   * and hint box count characters per line.
   */
  public static final Font font = Font.getFont(0, 0, 8);
  public static final byte fontHeight = (byte) font.getHeight();//字体高度
  public static final byte charWidth = (byte) font.stringWidth("宽");//单个汉字宽度
  private static Thread gameThread; // 运行线程
  public static short screenWidth;//屏幕宽度
  public static short screenHeight;//屏幕高度

  private static MainCanvas instance;//单例实例对象
  private static Vector sceneStack;//场景堆栈
  private static LogoScene logoScene;//logo场景对象
  private static MainMenu menuScene;//主菜单场景对象
  private static SelectScene selectScene;//选择框场景对象
  private static EffectScene effectScene;//特效场景对象
  public static GameScene mapScene;//游戏地图场景对象
  public static NoteScreen noteScene;//笔记面板场景对象
  private static SceneManager sceneManager;//场景管理器对象
  public static ScriptReader selectScript;// script waiting on the select box
  private static ScriptReader effectScript;//特效执行脚本
  private static ScriptReader logoScript;//logo脚本
  public static ScriptReader menuScript;//菜单执行的脚本功能
  private static GameInfo gameInfo;//临时存储游戏信息的场景
  public static short selectResult;//选择框场景对象的结果
  public static boolean drawEnabled = true;
  public static int frameCount;//帧总数
  public static int unusedCounter = 0;
  public static Vector textLines = new Vector();//文本分行存储数组
  /**
   * tintSource keeps the image's original ARGB pixels, which are the fade target, and tintBuffer
   * holds the copy whose alpha is stepped. Both are rebuilt only when null, so clearTint must run
   * before another image is faded.
   */
  static int[] tintSource; // 透明背景底层数组
  static int[] tintBuffer; //透明背景内存数组
  static short tintWidth, tintHeight;
  private static boolean subtitleActive;//字幕开关
  private static boolean subtitleUnskippable;//为true时禁止按键跳过字幕
  private static ScriptReader subtitleScript;//字幕脚本
  private static Vector subtitleLines;// 字幕行
  private short subtitleY;//字幕Y轴显示开始位置
  private short subtitleHeight;//字幕显示高度
  private short subtitleTop;//字幕顶部位置
  private short subtitleBackTop;// 字幕背景顶部位置
  private static Player player;//音频载体
  public static String musicPath = "";//音频路径
  private static boolean musicPending = false;//是否有待播放的音乐
  public static byte musicVolume;//音频音量
  private static VolumeControl volumeControl;
  private static byte musicLoops;//音频循环次数
  /**
   * Index 0 holds the configured count itself. Indices from 1 up hold device key codes, and index
   * i maps to bit 1 << (i % 20) of keyState.
   */
  public static int[] keyCodes;//按键键码保存数组
  /**
   * Bit 0 is set by any key release and cleared by any press; the other bits are held mapped keys.
   * So 0x1 means nothing is held and the last event was a release.
   */
  public static int keyState;
  public static boolean savedCombatEnabled;// 暂存的地图战斗开关
  public static boolean lookPending;// a look mark set by selectOption is still shown
  public static short lookActorId;// actor carrying that look mark
  public static ScriptReader cueScript;//提示脚本
  /**
   * Elements are String (from pushText) or char[] (from pushColorText); only element 0 is drawn,
   * and textIsChars must match its kind.
   */
  public static Vector textQueue = new Vector();//提示队列
  public static boolean textActive;//文字显示开关
  private static short textWidth = 176; //文字显示框宽度
  static short textY = 0,
          textX = 0; //文字显示坐标
  int textColor = 0xffffff; //文字字体颜色
  static long textStartTime;//开始时间(用于文字切换)
  static int textAutoDelay,//自动切换时间
          textWaitTime;//切换时间
  /**
   * One entry per position of the char[] text: an index into SelectScene.textColors, or -1 before
   * the first color mark.
   */
  static byte[] colorIndexes;
  static byte charsPerLine;
  static boolean textIsChars;//当前文本是否为彩色字符数组
  public static boolean hintActive;// 底部提示是否开启
  public static boolean inputPaused = false;
  static String hintText;//底部文字
  public static byte hintType;//底部提示类型
  static short hintHeight; //底部提示高度

  /**
   * The screen size is fixed at 240x320 before anything is built, because the scenes and the text
   * layout read it. instance, the stack and the save data are ready before begin.s starts, so the
   * script's first commands can reach this canvas and the scenes registered here.
   */
  public MainCanvas() {
    setFullScreenMode(true);//全屏显示
    screenWidth = 240;
    screenHeight = 320;
    loadConfig();
    sceneManager = SceneManager.getInstance();
    sceneManager.register(this, "main");//注册主画布
    gameInfo = new GameInfo();//分配临时存储游戏信息的场景
    sceneManager.register(gameInfo, "temp");// 将临时存储游戏信息的场景添加进场景管理对象中
    mapScene = new GameScene(screenWidth, screenWidth);//地图场景对象分配内存
    sceneManager.register(mapScene, "map");//将地图场景对象添加进场景管理对象中
    mapScene.setId(mapSceneId);//地图场景设置号码
    mapScene.setListener(this);//设置地图场景事件对象
    noteScene = new NoteScreen(screenWidth, screenHeight, this);//分配笔记场景显示对象
    noteScene.setSize(176, 208);
    noteScene.setId(noteSceneId);//设置笔记场景号码
    noteScene.setListener(this);//设置笔记场景事件
    sceneManager.register(noteScene, "note");//将笔记场景对象添加进场景管理对象中
    selectScene = new SelectScene(screenWidth, screenHeight);//分配选择框对象
    selectScene.setId(selectBoxSceneId);
    selectScene.setListener(this);
    sceneStack = new Vector();//创建新场景集合对象
    instance = this;//赋值类本身
    initLayout();//初始化按键值,并计算文字显示坐标
    GameScene.loadSaveSlots();//读取所有游戏存档信息
    NoteScreen.loadGame();
    ResourceLoader.loadScript("/gamess/begin.s").start("main");//加载开始脚本,开始脚本主线程
  }

  //游戏设置初始化
  public void loadConfig() {
    ConfigReader cr = ResourceLoader.openConfig("/config.ini");
    //读取所有按键键码值,分配按键键码数组,并赋值
    int size = cr.getInt("0", 20);
    // A missing or zero count falls back to 20. The loop below also reads key "0", so keyCodes[0]
    // ends up holding that stored count (or 0 when the entry is absent); keyPressed never matches
    // index 0.
    size = size == 0 ? 20 : size;
    keyCodes = new int[size];
    for (int i = size - 1; i > -1; i--) {
      keyCodes[i] = cr.getInt("" + i, 0);
    }
    //游戏功能开关
    RandomUtil.sayEnabled = cr.getInt("isSay", 1) == 1 ? true : false;
    // Each flag is on only when its value is exactly 1; an absent entry takes the default given in
    // the call.
    RandomUtil.deathEnabled = cr.getInt("isDead", 1) == 1 ? true : false;
    RandomUtil.minusEnabled = cr.getInt("isMinus", 1) == 1 ? true : false;
    RandomUtil.superMode = cr.getInt("super", 0) == 1 ? true : false;
    RandomUtil.testMode = cr.getInt("test", 1) == 1 ? true : false;
    // isRC defaults to on and is read only when the entry exists, which is detected through the -1
    // fallback.
    RandomUtil.rcEnabled = true;
    if (cr.getInt("isRC", -1) != -1) {
      RandomUtil.rcEnabled = cr.getInt("isRC", 1) == 1 ? true : false;
    }
  }

  //初始化按键值和文字显示坐标
  private void initLayout() {
    //按键定义
    for (int i = 0; i < 3; i++) {
      RandomUtil.keyMap[i] = (short) (84 + i);
    }
    for (int i = 3; i < 7; i++) {
      RandomUtil.keyMap[i] = (short) (17 + (i - 3));
    }
    RandomUtil.keyMap[7] = 33;
    RandomUtil.keyMap[8] = 87;
    //文字坐标
    textY = (short) (screenHeight / 2 - 24);
    // With the fixed 240x320 screen and the 176-px box, textY is 160 - 24 = 136 and textX is (240
    // - 176) / 2 = 32, so the box is centred horizontally with its top 24 px above mid-screen.
    textX = (short) ((screenWidth - textWidth) / 2);
  }

//获取焦点
  public void onShow() {
  }

  // Continues the scripts resumed since the last frame.
  public static void tickScripts() {
    // Runs once per unpaused update and before the scenes update, so a script resumed during the
    // last frame acts before the scenes move.
    sceneManager.tick();
  }

  // 当此游戏组件及其容器未显示在显示屏上时调用此方法。
  public void hideNotify() {
    pauseGame();
  }

  // 当此游戏组件及其容器重新显示在显示屏上时调用此方法。
  public void showNotify() {
    onShow(); //获取焦点
  }

  /**
   * 暂停游戏
   */
  public void pauseGame() {
    // Does nothing while an SMS session exists or when already paused, so the pause message is
    // queued once. The queue is emptied first so that message becomes element 0; its waitTime of 5
    // is then counted down per frame by update rather than in milliseconds.
    if (NoteScreen.smsSession == null) {
      if (BeginMidlet.paused == false) {
        BeginMidlet.paused = true;
        textQueue.removeAllElements();
        keyState = 0;
        pushText("暂停", 0, 5);
        stopMusic(false);//暂停音乐
      }
    }
  }

  //获取画布单例对象,方便外部直接达到该单例对象的方法和变量
  public static MainCanvas getInstance() {
    return instance;
  }

  // 启动游戏线程
  public void startThread() {
    // gameThread is static, so a second call finds it set and starts no second loop.
    if (gameThread == null) {
      gameThread = new Thread(this);
      gameThread.start();
    }
  }

  //将文字分行存入textLines
  public static void showText(String s) {
    // The screen width is passed for both width arguments, and the lines are stored in the shared
    // textLines vector.
    RandomUtil.splitText(s, font, screenWidth, screenWidth, textLines);
  }

  // 画事件,此方法是系统调用,用户不可以直接调用
  protected void paint(Graphics g) {
    // Clears the screen to black, then draws the stack from its last index down to 0, so the most
    // recently pushed scene is painted over the others. Only scenes flagged visible draw, whether
    // or not they are active.
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setFont(font);
    for (int i = sceneStack.size() - 1; i >= 0; i--) {
      BaseScene s = (BaseScene) sceneStack.elementAt(i);
      if (s.visible) {
        s.draw(g);
      }
    }
    // The select box is drawn below the text and hint boxes, and its overlay part is drawn again
    // after the subtitles so it stays above them.
    if (SelectScene.isOpen) {
      selectScene.draw(g);
    }
    drawText(g);
    drawHint(g);
    ResourceLoader.drawQueue(g);
    drawSubtitles(g);
    if (SelectScene.isOpen) {
      selectScene.drawOverlay(g);
    }
    // The effect is advanced from paint, not update, and only while the map's entityState is
    // 1. When it finishes it resumes the script that started it and the input paused by
    // showEffect.
    if (effectScene != null && !EffectScene.hidden) {
      if (mapScene.entityState == 1) {
        effectScene.advance();
        effectScene.draw(g);
        if (EffectScene.done) {
          if (effectScript != null) {
            effectScript.setRunning(true);
            effectScript = null;
            resumeInput();
          }
          // A disposable effect is dropped once it is done, so the next showEffect builds a fresh
          // one; otherwise the same object is restarted.
          if (effectScene.disposable) {
            effectScene = null;
          }
        }
      }
    }
  }

  //关闭渐现透明显示
  public static void clearTint() {
    // Needed between fades of different images, because prepareTint, drawTinted and fadeImage
    // rebuild only when these arrays are null.
    tintSource = tintBuffer = null;
  }


  //设定透明背景数据
  public static void prepareTint(Image img, int alpha) {
    // The copy keeps each pixel's RGB and replaces its alpha with the given value. For example,
    // alpha 0 turns 0xFF336699 into 0x00336699, while tintSource keeps the original alpha as the
    // fade target.
    if (tintSource == null) //仅在清空后重新生成
    {
      int w = img.getWidth();
      int h = img.getHeight();
      tintSource = new int[w * h]; //根据图片宽高分配底层int数组
      img.getRGB(tintSource, 0, w, 0, 0, w, h); //img.getRGB(底层数组,偏移量,图片宽度每一行要获取的宽,底层数组的x坐标,底层数组的y坐标,获取多宽,获取多高);
      tintBuffer = new int[tintSource.length]; //为动态透明处理分配底层int数组
      System.arraycopy(tintSource, 0, tintBuffer, 0, tintSource.length); //复制底层数组.System.arraycopy(被复制的数组,指定通在被复制数组的起始位置,存储在目标数组的起始位置,指定在目标数组存储的总数);、
      for (int i = 0; i < tintSource.length; i++) {
        tintBuffer[i] = alpha << 24 | (tintBuffer[i] & 0x00ffffff);
      }
    }
  }

  //显示渐现透明显示
  public static void drawTinted(Graphics g, Image img, int x, int y, int alpha) {
    // Builds tintBuffer only when it is null, recording its size in tintWidth and tintHeight.
    // Later calls redraw that same buffer at the new position and ignore img and alpha.
    if (tintBuffer == null && img != null) {
      tintWidth = (short) img.getWidth();
      tintHeight = (short) img.getHeight();
      tintBuffer = new int[tintWidth * tintHeight];
      img.getRGB(tintBuffer, 0, tintWidth, 0, 0, tintWidth, tintHeight);
      for (int j = 0; j < tintBuffer.length; j++) {
        tintBuffer[j] = alpha << 24 | (tintBuffer[j] & 0x00ffffff);
      }
    }

    if (tintBuffer != null) {
      g.drawRGB(tintBuffer, 0, tintWidth, x, y, tintWidth, tintHeight, true);
    }
  }

  /**
   * 显示渐变提示框
   * @param g  画布
   * @param img 图片
   * @param x  X坐标
   * @param y  Y坐标
   * @param step  每次透明度变化值
   * @param fadeIn  true逐渐显现,false逐渐消失
   * @return  返回本次是否还有透明度变化
   */
  public static boolean fadeImage(Graphics g, Image img, int x, int y, int step, boolean fadeIn) {
    // Fading in an opaque pixel with step 51: the first call builds the buffer at alpha 0 and
    // raises it to 51, and the next four calls reach 102, 153, 204 and 255. The sixth call changes
    // nothing and returns false, which marks the end of the fade. Pixels with source alpha 0 never
    // change. Width and height come from img each call, so it must be the image the buffer was
    // built from.
    int w = img.getWidth();
    int h = img.getHeight();
    if (tintSource == null) {
      if (fadeIn) {
        prepareTint(img, 0);//填充透明底层背景
      } else {
        prepareTint(img, 255);//填充实色底层背景
      }
    }
    boolean changed = false;
    if (tintSource != null) {
      for (int i = 0; i < tintSource.length; i++) {
        int alpha = tintBuffer[i];
        alpha = ((alpha & 0xff000000) >>> 24);//获取透明度0-255数值
        int sourceAlpha = tintSource[i]; // 原图的透明度
        sourceAlpha = ((sourceAlpha & 0xff000000) >>> 24);//获取透明度0-255数值
        // Fading in raises each pixel's alpha by step until it reaches its source alpha. Fading out
        // lowers it by step until it reaches 0. The method returns true while any pixel changed
        // this call.
        if (fadeIn) {
          if (alpha < sourceAlpha) {
            tintBuffer[i] = (Math.min(alpha + step, sourceAlpha) << 24) | (tintBuffer[i] & 0x00ffffff); //透明度每次增加step
            changed = true;
          }
        } else {
          if (alpha > 0) {
            tintBuffer[i] = (Math.max(alpha - step, 0) << 24) | (tintBuffer[i] & 0x00ffffff);//透明度每次减少step
            changed = true;
          }
        }
      }
      //显示
      g.drawRGB(tintBuffer, 0, w, x, y, w, h, true);
    }
    return changed;
  }

  /**
   * Called from paint, so the text rises 2 px per painted frame. When skippable, a set 0x2 bit in
   * keyState ends it at once. It also ends when the block's bottom, subtitleY + fontHeight * size,
   * rises above subtitleTop + fontHeight. Ending resumes the waiting script, if any, and draws
   * nothing on that frame.
   */
  private void drawSubtitles(Graphics g) {
    if (subtitleActive) {
      boolean finished = false;
      if (subtitleUnskippable == false) {
        finished = consumeKey(0x2);
      }
      subtitleY -= 2;
      int size = subtitleLines.size();
      if (subtitleY + (fontHeight * size) < subtitleTop + fontHeight) {
        finished = true;
      }
      if (finished) {
        if (subtitleScript != null) {
          subtitleScript.setRunning(true);
          subtitleScript = null;
        }
        subtitleActive = false;
        subtitleLines.removeAllElements();
        return;
      }
      g.setColor(0);
      g.fillRect(0, subtitleBackTop, screenWidth, screenHeight - subtitleBackTop);
      size = subtitleLines.size();
      int fadeBottom = subtitleTop + ((fontHeight + 1) * 2);
      g.setClip(0, subtitleTop, screenWidth, subtitleHeight);
      for (int i = size - 1; i >= 0; i--) {
        String s = (String) subtitleLines.elementAt(i);
        int y = subtitleY + ((fontHeight + 1) * i);
        int color = 0xffffff;
        if (y <= fadeBottom) {
          int value = (fadeBottom - y) / 3;
          value = Math.min(value, 15);
          color -= 0x111111 * value;
        }
        g.setColor(color);
        g.drawString(s, screenWidth / 2, y, 17);
      }
      // Restores the full-screen clip so the select overlay and effect drawn later in paint are
      // not cut to the subtitle band.
      g.setClip(0, 0, screenWidth, screenHeight);
      if (subtitleUnskippable == false) {
        g.setColor(0xffffff);
        g.drawString("0键跳过", screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
      }
    }
  }

  //显示剧情文字
  private void drawText(Graphics g) {
    // Only element 0 of the queue is drawn. textIsChars decides whether it is cast to char[] or
    // String, so a mismatch with the element's real kind would fail the cast.
    if (textActive) {
      if (textQueue.size() == 0) {
        return;
      }
      int width = textWidth;
      int height = 0;
      if (textIsChars) {
        char[] chars = (char[]) textQueue.elementAt(0);
        int length = chars.length;
        int color = textColor;
        for (int i = 0; i < length; i++) {
          // Positions past the end of colorIndexes, and entries of -1, keep the color of the
          // previous character.
          if (i < colorIndexes.length && colorIndexes[i] != -1) {
            color = SelectScene.textColors[colorIndexes[i]];
          }
          int line = i / charsPerLine; //当前第几行
          // 以下是确定居中的X坐标
          int rowX = (screenWidth >> 1) - charWidth * charsPerLine / 2;//先按整行确定居中X坐标
          if ((line) == (length / charsPerLine)) {//最后一行按剩余字数居中
            rowX = (screenWidth >> 1) - charWidth * (length % charsPerLine) / 2;
          }
          ResourceLoader.drawString(chars[i] + "", (rowX+ i % charsPerLine * charWidth), textY + 5 + line * (fontHeight + 1), 20, color, 2001);
        }
        // Rows round up: 30 characters at 14 per line give 2 + 1 = 3 rows, while 28 give exactly
        // 2. The 10 px adds 5 px of padding above and below the text.
        height = (length / charsPerLine + (length % charsPerLine == 0 ? 0 : 1)) * (fontHeight + 1) + 10;
      } else {
        // For a plain string, the box height comes from RandomUtil.lastHeight, read right after
        // drawWrapped.
        RandomUtil.drawWrapped((String) textQueue.elementAt(0), screenWidth >> 1, textY + 5, width - 6, screenHeight, 17, textColor, false, 2001);//显示文字
        height = RandomUtil.lastHeight + 10;
      }
      // The box is drawn after its text because its height is known only once the text has been
      // laid out.
      drawBox(textX, textY, width, height);
      // The next icon appears only for text that waits for a key (autoDelay 0). It is loaded on
      // first need and kept in SelectScene.nextIcon.
      if (textAutoDelay == 0) {
        if (SelectScene.nextIcon==null) {
          SelectScene.nextIcon=ResourceLoader.loadSprite("/ui/next.sprite","/ui/next.png");
        }
        SelectScene.nextIcon.update();
        SelectScene.nextIcon.paint(textX + width - 4, textY + height - 4, 2000);
      }
    }
  }

  //文字框
  public static void drawBox(int x, int y, int w, int h) {
    // The fill covers the area one pixel inside each edge, and the white frame is drawn on the
    // outer edge.
    ResourceLoader.fillBox((byte) 8, x + 1, y + 1, w - 2, h - 2, true, 0, -1728053248, 2000);
    RandomUtil.drawFrame(x, y, w, h, 0xffffff, -1);
  }

  //直接绘制图片,不经过绘制队列
  public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
    g.drawImage(img, x, y, anchor);
  }

  //清空按键状态
  public static void resetState() {
    keyState = 0;
  }

  //初始化字幕
  private void initSubtitle(int mode, String text) {
    // Mode 0 scrolls over the whole screen: text starts at y 300 inside a clip from y 20 that is
    // 280 tall. Any other mode uses the bottom quarter: the background and clip start at 240, text
    // starts at 315 and the clip is 75 tall. Lines are split to 240 - 6 = 234 px.
    if (mode == 0) {
      subtitleBackTop = 0;
      subtitleTop = 20;
      subtitleY = (short) (screenHeight - 20);
      subtitleHeight = (short) (screenHeight - 40);
    } else {
      subtitleBackTop = (short) (screenHeight * 3 / 4);
      subtitleTop = subtitleBackTop;
      subtitleY = (short) (screenHeight - 5);
      subtitleHeight = (short) (screenHeight / 4 - 5);
    }
    subtitleLines = new Vector();
    RandomUtil.splitLines(text, screenWidth - 6, subtitleLines);
  }

  /**
   * Only records the request. Any old player is stopped, freed and closed here, and the run thread
   * creates the new one on its next frame, but only while musicVolume is nonzero. A null or empty
   * path leaves the current music untouched. A loop value of -1 asks the player to repeat without
   * end.
   */
  public static void playMusic(String path, int loop) {
    if (path == null || path.equals("")) {
      return;
    }
    if (player != null) {
      try {
        if (player.getState() == Player.STARTED) {
          player.stop();
        }
        if (player.getState() == Player.PREFETCHED) {
          player.deallocate();
        }
        player.close();
        player = null;
      } catch (MediaException e) {
        e.printStackTrace();
      }
    }
    MainCanvas.musicPath = path;
    musicLoops = (byte) loop;
    musicPending = true;
  }

  /**
   * Continues a player left in place by stopMusic(false); errors are ignored.
   */
  public static void resumeMusic() {
    try {
      if (player != null) {
        player.start();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Volume 0 releases the player and sets musicVolume to 0, so later playMusic requests stay
   * pending until a nonzero volume arrives. A nonzero volume with no player yet marks music as
   * pending, so the run loop starts musicPath at this level.
   */
  public static void setMusicVolume(int volume) {
    if (volume != 0) {
      MainCanvas.musicVolume = (byte) volume;
      if (volumeControl != null) {
        volumeControl.setLevel(volume);
      } else {
        musicPending = true;
      }
    } else {
      stopMusic(true);
    }
  }

  /**
   * 停止播放音乐
   * @param release  true释放音频资源,false只暂停
   */
  public static void stopMusic(boolean release) {
    // With release, musicVolume is also reset to 0, which keeps the run loop from starting music
    // until setMusicVolume is called again. Without release the player is only stopped, so
    // resumeMusic can continue it. Either way, a start that has not happened yet is cancelled.
    // Exceptions are swallowed.
    try {
      if (player != null) {
        if (release) {
          if (player.getState() == Player.STARTED) {
            player.stop();
          }
          if (player.getState() == Player.PREFETCHED) {
            player.deallocate();
          }
          player.close();
          player = null;
          volumeControl = null;
          musicVolume = 0;
        } else {
          player.stop(); //暂停音乐
        }
      }
    } catch (Exception e) {
    }
    musicPending = false;
  }

  /**
   * 程序子线程执行,音频,大循环,按键重置
   */
  public void run() {
    // The loop ends only by returning after an exit request, once music has been released and
    // destroy has been called.
    while (true) {
      long startTime = System.currentTimeMillis();//本帧开始时间
      try {
        // If createPlayer or start throws, musicPending stays true and the next frame tries again;
        // musicPending is cleared only after every step succeeds.
        if (musicPending) {
          if (musicVolume != 0) {
            player =
                Manager.createPlayer(getClass().getResourceAsStream(musicPath),
                "audio/midi");
            player.setLoopCount(musicLoops);//设置播放器应播放特定媒体的次数
            player.start(); //开启音频
            volumeControl = (VolumeControl) player.getControl("VolumeControl");//设置音量
            volumeControl.setLevel(musicVolume);
            musicPending = false;
          }
        }
      } catch (MediaException e) {
        // A player that failed to start is closed before the next frame makes another.
        if (player != null) {
          player.close();
          player = null;
        }
      } catch (IOException e) {
      }
      update(); //更新游戏逻辑
      repaint(); //重绘
      // The frame is painted before the next update changes the scene stack.
      serviceRepaints();
      frameTime = System.currentTimeMillis() - startTime; //本帧耗时
      // A frame that overruns frameDelay goes straight on without sleeping.
      if (frameTime < frameDelay) {
        try {
          sleepTime = frameDelay - frameTime;//睡眠时间=帧时间-本帧耗时
          Thread.sleep(sleepTime);//睡眠
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      } else if (frameTime > frameDelay) {
      }

      // When ticking is enabled, exit is checked again after tick, so an exit requested during
      // tick is still handled in this pass.
      if (BeginMidlet.tickEnabled) {
        if (BeginMidlet.exiting) {
          yieldThread();//当前线程释放cpu资源
        }
        BeginMidlet.getInstance().tick();
        if (BeginMidlet.exiting) {
          stopMusic(true);
          BeginMidlet.getInstance().destroy();
          return;
        }
      } else {
        if (BeginMidlet.exiting) {
          stopMusic(true);
          yieldThread();//当前线程释放cpu资源
          BeginMidlet.getInstance().destroy();
          return;
        }
      }
    }
  }

  /**
   * Tests without clearing, so the same press is seen again on later frames. consumeKey clears the
   * bits instead, so a press is handled once.
   */
  public static boolean isKeyDown(int keyCode) {
    return ((keyState & keyCode) != 0);
  }

  /**
   * -1 ^ keyCode equals ~keyCode. If several bits are passed together, any one of them counts:
   * 0x40 | 0x20000 returns true if either is set, and both are cleared.
   */
  public static boolean consumeKey(int keyCode) {
    boolean down = ((keyState & keyCode) != 0);
    keyState &= (-1 ^ keyCode);
    return down;
  }

  /**
   * True when some mapped bit is set, as in 0x2 or 0x3 (another key still held after a release).
   * False for 0 and for the released-only state 0x1.
   */
  public static boolean anyKeyHeld() {
    if (keyState != 0x1 && keyState != 0) {
      return true;
    }
    return false;
  }

  /**
   * Only exactly 0x1 counts, so the state 0 left by resetState or by pause handling does not read
   * as released.
   */
  public static boolean allKeysReleased() {
    return keyState == 0x1;
  }

  //按键按下
  public void keyPressed(int keyCode) {
    // The search stops before index 0, which holds the count, and takes the highest matching
    // index. Indices of 20 and more wrap: index 21 sets 1 << 1 = 0x2, the same bit as index 1. An
    // unmapped key still clears bit 0.
    keyState &= ~1;
    for (int i = keyCodes.length - 1; i > 0; i--) {
      if (keyCodes[i] == keyCode) {
        keyState |= 1 << (i % 20);
        break;
      }
    }
  }

  //按键抬起
  public void keyReleased(int keyCode) {
    // Sets bit 0 and clears the key's bit, found as in keyPressed. With two keys held, releasing
    // one leaves the other's bit set.
    keyState |= 1;
    for (int i = keyCodes.length - 1; i > 0; i--) {
      if (keyCodes[i] == keyCode) {
        keyState &= (-1 ^ (1 << (i % 20)));
        break;
      }
    }
  }

  // 运行处理方法
  public void update() {
    // While paused, only the pause countdown runs. textWaitTime counts frames here, so the pause
    // text's 5 reaches -1 on the sixth paused frame, and after that any held key resumes the game.
    // Resuming drops the pause message through nextText and clears keyState.
    if (BeginMidlet.paused) {
      textWaitTime--;// 时间减少
      if (textWaitTime < 0) {// 时间小于0
        if (anyKeyHeld()) { //有按键输入
          BeginMidlet.paused = false;
          resumeMusic();// 启动音乐
          nextText(); //下一行文字
          keyState = 0;
        }
      }
      return;
    }

    tickScripts();
    // Scenes are frozen while an effect runs. The loop goes from the bottom of the stack up, and
    // only index 0, the newest scene, reads input, and not while the select box is open, because
    // the box reads input itself below.
    if (EffectScene.done) {
      for (int i = sceneStack.size() - 1; i >= 0; i--) {
        BaseScene s = (BaseScene) sceneStack.elementAt(i);
        if (s.active) {
          s.update();
        }
        if (i == 0) {
          if (s.focusable && !SelectScene.isOpen) {
            s.onInput();
          }
        }
      }
    }
    // Counts only unpaused updates.
    frameCount++;
    if (textActive) {
      updateTimedText();// 文字自动跳转
    }
    if (SelectScene.isOpen) {
      selectScene.refresh();
      selectScene.onInput();
    }
  }

  //文字自动跳转时间控制
  public static void updateTimedText() {
    // With autoDelay 0, the text waits for a key: once textWaitTime ms have passed, a set 0x40 or
    // 0x20000 bit advances it. With a nonzero autoDelay, the text moves on after that many ms, and
    // a key can still advance it earlier once textWaitTime has passed; toCue uses 2000 and 500.
    if (textAutoDelay != 0
        && System.currentTimeMillis() - textStartTime >= textAutoDelay) { //经过自动切换时间后跳到下一行文字
      textStartTime = System.currentTimeMillis();
      nextText();
    } else if (System.currentTimeMillis() - textStartTime >= textWaitTime
        && consumeKey(0x40 | 0x20000)) {// 超过等待时间且按下翻页键
      textStartTime = System.currentTimeMillis();
      nextText();
    }
  }

  public static void removeScene(BaseScene bs) {
    sceneStack.removeElement(bs); //移除场景
  }

  /**
   * Removing the scene first keeps each scene in the stack at most once. It lands at index 0,
   * where it takes input and is painted last.
   */
  public static void pushScene(BaseScene bs) {
    if (sceneStack.contains(bs)) {
      sceneStack.removeElement(bs);
    }
    sceneStack.insertElementAt(bs, 0);
  }

  public static boolean hasScene(BaseScene bs) {
    return sceneStack.contains(bs);//判断集合是否存在该对象
  }

  //当前线程释放cpu资源
  public void yieldThread() {
    Thread.yield(); //当前线程释放cpu资源
  }

  //开启切换效果
  public void showEffect(int type) {
    // The effect object is reused and restarted with type and 8. Input stays paused until paint
    // sees the effect done, and paint calls resumeInput only when a toEffect script is waiting.
    if (effectScene == null) {
      effectScene = new EffectScene();
    }
    effectScene.start(type, 8);
    pauseInput();
  }

  //打开笔记面板
  public static void showNote() {
    // The pauseInput here is undone when the note scene reports its event to onSceneEvent.
    noteScene.enter();
    pauseInput();//按键冻结
    pushScene(noteScene);//显示笔记面板场景对象
  }

  /**
   * 打开购买菜单
   * @param types 商品类型，每个字符一个类型数字
   */
  public static void showBuyMenu(String types, int minTier, int maxTier) {
    // The buy screen is set up before showNote enters and pushes the note scene.
    noteScene.openBuyScreen(types, minTier, maxTier);
    showNote();
  }

  //打开出售菜单
  public static void showSellMenu() {
    noteScene.openSellScreen();
    showNote();
  }

  //清空场景堆栈
  public static void resetSceneStack() {
    // Replaces the vector instead of clearing it; showMenu then pushes the menu as the only scene.
    sceneStack = new Vector();
  }

  /**
   * The look mark set here is cleared when the select box reports code 1. The box opens in mode 1
   * with the given time limit, any open map dialog is closed, and input stays paused until the
   * box's event arrives.
   */
  public void selectOption(String text, int actorId, int lookFrame,
      boolean centerText, int limitTime) {
    // A non-negative actorId goes to setNpcLook. A negative one goes to setEnemyLook with its
    // magnitude, so -3 becomes 3.
    if (actorId != -1) {
      lookPending = true;
      lookActorId = (short) actorId;
      if (lookActorId >= 0) {
        mapScene.setNpcLook(lookActorId, lookFrame, -1);
      } else {
        mapScene.setEnemyLook(-lookActorId, lookFrame, -1);
      }
    } else {
      lookPending = false;
    }
    selectScene.show(1, text, centerText, limitTime);
    GameScene.closeDialog();
    pauseInput();
  }

  public void showLogo() {
    // The logo scene is created lazily and released after a lastLogoSceneId event, so a later call
    // builds a new one.
    if (logoScene == null) {
      logoScene = new LogoScene(screenWidth, screenWidth);
      logoScene.setId(logoSceneId);
      logoScene.setListener(this);
    }
    pushScene(logoScene);
  }

  public static void showMap(ScriptReader c) {
    // Each time the map comes up, its draw list is rebuilt and the default 80 ms frame time is
    // restored.
    GameScene.isTipShown = true;
    GameScene.rebuildDrawList(GameScene.canAttackEnemy);
    pushScene(mapScene);
    frameDelay = 80;
  }

  public void showMenu() {
    // On the first call the menu scene is created and registered; later calls reset RandomUtil
    // instead. The stack is reset afterwards, so the menu is the only scene.
    if (menuScene == null) {
      menuScene = new MainMenu(screenWidth, screenWidth);
      menuScene.setId(menuSceneId);
      menuScene.setListener(this);
      sceneManager.register(menuScene, "menu");
    } else {
      RandomUtil.reset();
    }
    playMusic("/music/menu.mid", -1);
    menuScene.enter();
    resetSceneStack();
    pushScene(menuScene);
  }

  /**
   * Routes by sceneId. Each branch resumes the script suspended for that scene, and the select-box
   * and note branches also call resumeInput to end the pause begun by selectOption, showNote or
   * showNoteMenuBack.
   */
  public void onSceneEvent(int sceneId, int code, int value, String text) {//场景事件处理
    if (sceneId == logoSceneId) {
      // For logoSceneId the script is resumed but kept, so later logo steps can suspend it again.
      // lastLogoSceneId also drops the script, frees the logo scene and clears the resource cache.
      if (logoScript != null) {
        logoScript.setRunning(true);
      }
    } else if (sceneId == lastLogoSceneId) {
      if (logoScript != null) {
        logoScript.setRunning(true);
        logoScript = null;
      }
      removeScene(logoScene);
      logoScene.release();
      logoScene = null;
      ResourceLoader.clearCache();
    } else if (sceneId == menuSceneId) {
      noteScene.onPause();
      // The note scene's onPause runs for every menu event; only code 0 takes the menu off the
      // stack.
      if (code == 0) {
        removeScene(menuScene);
      }
    } else if (sceneId == selectSceneId) {
      if (effectScript != null) {
        effectScript.setRunning(true);
      }
    } else if (sceneId == selectBoxSceneId) {
      if (selectScript != null) {
        selectScript.setRunning(true);
        selectScript = null;
      }
      // Code 1 removes the look mark set by selectOption (frame -1). Any other code stores the
      // chosen value for getSelect.
      if (code == 1) {
        if (lookPending == true) {
          if (lookActorId >= 0) {
            mapScene.setNpcLook(lookActorId, -1, 0);
          } else {
            mapScene.setEnemyLook(-lookActorId, -1, 0);
          }
          lookPending = false;
        }
      } else {
        selectResult = (short) value;
      }
      resumeInput();
    } else if (sceneId == noteSceneId) {
      // The note scene always hands back to the map: it is removed, and the map is pushed on top
      // and activated. Code 1 then opens the main menu, and code 12 resumes the script held by
      // toBuyMenu or toSellMenu.
      removeScene(noteScene);
      pushScene(mapScene);
      mapScene.active = true;
      noteScene.clearState();

      if (code == 1) {
        showMenu();
      } else {
        if (code == 12) {
          if (menuScript != null) {
            menuScript.setRunning(true);
            menuScript = null;
          }
        }
      }
      resumeInput();
    }
  }

  public void initGame() {
    // note12 first: it sets the extra slots (none without it) that resetInventory adds a row to.
    Item.extraSlots = 0;
    NoteScreen.loadGame();
    Item.resetInventory();
    // The quick keys held items of the bag just emptied.
    for (int i = 0; i < GameScene.quickKeyTypes.length; i++) {
      GameScene.clearQuickKey(i);
    }
    mapScene.addNewNpc();
    GameScene.resetLabels();
    GameScene.hasTutorial = true;
    GameScene.isLoading = true;
    GameScene.isSaving = true;
    GameScene.isBattle = true;
  }

  //执行脚本命令
  public void runScript(ScriptReader c, String cmd) {
    // The general command set is tried first. After that, names containing "Logo" go only to the
    // logo handler and names containing "Menu" only to the menu handler; any other name tries the
    // item handler and then the value handler. An unmatched name does nothing.
    if (handleScriptCommand(c, cmd)) {
      return;
    }

    if (cmd.indexOf("Logo") != -1) {
      if (handleLogoCommand(c, cmd)) {
        return;
      }
    } else if (cmd.indexOf("Menu") != -1) {
      if (handleMenuCommand(c, cmd)) {
        return;
      }
    } else {
      if (handleItemCommand(c, cmd)) {
        return;
      }
      if (handleValueCommand(c, cmd)) {
        return;
      }
    }
  }

  //脚本命令处理方法
  private boolean handleScriptCommand(ScriptReader c, String cmd) {
    if (cmd.equals("say")) {
      // With speech switched off in the config, the command is swallowed and the script keeps
      // running without its arguments being read.
      if (!RandomUtil.sayEnabled) {
        return true;
      }
      selectScript = c;
      selectScript.setRunning(false);
      // Script arguments are read in this order: limitTime, lookFrame, one ignored int, then the
      // text. With no actor given, lookFrame goes unused (the scripts put the speaker's NPC id
      // there).
      int limitTime = c.readInt();
      int lookFrame = c.readInt();
      c.readInt();
      selectOption(c.readString(), -1, lookFrame, false, limitTime);
    } else if (cmd.equals("return")) {
      if (mapScene != null) {
        mapScene.reset();
      }
    } else if (cmd.equals("showMap")) {
      showMap(c);
    } else if (cmd.equals("toSelect")) {
      // The script waits until the select box reports; getSelect then reads the chosen value from
      // selectResult.
      selectScript = c;
      selectScript.setRunning(false);
      selectScene.showChoices(c.readString(), 2);
    } else if (cmd.equals("toSelectSay")) {
      selectScript = c;
      selectScript.setRunning(false);
      String title = c.readString();
      String content = c.readString();

      // The text box opens first, and the choices are shown over it in mode 3.
      selectOption(content, -1, 0, false, 0);
      selectScene.showChoices(title, 3);
    } else if (cmd.equals("getSelect")) {
      c.returnInt(selectResult);
    } else if (cmd.equals("toEffect")) {
      effectScript = c;
      effectScript.setRunning(false);
      showEffect(c.readInt());
    } else if (cmd.equals("clearScript")) {
      RandomUtil.clearScript(c);
    } else if (cmd.equals("initGame")) {
      initGame();
    } else if (cmd.equals("loadMusic")) {
      playMusic(c.readString(), -1);
    } else if (cmd.equals("gameExit")) {
      BeginMidlet.getInstance();
      BeginMidlet.exit();//退出游戏
    } else if (cmd.equals("toHint")) {
      // Arguments are read as autoAdvance, waitTime, autoDelay, text. Without autoAdvance, the
      // script waits in cueScript until nextText removes a text.
      boolean autoAdvance = c.readBoolean();
      int waitTime = c.readInt();
      int autoDelay = c.readInt();
      pushText(c.readString(), autoDelay, waitTime);
      if (!autoAdvance) {
        c.setRunning(false);
        cueScript = c;
      }
    } else if (cmd.equals("toCue")) {
      // A script still waiting from an earlier cue is released first, so only the newest cue holds
      // its script. The text advances by itself after 2000 ms, or by key after 500 ms.
      pushText(c.readString(), 2000, 500);
      c.setRunning(false);
      if (cueScript != null) {
        cueScript.setRunning(true);
      }
      cueScript = c;
    } else if (cmd.equals("toColorCue")) {
      int waitTime = c.readInt();
      int autoDelay = c.readInt();
      pushColorText(c.readString(), autoDelay, waitTime);
      c.setRunning(false);
      cueScript = c;
    } else if (cmd.equals("subtitles")) {
      // Arguments are read as text, autoAdvance, mode, unskippable. Without autoAdvance,
      // drawSubtitles resumes the script when the scroll ends.
      String text = c.readString();
      boolean autoAdvance = c.readBoolean();
      int mode = c.readInt();
      initSubtitle(mode, text);
      subtitleActive = true;
      subtitleUnskippable = c.readBoolean();
      if (!autoAdvance) {
        subtitleScript = c;
        subtitleScript.setRunning(false);
      }
    } else if (cmd.equals("gameKey")) {
      // Fakes one press for the map. keyState becomes 0x1, keyPressed sets only that key's bit,
      // the map handles it, and keyState returns to 0x1 so the key does not stay held. keyIndex
      // indexes keyCodes directly.
      int keyIndex = c.readInt();//按键序号
      keyState = 0x1;
      keyPressed(keyCodes[keyIndex]);
      mapScene.handleInput();
      keyState = 0x1;
    } else if (cmd.equals("randomNum")) {
      int min = c.readInt();
      int max = c.readInt();
      // RandomUtil.random takes max before min.
      c.returnInt(RandomUtil.random(max, min));
    } else if (cmd.equals("isbbx")) {
      // These queries return fixed answers.
      c.returnBoolean(true);
    } else if (cmd.equals("isMID")) {
      c.returnBoolean(false);
    } else if (cmd.equals("isTouch")) {
      c.returnBoolean(false);
    } else if (cmd.equals("getModel")) {
      c.returnInt(0);
    } else if (cmd.equals("print")) {
      System.out.println("标签---   " + c.readString());
    } else {
      return false;
    }
    return true;
  }

  /**
   * Command names pair with Item fields exactly as written here; for example, setMoneyMultiple
   * writes Item.skillType. Each setter saves the game at once.
   */
  private boolean handleValueCommand(ScriptReader c, String cmd) {
    if (cmd.equals("setMoneyMultiple")) {
      Item.skillType = (byte) c.readInt();
      NoteScreen.saveGame();
    } else if (cmd.equals("setExpMultiple")) {
      Item.weaponType = (byte) c.readInt();
      NoteScreen.saveGame();
    } else if (cmd.equals("getMoneyMultiple")) {
      c.returnInt(Item.skillType);
    } else if (cmd.equals("getExpMultiple")) {
      c.returnInt(Item.weaponType);
    } else if (cmd.equals("setDropMultiple")) {
      Item.physicType = (byte) c.readInt();
      NoteScreen.saveGame();
    } else if (cmd.equals("getDropMultiple")) {
      c.returnInt(Item.physicType);
    } else if (cmd.equals("getMoneyMax")) {
      c.returnInt(Item.goldLimit);
    } else if (cmd.equals("getEquipMax")) {
      c.returnBoolean(Item.changed);
    } else if (cmd.equals("setEquipMax")) {
      Item.changed = c.readBoolean();
      NoteScreen.saveGame();
    } else if (cmd.equals("getRevert")) {
      c.returnBoolean(Item.dirty);
    } else if (cmd.equals("setRevert")) {
      Item.dirty = c.readBoolean();
      NoteScreen.saveGame();
    } else if (cmd.equals("getNum")) {
      c.returnInt(99999);
    } else if (cmd.equals("moneyIsMax")) {
      // True once gold reaches or passes goldLimit.
      c.returnBoolean(Item.gold >= Item.goldLimit);
    } else {
      return false;
    }
    return true;
  }

  /**
   * The string read by toMenu is stored in MainMenu.startScript before the menu is shown.
   */
  private boolean handleMenuCommand(ScriptReader c, String cmd) {
    if (cmd.equals("toMenu")) {
      MainMenu.startScript = c.readString();
      showMenu();
    } else if (cmd.equals("toPropMenu")) {
      showNote();
      noteScene.openMenu(2);
    } else if (cmd.equals("toEquipMenu")) {
      showNote();
      noteScene.openMenu(1);
    } else if (cmd.equals("toSkillMenu")) {
      showNote();
      noteScene.openMenu(2);
    } else if (cmd.equals("toBuyMenu")) {
      // Arguments are read as skipWait, maxTier, minTier, types. Without skipWait, the script is
      // suspended until the note scene reports code 12.
      boolean skipWait = c.readBoolean();
      int maxTier = c.readInt();
      int minTier = c.readInt();
      showBuyMenu(c.readString(), minTier, maxTier);
      if (skipWait) {
        menuScript = null;
      } else {
        menuScript = c;
        menuScript.setRunning(false);
      }
    } else if (cmd.equals("toSellMenu")) {
      boolean skipWait = c.readBoolean();
      showSellMenu();
      if (skipWait == true) {
        menuScript = null;
      } else {
        menuScript = c;
        menuScript.setRunning(false);
      }
    } else if (cmd.equals("toNoteMenu")) {
      showNoteMenuBack(false);
    } else if (cmd.equals("removeMenu")) {
      removeScene(noteScene);
      noteScene.clearState();
    } else if (cmd.equals("setMenuKey")) {
      // Works like gameKey but for the note scene: input is enabled and holdTicks zeroed before
      // the faked press is handled.
      int keyIndex = c.readInt();
      keyState = 0x1;
      NoteScreen.inputEnabled = true;
      keyPressed(keyCodes[keyIndex]);
      noteScene.holdTicks = 0;
      noteScene.handleInput();
      keyState = 0x1;
    } else if (cmd.equals("isMenuBack")) {
      // Sets whether the note scene accepts input from the value the script supplies.
      NoteScreen.inputEnabled = c.readBoolean();
    } else {
      return false;
    }
    return true;
  }

  private boolean handleItemCommand(ScriptReader c, String cmd) {
    if (cmd.equals("addProp")) {
      // Arguments are read as copies, id, type. Each copy goes through Item.buyCopy: successes
      // trigger GameScene.onEffect and are counted, failures go to NoteScreen.placeItem. The
      // script gets the count, so 3 copies with one failure return 2.
      int copies = c.readInt();
      int itemId = c.readInt();
      int itemType = c.readInt();
      Item baseItem = Item.createItem(itemType, itemId);
      int count = 0;
      for (int i = 0; i < copies; i++) {
        if (Item.buyCopy(baseItem)) {
          GameScene.onEffect(baseItem, true);
          count++;
        } else {
          NoteScreen.placeItem(baseItem);
        }
      }
      c.returnInt(count);
    } else if (cmd.equals("removeProp")) {
      // Arguments are read as count, id, type and passed on in reverse order.
      int count = c.readInt();
      int itemId = c.readInt();
      int itemType = c.readInt();
      Item.removeItems(itemType, itemId, count);
    } else if (cmd.equals("wearEquip")) {
      int count = c.readInt();
      int itemId = c.readInt();
      int itemType = c.readInt();
      // The item type also serves as the equip slot.
      Item equipmentItem = Item.createItemFrom(itemType, itemId, count);
      Item.equip(GameScene.player, itemType, equipmentItem);
    } else if (cmd.equals("doffEquip")) {
      int slot = c.readInt();
      // The slot's item goes back into the bag before the slot is emptied.
      Item.addToInventory(Item.equippedItems[slot], 1);
      Item.equip(GameScene.player, slot, null);
    } else if (cmd.equals("addEquip")) {
      int count = c.readInt();
      int itemId = c.readInt();
      int itemType = c.readInt();
      Item equipmentItem = Item.createItemFrom(itemType, itemId, count);
      // An item the bag refuses is handed to placeItem.
      if (!Item.addToInventory(equipmentItem, 1)) {
        NoteScreen.placeItem(equipmentItem);
      }
    } else if (cmd.equals("addMoney")) {
      Item.addGold(c.readInt());
    } else if (cmd.equals("minusMoney")) {
      Item.addGold(-c.readInt());
    } else if (cmd.equals("getMoney")) {
      c.returnInt(Item.gold);
    } else if (cmd.equals("isPropFull")) {
      c.returnBoolean(Item.isFull());
    } else if (cmd.equals("getPropSurplus")) {
      c.returnBoolean(Item.isGroupFull(c.readInt()));
    } else if (cmd.equals("getPropNum")) {
      int itemId = c.readInt();
      int itemType = c.readInt();
      c.returnInt(Item.countItems(itemType, itemId));
    } else if (cmd.equals("isHaveProp")) {
      // Searches the bag group first, then the equip slots for that group: from group (or group +
      // 1 when group > 0) up to group + 2, capped at equippedItems.length. So group 0 checks slots
      // 0 and 1, group 1 only slot 2, and group 2 only slot 3.
      int id = c.readInt();
      int group = c.readInt();
      for (int i = 0; i < Item.inventory[group].length; i++) {
        if (Item.inventory[group][i] != null) {
          if (Item.inventory[group][i].id == id) {
            c.returnBoolean(true);
            return true;
          }
        }
      }
      int endSlot = group + 2;
      if (group > 0) {
        group++;
      }
      endSlot = Math.min(endSlot, Item.equippedItems.length);
      for (int slot = group; slot < endSlot; slot++) {
        if (Item.equippedItems[slot] != null) {
          if (Item.equippedItems[slot].id == id) {
            c.returnBoolean(true);
            return true;
          }
        }
      }
      c.returnBoolean(false);
    } else if (cmd.equals("getEquipLevel")) {
      // Uses the same search as isHaveProp, returning the first match's level, or 0 when nothing
      // matches.
      int id = c.readInt();
      int group = c.readInt();
      for (int i = 0; i < Item.inventory[group].length; i++) {
        if (Item.inventory[group][i] != null) {
          if (Item.inventory[group][i].id == id) {
            c.returnInt(Item.inventory[group][i].level);
            return true;
          }
        }
      }
      int endSlot = group + 2;
      if (group > 0) {
        group++;
      }
      endSlot = Math.min(endSlot, Item.equippedItems.length);
      for (int slot = group; slot < endSlot; slot++) {
        if (Item.equippedItems[slot] != null) {
          if (Item.equippedItems[slot].id == id) {
            c.returnInt(Item.equippedItems[slot].level);
            return true;
          }
        }
      }
      c.returnInt(0);
    } else if (cmd.equals("getWearEquip")) {
      // An empty slot returns 0.
      int slot = c.readInt();
      if (Item.equippedItems[slot] != null) {
        c.returnInt(Item.equippedItems[slot].id);
        return true;
      }
      c.returnInt(0);
    } else if (cmd.equals("getPropRow")) {
      // Rows hold 6 slots, so 12 extra slots report 2 rows.
      c.returnInt(Item.extraSlots / 6);
    } else if (cmd.equals("enlargeProp")) {
      Item.expandInventory(c.readInt());
      NoteScreen.saveGame();
    } else if (cmd.equals("getInitPropRow")) {
      c.returnInt(Item.slotsPerType / 6);
    } else if (cmd.equals("addInitPropRow")) {
      // Raises the base slots per type by 6 per row, then expands the bag by the same number of
      // rows.
      int row = c.readInt();
      Item.slotsPerType += row * 6;
      Item.expandInventory(row);
      NoteScreen.saveGame();
    } else {
      return false;
    }
    return true;
  }

  //logo脚本命令处理方法
  private boolean handleLogoCommand(ScriptReader c, String cmd) {
    // Each add command sets the scene id from the script, adds one element and suspends the script
    // until onSceneEvent resumes it. onSceneEvent tells logoSceneId apart from lastLogoSceneId.
    if (cmd.equals("addSpriteLogo")) {
      logoScene.setId(c.readInt());
      String imagePath = c.readString();
      String spritePath = c.readString();
      logoScene.addSprite(ResourceLoader.loadSprite(spritePath, imagePath), screenWidth / 2, screenHeight / 2 + 25);
      c.setRunning(false);
      logoScript = c;
      // runScript does nothing more in the Logo branch, so returning false here has the same
      // outcome as returning true.
      return false;
    }
    if (cmd.equals("addImageLogo")) {
      logoScene.setId(c.readInt()); // 场景号码
      int waitTime = c.readInt(); // 停留时间
      String path = c.readString(); //图片路径
      logoScene.addImage(ResourceLoader.loadImage(path), screenWidth / 2,
          screenHeight / 2, waitTime);
      c.setRunning(false); //暂停脚本
      logoScript = c;
    } else if (cmd.equals("addMusicLogo")) {
      logoScene.setId(c.readInt());
      logoScene.addMusic();
      c.setRunning(false);
      logoScript = c;
    } else if (cmd.equals("setLogoBgColor")) {
      int r = c.readInt();
      int g = c.readInt();
      int b = c.readInt();
      // Read as r, g, b and passed to setBackground as b, g, r.
      logoScene.setBackground(b, g, r);
    } else if (cmd.equals("addGJLogo")) {
      // Uses the fixed logoSceneId instead of an id from the script.
      logoScene.setId(logoSceneId);
      logoScene.addGjLogo();
      c.setRunning(false);
      logoScript = c;
    } else if (cmd.equals("toLogo")) {
      // Keeps the script without suspending it, then shows the logo scene.
      logoScript = c;
      showLogo();
    } else {
      return false;
    }
    return true;
  }

  /**
   * Does nothing when the note scene is already on the stack, so it is not entered or pushed a
   * second time.
   */
  public static void showNoteMenuBack(boolean back) {
    if (!sceneStack.contains(noteScene)) {
      noteScene.enter();
      noteScene.openNoteList(back);
      pushScene(noteScene);
      pauseInput();
    }
  }

  /**
   * 添加文字
   * @param text 文本
   * @param autoDelay 自动切换间隔时间
   * @param waitTime 可按键切换前的等待时间
   */
  public static void pushText(String text, int autoDelay, int waitTime) {
    // A text equal to the last queued one is skipped only when at least two are queued; with one
    // queued, a duplicate is still added. The timing values are shared by the whole queue, so each
    // call also resets them for the text currently shown.
    int size = textQueue.size();//当前文本序号
    if (size > 1
        && text.equals(textQueue.elementAt(size - 1))) {
      return;
    }
    textActive = true;
    // Queued behind other texts, it leaves the kind of the one shown.
    textIsChars = size > 0 && textIsChars;
    textQueue.addElement(text);
    textStartTime = System.currentTimeMillis();//开始时间
    textAutoDelay = autoDelay;//自动延迟间隔时间
    textWaitTime = waitTime;
  }

  public static void pushColorText(String text, int autoDelay, int waitTime) {
    // parseColors returns the plain characters and fills colorVector with color indexes. Entries
    // of -1 take the last color seen, so a color carries forward until the next mark: [-1, 2, -1,
    // -1, 4] becomes [-1, 2, 2, 2, 4].
    Vector colorVector = new Vector();
    StringBuffer sb = SelectScene.parseColors(text, colorVector);
    colorIndexes = new byte[colorVector.size()];
    byte color = -1;
    for (int i = 0; i < colorIndexes.length; i++) {
      colorIndexes[i] = ((Integer) colorVector.elementAt(i)).byteValue();
      if (colorIndexes[i] != -1) {
        color = colorIndexes[i];
      } else {
        colorIndexes[i] = color;
      }
    }
    char[] chars = sb.toString().toCharArray();
    textQueue.addElement(chars);
    // The number of characters that fit in the box's inner width of 176 - 6 px.
    charsPerLine = (byte) ((textWidth - 6) / charWidth);
    // The flag turns on when this text is the only one queued; behind other texts, it keeps the
    // kind of the text being shown.
    textIsChars = textQueue.size() == 1 || textIsChars;
    textActive = true;
    textStartTime = System.currentTimeMillis();
    textAutoDelay = autoDelay;
    textWaitTime = waitTime;
  }

  /**
   * 下一行文字
   */
  public static void nextText() {
    // The kind of the text that comes up next.
    textIsChars = textQueue.size() > 1 && textQueue.elementAt(1) instanceof char[];
    // Removing the last text hides the box. A script waiting in cueScript resumes even if the
    // queue was already empty.
    if (textQueue.size() > 0) {
      textQueue.removeElementAt(0);
      if (textQueue.size() == 0) {
        textActive = false;
      }
    }
    if (cueScript != null) {
      cueScript.setRunning(true);
      cueScript = null;
    }
  }

  /**
   * Nested calls do nothing, so savedCombatEnabled keeps the value from before the first pause,
   * and one resumeInput restores it however many pauses came before.
   */
  public static void pauseInput() {
    if (!inputPaused) {
      savedCombatEnabled = GameScene.combatEnabled;//暂存地图战斗开关
      GameScene.combatEnabled = false;
      inputPaused = true;
    }
  }

  public static void resumeInput() {
    if (inputPaused) {
      GameScene.combatEnabled = savedCombatEnabled;//恢复地图战斗开关
      inputPaused = false;
    }
  }

  /**
   * hintHeight is the line count, rounded up, times fontHeight + 1. If charWidth were 12, 20
   * characters would take 240 px, which over a 170-px line gives 1 full line plus a remainder, so
   * 2 lines.
   */
  public static void showHint(String text, int type) {
    hintType = (byte) type;
    hintText = text;
    int textPixels = charWidth * text.length();
    hintHeight = (short) ((textPixels / (textWidth - 6) + (textPixels % (textWidth - 6) == 0 ? 0 : 1)) * (fontHeight + 1));
    hintActive = true;
    pauseInput();
  }

  /**
   * With resume false, input stays paused after the hint closes.
   */
  public static void hideHint(boolean resume) {
    hintActive = false;
    hintType = 0;
    hintText = null;
    if (resume) {
      resumeInput();
    }
  }

  public static void drawHint(Graphics g) {
    if (!hintActive) {
      return;
    }
    int width = textWidth;
    // The extra fontHeight + 4 leaves a row at the bottom of the box for two 14x15 images at its
    // corners, cut side by side from the same resource at x 0 and x 14.
    int height = hintHeight + 10 + fontHeight + 4;
    drawBox(textX, textY, width, height);
    RandomUtil.drawWrapped(hintText, screenWidth / 2, textY + 5, width - 6, 17, 0xffffff);
    ResourceLoader.drawImageRegion(105, textX + 5, textY + height - 3, 0, 0, 14, 15,
        Graphics.LEFT | Graphics.BOTTOM);
    ResourceLoader.drawImageRegion(105, textX + width - 5, textY + height - 3, 14, 0, 14, 15,
        Graphics.RIGHT | Graphics.BOTTOM);
  }
}
