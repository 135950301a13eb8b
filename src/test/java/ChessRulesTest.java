/*
 * Checks the move rules through what the game highlights. The moves helper selects a piece with 5,
 * reads its candidate squares and deselects it with #, so the position does not change. Most tests
 * start with newGame on a turning board with scan mode off, which play and moveCursor need. All of
 * them share the one emulator that Phone starts per JVM.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM1;
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM4;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static javax.microedition.lcdui.Canvas.KEY_POUND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: moves, check, castling, en passant, navigation and paging. */
public class ChessRulesTest
{
   @BeforeClass
   public static void start() throws Exception
   {
      Phone.start();
   }

   /** Selects the piece on a square, returns its candidates and deselects it again. */
   static String moves(String square)
   {
      String moves = Phone.select(square);
      // Dropping the selection brings back the piece highlights, so the next lookup or move starts
      // from a clean state.
      Phone.key(KEY_POUND);
      return moves;
   }

   @Test
   public void piecesMoveUntilBlockedAndTakeOnlyEnemies()
   {
      Phone.newGame(false, false);
      Phone.play("e2e4", "d7d5", "a2a4", "b8c6");
      // Candidates are listed rank 8 first and a to h within a rank, so the capture on d5 comes
      // before the push to e5.
      assertEquals("d5 e5", moves("e4"));
      assertEquals("a5", moves("a4"));
      assertEquals("b4 b3", moves("b2"));
      assertEquals("f3 h3 e2", moves("g1"));
      assertEquals("a6 b5 c4 d3 e2", moves("f1"));
      assertEquals("a3 a2", moves("a1"));
      assertEquals("h5 g4 f3 e2", moves("d1"));
      // Queen, bishop and both pawns beside the king leave it only e2.
      assertEquals("e2", moves("e1"));
      Phone.play("g1f3");
      assertEquals("d4 e4", moves("d5"));
      // With the lower-case side to move, the knight reaches the empty b8, a5, e5, b4 and d4,
      // while its own pieces block the rest.
      assertEquals("b8 a5 e5 b4 d4", moves("c6"));
   }

   @Test
   public void kingKeepsOffAttackedSquaresAndAPinnedPieceStays()
   {
      Phone.newGame(false, false);
      Phone.play("e2e4", "e7e5", "d2d4", "f8b4");
      // The bishop checks along b4-c3-d2-e1, so d2 is attacked and e2 is the king's only square.
      assertEquals("Check", Phone.message());
      Phone.key(KEY_POUND);
      assertEquals("e2", moves("e1"));
      // c3d5 would open the bishop's line to the king, so it is taken back with Check, and the
      // upper-case side stays to move.
      Phone.play("b1c3", "a7a6", "c3d5");
      assertEquals("Check", Phone.message());
      assertEquals('N', Phone.at("c3"));
      assertEquals('.', Phone.at("d5"));
      assertFalse(Phone.lowerTurn());
      // Taken back, the knight shields d2 from the bishop again.
      Phone.key(KEY_POUND);
      assertEquals("d2 e2", moves("e1"));
   }

   @Test
   public void castlingOnBothWingsForBothSidesMovesTheRook()
   {
      Phone.newGame(false, false);
      Phone.play("e2e4", "e7e5", "g1f3", "g8f6", "f1c4", "f8c5", "e1g1", "e8g8");
      // After both short castlings the kings stand on g1 and g8 and the rooks on f1 and f8.
      assertEquals("rnbq.rk.pppp.ppp.....n....b.p.....B.P........N..PPPP.PPPRNBQ.RK.", Phone.board());

      Phone.newGame(false, false);
      Phone.play("d2d4", "d7d5", "b1c3", "b8c6", "c1f4", "c8f5", "d1d2", "d8d7", "e1c1", "e8c8");
      // Long castling puts each king on the c file with its rook beside it on the d file.
      assertEquals("..kr.bnrpppqpppp..n........p.b.....P.B....N.....PPPQPPPP..KR.BNR", Phone.board());
   }

