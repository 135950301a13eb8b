/*
 * Drives the running MIDlet through the Phone helpers with keys, taps and soft commands, then
 * checks the game by reading its serialized state back as squares, cursor and highlights.
 * Phone.start brings the emulator up only once per JVM, so every test shares one MIDlet. Each test
 * therefore opens with newGame or showBoard to set the screen and options itself rather than
 * relying on the order tests run in.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM1;
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM3;
import static javax.microedition.lcdui.Canvas.KEY_NUM4;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static javax.microedition.lcdui.Canvas.KEY_NUM9;
import static javax.microedition.lcdui.Canvas.KEY_POUND;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 3 to 10, each through the MIDlet the emulator started. */
public class ChessJobsTest
{
   /**
    * The position in Phone.board() form: 64 characters, rank 8 first and files a to h, lower case
    * for the side on ranks 7 and 8, '.' for an empty square.
    */
   static final String START =
      "rnbqkbnrpppppppp................................PPPPPPPPRNBQKBNR";

   @BeforeClass
   public static void start() throws Exception
   {
      Phone.start();
   }

   @Test
   public void keysJumpSelectMoveAndHandTheTurnOver()
   {
      // Turning board with scan mode on: the cursor does not step square by square, so 2 from d2
      // stays on d2.
      Phone.newGame(false, true);
      // With nothing selected, the highlights mark the pieces of the side to move.
      final String pieces = Phone.highlighted();
      assertEquals("e2", Phone.cursor());
      Phone.key(KEY_NUM4);
      assertEquals("d2", Phone.cursor());
      Phone.key(KEY_NUM2);
      assertEquals("d2", Phone.cursor());
      Phone.key(KEY_NUM8);
      assertEquals("d1", Phone.cursor());
      Phone.key(KEY_NUM3);
      assertEquals("e2", Phone.cursor());
      // 5 on an empty square does nothing.
      Phone.key(KEY_NUM1, KEY_NUM5);
      assertEquals("d3", Phone.cursor());
      assertEquals(pieces, Phone.highlighted());

      // 9 goes back to e2 and 5 selects the pawn, which lights its two pushes and puts the cursor
      // on e3.
      Phone.key(KEY_NUM9, KEY_NUM5);
      assertEquals("e4 e3", Phone.highlighted());
      assertEquals("e3", Phone.cursor());
      // # drops the selection, sends the cursor back to the pawn and restores the piece
      // highlights.
      Phone.key(KEY_POUND);
      assertEquals("e2", Phone.cursor());
      assertEquals(pieces, Phone.highlighted());

      // Select again, step from e3 up to e4 among the candidates, and play the push.
      Phone.key(KEY_NUM5, KEY_NUM2, KEY_NUM5);
      assertEquals('P', Phone.at("e4"));
      assertEquals('.', Phone.at("e2"));
      assertTrue(Phone.lowerTurn());
      // The board is turned, so 2 still goes up the screen, toward rank 8.
      assertEquals("e7", Phone.cursor());
      Phone.key(KEY_NUM2);
      assertEquals("e8", Phone.cursor());
   }

   @Test
   public void tapsSelectDeselectMoveAndDismissTheMessage()
   {
      Phone.newGame(false, true);
      // Taps aim at the middle of the square as drawn, so they follow the board as it turns
      // between moves.
      Phone.tapSquare("e2");
      assertEquals("e4 e3", Phone.highlighted());
      // Tapping the selected pawn again drops the selection and brings back the highlights of all
      // sixteen pieces.
      Phone.tapSquare("e2");
      assertEquals("a2 b2 c2 d2 e2 f2 g2 h2 a1 b1 c1 d1 e1 f1 g1 h1", Phone.highlighted());
      Phone.tapSquare("e2");
      Phone.tapSquare("e4");
      Phone.tapSquare("f7");
      Phone.tapSquare("f5");
      // Qh5 checks along h5-g6-f7-e8, which f7f5 opened, so the message appears, and the next tap
      // only clears it.
      Phone.tapSquare("d1");
      Phone.tapSquare("h5");
      assertEquals('Q', Phone.at("h5"));
      assertEquals("Check", Phone.message());
      Phone.tapSquare("a8");
      assertNull(Phone.message());
   }

   @Test
   public void checkIsShownAndAMoveIntoCheckIsTakenBack()
   {
      // Step mode, because play moves the cursor square by square.
      Phone.newGame(false, false);
      Phone.play("e2e4", "f7f5", "d1h5");
      // While a message is up, paint draws only the message.
      assertEquals("Check\n", Phone.text());
      // The next key only clears the message.
      String cursor = Phone.cursor();
      Phone.key(KEY_NUM8);
      assertNull(Phone.message());
      assertEquals(cursor, Phone.cursor());

      // a7a6 leaves the king in check from h5, so the move is undone: the pawn is back on a7,
      // Check is shown, and the lower-case side is still to move.
      Phone.play("a7a6");
      assertEquals("Check", Phone.message());
      assertEquals('p', Phone.at("a7"));
      assertEquals('.', Phone.at("a6"));
      assertTrue(Phone.lowerTurn());
      // # clears the message before g6 blocks the diagonal and the turn passes.
      Phone.key(KEY_POUND);
      Phone.play("g7g6");
      assertEquals('p', Phone.at("g6"));
      assertFalse(Phone.lowerTurn());
      assertNull(Phone.message());
   }

