import java.awt.Graphics2D;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.CommandUI;

/**
 * Starts ChessMidlet in MicroEmulator, headless, once per JVM and drives its real screens the way
 * a user does: keys, taps and soft commands, each run on the emulator's event thread. Squares are
 * named as on a chess board ("e2"), with the upper-case side on ranks 1 and 2.
 */
class Phone
{
   static ChessMidlet midlet;
   static Display display;
   static DisplayAccess access;
   /** The game screen, which is also the splash screen the MIDlet starts on. */
   static ChessCanvas game;

   static void start() throws Exception
   {
      start("org/microemu/device/default/device.xml");
   }

   /** Starts the MIDlet on the phone that this device descriptor, a class path resource, names. */
   static synchronized void start(String device) throws Exception
   {
      if (midlet != null) return;
      System.setProperty("microedition.locale", "en-US");
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--device", device,
         "ChessMidlet", "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF"});
      midlet = (ChessMidlet) MIDletBridge.getCurrentMIDlet();
      display = Display.getDisplay(midlet);
      access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
      for (int i = 0; (i < 100) && !(current() instanceof ChessCanvas); i++) Thread.sleep(50);
      game = (ChessCanvas) current();
   }

   /** Runs an action on the event thread, after the events queued before it, and rethrows. */
   static void run(final Runnable action)
   {
      final Throwable[] failure = new Throwable[1];
      final CountDownLatch done = new CountDownLatch(1);
      display.callSerially(() ->
      {
         try { action.run(); }
         catch (Throwable t) { failure[0] = t; }
         done.countDown();
      });
      try
      {
         if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError("the event thread stopped");
      }
      catch (InterruptedException e) { throw new RuntimeException(e); }
      if (failure[0] != null) throw new RuntimeException(failure[0]);
   }

   /** The screen shown now, once the screen changes already asked for have taken effect. */
   static Displayable current()
   {
      run(() -> {});
      return display.getCurrent();
   }

   static void key(final int... keyCodes)
   {
      for (final int keyCode : keyCodes)
      {
         final Displayable screen = current();
         run(() ->
         {
            if (screen instanceof ItemListCanvas) ((ItemListCanvas) screen).keyPressed(keyCode);
            else ((ChessCanvas) screen).keyPressed(keyCode);
         });
      }
   }

   /** A tap: pressed and released at the same point of the screen shown now. */
   static void tap(final int x, final int y)
   {
      final Displayable screen = current();
      run(() ->
      {
         if (screen instanceof ItemListCanvas)
         {
            ((ItemListCanvas) screen).pointerPressed(x, y);
            ((ItemListCanvas) screen).pointerReleased(x, y);
         }
         else ((ChessCanvas) screen).pointerPressed(x, y);
      });
   }

   /** The soft command with this label on the screen shown now, or null. */
   static Command find(String label)
   {
      current();
      Vector commands = access.getCurrentUI().getCommandsUI();
      for (int i = 0; i < commands.size(); i++)
         if (((CommandUI) commands.elementAt(i)).getCommand().getLabel().equals(label))
            return ((CommandUI) commands.elementAt(i)).getCommand();
      return null;
   }

   /** Fires the soft command with this label on the screen shown now. */
   static void command(String label)
   {
      final Displayable screen = current();
      final Command command = find(label);
      if (command == null) throw new AssertionError("no command " + label + " on " + screen);
      run(() -> access.commandAction(command, screen));
   }

   /** Every string the screen draws, a line each, in the order it draws them. */
   static String text(final Canvas screen)
   {
      final StringBuffer text = new StringBuffer();
      final J2SEMutableImage image = new J2SEMutableImage(screen.getWidth(), screen.getHeight());
      final Graphics2D awt = (Graphics2D) image.getImage().getGraphics();
      awt.setClip(0, 0, screen.getWidth(), screen.getHeight());
      final Graphics graphics = new J2SEDisplayGraphics(awt, image)
      {
         public void drawString(String string, int x, int y, int anchor)
         {
            text.append(string).append('\n');
         }
      };
      run(() ->
      {
         if (screen instanceof ItemListCanvas) ((ItemListCanvas) screen).paint(graphics);
         else if (screen instanceof PagedTextCanvas) ((PagedTextCanvas) screen).paint(graphics);
         else ((ChessCanvas) screen).paint(graphics);
      });
      return text.toString();
   }

   static String text()
   {
      return text((Canvas) current());
   }

   /** Shows the board with a new game, its options set as given, and no message. */
   static void newGame(boolean fixed, boolean scan)
   {
      showBoard();
      command("NEW");
      final byte[] state = game.serialize();
      state[71] = (byte) (fixed ? 1 : 0);
      state[73] = (byte) (scan ? 1 : 0);
      run(() -> game.deserialize(state));
      if (message() != null) key(Canvas.KEY_POUND);
   }

   /** From any screen: the splash gives way to the menu, and Play on the menu shows the board. */
   static void showBoard()
   {
      if (current() == game && field(game, "splashImage") != null) key(Canvas.KEY_NUM5);
      if (current() != game) open(0);
   }

   /** Goes back to the main menu and opens its entry: 0 Play, 1 Settings, 2 Help. */
   static void open(int entry)
   {
      while (!(current() instanceof ItemListCanvas)
         || !((ItemListCanvas) current()).getTitle().startsWith("Chess ")) command("BACK");
      while (((ItemListCanvas) current()).getSelectedIndex() != entry) key(Canvas.KEY_NUM8);
      key(Canvas.KEY_NUM5);
   }

   static Object field(Object owner, String name)
   {
      try
      {
         Field field = owner.getClass().getDeclaredField(name);
         field.setAccessible(true);
         return field.get(owner);
      }
      catch (Exception e) { throw new RuntimeException(e); }
   }

   static String message()
   {
      return (String) field(game, "message");
   }

   static boolean lowerTurn()
   {
      return game.serialize()[5] != 0;
   }

   /** Index of a square in the board bytes, which are kept in the frame of the side to move. */
   static int index(String square, boolean lower)
   {
      int row = lower ? square.charAt(1) - '1' : '8' - square.charAt(1);
      int col = lower ? 'h' - square.charAt(0) : square.charAt(0) - 'a';
      return row * 8 + col;
   }

   /** The piece on a square, or '.' when it is empty. */
   static char at(String square)
   {
      byte[] state = game.serialize();
      byte piece = state[6 + index(square, state[5] != 0)];
      return (piece == 0) ? '.' : (char) piece;
   }

   /** The whole board, rank 8 first, '.' for an empty square. */
   static String board()
   {
      StringBuffer board = new StringBuffer();
      for (char rank = '8'; rank >= '1'; rank--)
         for (char file = 'a'; file <= 'h'; file++)
            board.append(at("" + file + rank));
      return board.toString();
   }

   /** The highlighted squares, rank 8 first, as the cursor sees them. */
   static String highlighted()
   {
      byte[] state = game.serialize();
      StringBuffer squares = new StringBuffer();
      for (char rank = '8'; rank >= '1'; rank--)
         for (char file = 'a'; file <= 'h'; file++)
            if (state[80 + index("" + file + rank, state[5] != 0)] != 0)
               squares.append(' ').append(file).append(rank);
      return squares.toString().trim();
   }

   static String cursor()
   {
      byte[] state = game.serialize();
      for (char rank = '8'; rank >= '1'; rank--)
         for (char file = 'a'; file <= 'h'; file++)
            if (index("" + file + rank, state[5] != 0) == state[78] * 8 + state[79])
               return "" + file + rank;
      return null;
   }

   /** Steps the cursor to a square with the direction keys; scan mode must be off. */
   static void moveCursor(String square)
   {
      byte[] state = game.serialize();
      boolean mirrored = (state[5] != 0) && (state[71] == 0);
      int target = index(square, state[5] != 0);
      for (int row = state[78]; row < target / 8; row++) key(mirrored ? Canvas.KEY_NUM2 : Canvas.KEY_NUM8);
      for (int row = state[78]; row > target / 8; row--) key(mirrored ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
      for (int col = state[79]; col < target % 8; col++) key(mirrored ? Canvas.KEY_NUM4 : Canvas.KEY_NUM6);
      for (int col = state[79]; col > target % 8; col--) key(mirrored ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
   }

   /** Taps the middle of a square where paint draws it. */
   static void tapSquare(String square)
   {
      byte[] state = game.serialize();
      int cell = ((Integer) field(game, "cellSize")).intValue();
      int i = index(square, state[5] != 0);
      if ((state[5] != 0) && (state[71] == 0)) i = 63 - i;
      tap((game.getWidth() - cell * 8 - 2) / 2 + (i % 8) * cell + cell / 2,
         (game.getHeight() - cell * 8 - 2) / 2 + (i / 8) * cell + cell / 2);
   }

   /** Selects the piece on a square with 5 and returns its highlighted candidates. */
   static String select(String square)
   {
      moveCursor(square);
      key(Canvas.KEY_NUM5);
      return highlighted();
   }

   /** Plays moves such as "e2e4" with the cursor keys and 5, scan mode off. */
   static void play(String... moves)
   {
      for (String move : moves)
      {
         select(move.substring(0, 2));
         moveCursor(move.substring(2, 4));
         key(Canvas.KEY_NUM5);
      }
   }
}