   @Test
   public void castlingIsRefusedOnceTheKingMovedOrWhenASquareIsTakenOrAttacked()
   {
      Phone.newGame(false, false);
      Phone.play("e2e4", "e7e5", "g1f3", "g8f6");
      // f1 still holds the bishop, so the king is offered no castling move.
      assertEquals("e2", moves("e1"));
      Phone.play("f1c4", "f8c5", "e1e2", "e8e7", "e2e1", "e7e8");
      // The king went out and came back, so g1 stays off the list even though f1 and g1 are empty.
      assertEquals("e2 f1", moves("e1"));
      Phone.play("a2a3");
      assertEquals("f8 e7", moves("e8"));

      Phone.newGame(false, false);
      Phone.play("e2e4", "e7e5", "f2f4", "f8c5", "g1f3", "d7d6", "f1e2", "a7a6");
      // The bishop on c5 sees g1 through the square f2 left empty, so castling onto g1 is refused.
      assertEquals("f1", moves("e1"));
   }

   @Test
   public void enPassantOnlyOnTheReplyToTheDoubleStep()
   {
      Phone.newGame(false, false);
      // Two moves have passed since the double step e2e4, so d4 keeps only its push.
      Phone.play("a2a3", "d7d5", "a3a4", "d5d4", "e2e4", "h7h6", "h2h3");
      assertEquals("d3", moves("d4"));

      Phone.newGame(false, false);
      Phone.play("a2a3", "d7d5", "a3a4", "d5d4", "e2e4");
      assertEquals("d3 e3", moves("d4"));
      // Capturing en passant lands on e3 and removes the pawn on e4 that stepped past.
      Phone.play("d4e3");
      assertEquals('p', Phone.at("e3"));
      assertEquals('.', Phone.at("e4"));
   }

   @Test
   public void stepModeWrapsDiagonalsStopAtTheEdgeAndAFixedBoardKeepsItsKeys()
   {
      // Fixed board, step mode: 8 steps down from e2, so the second press wraps from e1 to e8.
      // Sideways steps wrap from h8 to a8 and back.
      Phone.newGame(true, false);
      Phone.key(KEY_NUM8, KEY_NUM8);
      assertEquals("e8", Phone.cursor());
      Phone.key(KEY_NUM6, KEY_NUM6, KEY_NUM6, KEY_NUM6);
      assertEquals("a8", Phone.cursor());
      // The up-left diagonal from the corner a8 has nowhere to go, so the cursor stays.
      Phone.key(KEY_NUM1);
      assertEquals("a8", Phone.cursor());
      Phone.key(KEY_NUM4);
      assertEquals("h8", Phone.cursor());

      Phone.play("e2e4");
      String pieces = Phone.highlighted();
      // Fixed, the board shows the lower-case side upside down: 2 goes toward rank 1.
      Phone.key(KEY_NUM2);
      assertEquals("e6", Phone.cursor());
      // 5 on the empty e6 and again on the enemy pawn on e4 selects nothing, so the highlights
      // stay as they were.
      Phone.key(KEY_NUM5, KEY_NUM2, KEY_NUM2, KEY_NUM5);
      assertEquals("e4", Phone.cursor());
      assertEquals(pieces, Phone.highlighted());
   }

   @Test
   public void pagingShowsNextUntilTheRestFitsOnAPage()
   {
      Phone.showBoard();
      // Lines per screen, from the canvas height and the pager's font.
      final int page = Phone.game.getHeight() / PagedTextCanvas.font.getHeight();
      // Two full pages plus two lines, so the third page holds just the rest.
      final String[] lines = new String[2 * page + 2];
      StringBuffer pages = new StringBuffer();
      for (int i = 0; i < lines.length; i++)
      {
         lines[i] = "line " + i;
         pages.append(lines[i]).append('\n');
      }
      Phone.run(() -> Phone.display.setCurrent(new PagedTextCanvas(Phone.game, lines, "NEXT", "BACK")));
      int end = pages.indexOf("line " + page);
      assertEquals(pages.substring(0, end), Phone.text());
      Phone.command("NEXT");
      assertEquals(pages.substring(end, pages.indexOf("line " + 2 * page)), Phone.text());
      Phone.command("NEXT");
      assertEquals(pages.substring(pages.indexOf("line " + 2 * page)), Phone.text());
      // The last page offers no NEXT.
      assertNull(Phone.find("NEXT"));
      Phone.command("BACK");
      assertEquals("Chess 1.0.0\nPlay\nSettings\nHelp\n", Phone.text());
   }
}