   @Test
   public void enPassantCastlingAndPromotion()
   {
      Phone.newGame(false, false);
      // e5d6 captures en passant right after the double step d7d5, so the pawn on d5 is removed.
      Phone.play("e2e4", "a7a6", "e4e5", "d7d5", "e5d6");
      assertEquals('P', Phone.at("d6"));
      assertEquals('.', Phone.at("d5"));
      // e1g1 castles short, moving the rook from h1 as well as the king.
      Phone.play("a6a5", "g1f3", "a5a4", "f1c4", "a4a3", "e1g1");
      assertEquals('K', Phone.at("g1"));
      assertEquals('R', Phone.at("f1"));
      assertEquals('.', Phone.at("h1"));

      // b2a1 reaches the last rank with a capture and opens the promotion list instead of ending
      // the turn.
      Phone.play("a3b2", "d6c7", "b2a1");
      assertEquals("Promotion\nQueen\nTower\nBishop\nHorse\n", Phone.text());
      // 2 on the first entry wraps to the last, Horse, and 5 takes it: a lower-case knight on a1,
      // and the turn passes.
      Phone.key(KEY_NUM2, KEY_NUM5);
      assertEquals('n', Phone.at("a1"));
      assertEquals('.', Phone.at("b2"));
      assertFalse(Phone.lowerTurn());
      Phone.play("c7b8");
      // 5 on the first entry promotes to a queen.
      Phone.key(KEY_NUM5);
      assertEquals('Q', Phone.at("b8"));
      assertEquals('.', Phone.at("c7"));
      assertTrue(Phone.lowerTurn());
   }

   @Test
   public void newRestoresTheStartingPosition()
   {
      Phone.newGame(false, false);
      Phone.play("e2e4");
      Phone.command("NEW");
      assertEquals(START, Phone.board());
      assertFalse(Phone.lowerTurn());
      assertEquals("e2", Phone.cursor());
   }

   @Test
   public void settingsToggleAndShowTheirValues()
   {
      Phone.newGame(false, true);
      // The two entries show the options newGame wrote.
      Phone.open(1);
      assertEquals("Settings\nFlip board? No\nScan mode? Yes\n", Phone.text());
      // 5 toggles the selected entry in place, and 8 moves to the next one.
      Phone.key(KEY_NUM5);
      assertEquals("Settings\nFlip board? Yes\nScan mode? Yes\n", Phone.text());
      Phone.key(KEY_NUM8, KEY_NUM5);
      assertEquals("Settings\nFlip board? Yes\nScan mode? No\n", Phone.text());
      // The list drops the item asked for, and its selection stays on the list.
      final ItemListCanvas list = (ItemListCanvas) Phone.current();
      Phone.run(() -> list.removeItem(1));
      assertEquals("Settings\nFlip board? Yes\n", Phone.text());
      assertEquals(0, list.getSelectedIndex());
      // The toggled scan mode stays in force once the board is shown again.
      Phone.command("BACK");
      assertEquals("Chess 1.0.0\nPlay\nSettings\nHelp\n", Phone.text());
      Phone.showBoard();
      // Scan mode off: 2 steps onto the empty square above.
      Phone.key(KEY_NUM2);
      assertEquals("e3", Phone.cursor());
   }

   @Test
   public void helpIsWrappedToTheScreenAndBackReturnsToTheMenu()
   {
      Phone.showBoard();
      Phone.open(2);
      PagedTextCanvas help = (PagedTextCanvas) Phone.current();
      String[] lines = Phone.text().split("\n");
      for (int i = 0; i < lines.length; i++)
         assertTrue(lines[i], PagedTextCanvas.font.stringWidth(lines[i]) <= help.getWidth() * 9 / 10);
      // With line breaks and runs of spaces folded to single spaces, the wrapped text keeps every
      // word in order.
      assertEquals("To unselect a piece press the same piece again. If you have any comments"
         + " about this game contact the developer: player@mail.example",
         Phone.text().replace('\n', ' ').replaceAll(" +", " ").trim());
      Phone.command("BACK");
      assertEquals("Chess 1.0.0\nPlay\nSettings\nHelp\n", Phone.text());
   }

   @Test
   public void backSavesTheGameAndTheNextStartRestoresIt() throws Exception
   {
      Phone.newGame(false, false);
      Phone.play("e2e4");
      // BACK from the board stores the serialized game as record 1 of the store named S.
      Phone.command("BACK");
      byte[] saved = Phone.game.serialize();
      RecordStore store = RecordStore.openRecordStore("S", false);
      assertArrayEquals(saved, store.getRecord(1));
      store.closeRecordStore();

      // A new ChessMidlet restores that record when it is constructed, so its game serializes to
      // the same bytes.
      ChessCanvas restored = (ChessCanvas) Phone.field(new ChessMidlet(), "game");
      assertArrayEquals(saved, restored.serialize());
   }
}
