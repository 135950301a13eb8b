/*
 * Runs a two-player chess game on an MIDP canvas: a splash screen, a list menu with options and
 * about pages, board drawing, keypad and touch input, move generation, and saving and restoring
 * the whole game state. The board array is always stored from the view of the side to move. That
 * side's pieces start on rows 6 and 7 and advance toward row 0, and after every accepted move all
 * rows are swapped and reversed so the other side gets the same view. keyPressed first selects a
 * piece, with movesFor filling candidates and refreshHighlights marking them. A second fire
 * applies the move, tests it with updateAttacks and hands the turn over. paint and pointerPressed
 * share the same board geometry, and serialize and deserialize must write and read fields in the
 * same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as its own CommandListener for the main menu, the options and promotion lists, and the
 * canvas's own commands; commandAction tells them apart by screen identity, command type and list
 * title.
 */
public final class ChessCanvas extends Canvas implements CommandListener
{
   // Menu.
   private ChessMidlet midlet;
   /**
    * Display strings supplied by the midlet and looked up by fixed index; for example index 6 is
    * shown when a king is attacked, and index 13 labels the reset command, which commandAction
    * matches by reference.
    */
   private String[] labels;
   // Visual.
   private Image spriteSheet, splashImage;
   /**
    * Board square edge in pixels, set once in the constructor from the sprite size and screen
    * size; paint and pointerPressed both derive the board rectangle from it.
    */
   private int cellSize;
   /**
    * Main menu list, created on the first key press after the splash; commandAction compares the
    * event source against it to tell menu commands from everything else.
    */
   private ItemListCanvas menu;

   // Board.
   private byte[][] board;
   /**
    * Squares the cursor may jump to and that fire or a tap acts on; rebuilt by refreshHighlights
    * whenever selection or turn changes.
    */
   private boolean[][] highlight = new boolean[8][8];
   /**
    * Per-square count of enemy pieces reaching each square, lined up with the current mover's
    * frame after a completed turn; king moves and castling refuse squares with a non-zero count,
    * and candidate crosses are drawn dotted on them.
    */
   private byte[][] attacked = new byte[8][8];
   /**
    * Each side's cursor is kept in that side's own board frame; cursor aliases whichever array
    * belongs to the side to move, so writes through cursor update that array directly.
    */
   private int[] whiteCursor, blackCursor, cursor;
   /**
    * Column of a pawn that just advanced two squares, already converted to the next mover's frame,
    * or -1 when there is none. Example: a pawn landing on column 2 stores 7 - 2 = 5, which is
    * where it appears after the board is turned.
    */
   private int pawnDoubleStepCol = -1;
   // Check detection.
   private int[] upperKing;
   /**
    * Set once the upper-case king completes a move; castling is offered only while it is false.
    */
   private boolean upperKingMoved;
   /**
    * Lower-case king position in the lower-case side's own frame: its start square, row 0, column
    * 4 as first laid out, becomes row 7, column 3 after the 180-degree turn.
    */
   private int[] lowerKing;
   /**
    * Set once the lower-case king completes a move; castling is offered only while it is false.
    */
   private boolean lowerKingMoved;
   // Piece selection.
   private int[][] candidates;
   /**
    * Origin square of the selected piece, used to undo a rejected move, to place a promoted piece
    * and to return the cursor on deselect.
    */
   private int[] selected = new int[2];
   /**
    * Overlay text drawn over the board; while non-null, the next key or tap only clears it.
    */
   private String message;
   // State.
   private boolean lowerTurn;
   /**
    * True from selecting a piece that has candidates until the move completes, is rejected, or the
    * piece is deselected.
    */
   private boolean pieceSelected;
   private boolean boardFixed = false; // Don't turn the board around on the lower player's turn.
   /**
    * When true the direction keys jump to the nearest highlighted square; when false they step one
    * square and wrap around the edge.
    */
   private boolean pieceNav = true;
   /**
    * System background colour, read once at construction and used to clear the screen around the
    * board.
    */
   private int backgroundColor;

   /**
    * Picks a sprite sheet and splash image by the smaller screen dimension, derives the cell size,
    * lays out the starting position in the upper-case side's frame and marks that side's pieces as
    * the first cursor targets.
    */
   ChessCanvas(ChessMidlet midlet, String[] labels)
   {
      final int minSize = (getWidth() < getHeight()) ? getWidth() : getHeight();
      this.midlet = midlet;
      this.labels = labels;
      // Create sprites.
      try
      {
         // Three size bands: up to 96 pixels, 240 and more, and everything between; the small and
         // middle bands share the same splash image but use different sprite sheets.
         if (minSize <= 96)
         {
            splashImage = Image.createImage("/l");
            spriteSheet = Image.createImage("/p");
         }
         else if (minSize >= 240)
         {
            splashImage = Image.createImage("/o");
            spriteSheet = Image.createImage("/e");
         }
         else
         {
            splashImage = Image.createImage("/l");
            spriteSheet = Image.createImage("/i");
         }
         // Calculate cell size.
         cellSize = (spriteSheet.getWidth()/6) + 4;
         // Sprites sit six to a row, so a cell is one sprite width plus a 4-pixel margin. When
         // eight cells leave spare room the cell grows by an eighth of it, then shrinks until
         // eight cells are strictly narrower than the screen. Example: a 120-pixel sheet gives 24,
         // and eight of those make 192 of 240. The cell grows by 6 to 30, drops to 29 because 240
         // is not less than 240, and the evenness step makes it 28.
         if ((cellSize << 3) < minSize)
         {
            cellSize += (minSize - (cellSize << 3))/8;
            while ((cellSize << 3) >= minSize)
               cellSize--;
         }
         if ((cellSize&1)>0) cellSize--;
      }
      catch (IOException ex)
      {
      }
      // Create board.
      board = new byte[][]
      {
         {'r','n','b','q','k','b','n','r'},
         {'p','p','p','p','p','p','p','p'},
         {0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},
         {0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},
         {'P','P','P','P','P','P','P','P'},
         {'R','N','B','Q','K','B','N','R'}
      };
      // Cursors start in front of each side's king in that side's own frame: column 4 for the
      // upper-case side and column 3 for the lower-case side, whose frame is mirrored.
      whiteCursor = new int[] {6, 4}; blackCursor = new int[] {6, 3};
      upperKing = new int[] {7, 4}; upperKingMoved = false;
      lowerKing = new int[] {7, 3}; lowerKingMoved = false;
      // The upper-case side moves first, so its cursor is the active one.
      cursor = whiteCursor; candidates = null; lowerTurn = false; pieceSelected = false;
      backgroundColor = Display.getDisplay(midlet).getColor(Display.COLOR_BACKGROUND);
      // Highlights are computed from the fresh board so the direction keys can jump between the
      // upper-case pieces straight away.
      refreshHighlights();
   }

   /**
    * Single entry point for all game input, also called from pointerPressed and commandAction with
    * KEY_NUM5 or KEY_POUND. Checks run in priority order: the splash, then a pending message, then
    * deselect, then navigation or fire. Each call does at most one of these.
    */
   protected final void keyPressed(int keyCode)
   {
      // The first key on the splash screen drops the splash image, which paint and pointerPressed
      // test, and builds the main menu. The game canvas commands are attached here, so they only
      // exist once the splash is gone.
      if (splashImage != null)
      {
         splashImage = null;
         menu = new ItemListCanvas("Chess "+midlet.getAppProperty("MIDlet-Version"));
         applyTheme(menu, Display.getDisplay(midlet));
         menu.setCommandListener(this);
         // The menu's CANCEL leaves the application and its OK opens the selected entry; both are
         // handled in commandAction.
         menu.addCommand(new Command(labels[3], Command.CANCEL, 1));
         menu.addCommand(new Command(labels[4], Command.OK, 1));
         menu.addItem(labels[0]);
         menu.addItem(labels[1]);
         menu.addItem(labels[2]);
         Display.getDisplay(midlet).setCurrent(menu);
         // The canvas gets an OK command for reset, recognised later by its label labels[13], and
         // a CANCEL command that returns to the menu.
         addCommand(new Command(labels[13], Command.OK, 1));
         addCommand(new Command(labels[5], Command.CANCEL, 1));
         setCommandListener(this);
         return;
      }
      else if (message != null)
      {
         // Any key only dismisses the message, so no move or navigation happens until it has been
         // read.
         message = null;
         repaint();
         return;
      }
      else if (keyCode == KEY_POUND)
      {
         // Deselect drops the candidates and returns the cursor to the selected piece;
         // refreshHighlights then marks the mover's pieces again.
         if (pieceSelected == false) return;
         candidates = null;
         pieceSelected = false;
         cursor[0] = selected[0]; cursor[1] = selected[1];
         refreshHighlights();
      }
      else
      {
         int i;
         byte piece;
         int[] move;
         // Process keypad.
         int gameAction = super.getGameAction(keyCode);
         // On the lower-case turn with boardFixed false, paint draws the array turned 180 degrees,
         // so every direction and diagonal key is swapped with its opposite to match the screen.
         // Example: key 2, up on screen, becomes 8, which moves down in array rows.
         if ((boardFixed == false) && (lowerTurn == true))
         {
            switch (keyCode)
            {
               case KEY_NUM1: keyCode = KEY_NUM9; break;
               case KEY_NUM3: keyCode = KEY_NUM7; break;
               case KEY_NUM7: keyCode = KEY_NUM3; break;
               case KEY_NUM9: keyCode = KEY_NUM1; break;
               case KEY_NUM2: keyCode = KEY_NUM8; break;
               case KEY_NUM8: keyCode = KEY_NUM2; break;
               case KEY_NUM4: keyCode = KEY_NUM6; break;
               case KEY_NUM6: keyCode = KEY_NUM4; break;
               default:
                  switch (gameAction)
                  {
                     case LEFT: gameAction = RIGHT; break;
                     case RIGHT: gameAction = LEFT; break;
                     case UP: gameAction = DOWN; break;
                     case DOWN: gameAction = UP; break;
                  }
            }
         }
         // With pieceNav the jump methods only move between highlighted squares; otherwise the
         // cursor steps one square and wraps, so up from row 0 lands on row 7.
         if ((keyCode == KEY_NUM2) || (gameAction == UP))
         {
            if (pieceNav == true) jumpCursorUp();
            else if (cursor[0] > 0) cursor[0]--;
            else cursor[0] = 7;
         }
         else if ((keyCode == KEY_NUM4) || (gameAction == LEFT))
         {
            if (pieceNav == true) jumpCursorLeft();
            else if (cursor[1] > 0) cursor[1]--;
            else cursor[1] = 7;
         }
         else if ((keyCode == KEY_NUM8) || (gameAction == DOWN))
         {
            if (pieceNav == true) jumpCursorDown();
            else if (cursor[0] < 7) cursor[0]++;
            else cursor[0] = 0;
         }
         else if ((keyCode == KEY_NUM6) || (gameAction == RIGHT))
         {
            if (pieceNav == true) jumpCursorRight();
            else if (cursor[1] < 7) cursor[1]++;
            else cursor[1] = 0;
         }
         else if (keyCode == KEY_NUM1)
         {
            // Diagonal keys step one square without wrapping and ignore highlights; at an edge
            // they do nothing.
            if ((cursor[0] > 0) && (cursor[1] > 0))
            {
               cursor[0]--; cursor[1]--;
            }
         }
         else if (keyCode == KEY_NUM3)
         {
            if ((cursor[0] > 0) && (cursor[1] < 7))
            {
               cursor[0]--; cursor[1]++;
            }
         }
         else if (keyCode == KEY_NUM7)
         {
            if ((cursor[0] < 7) && (cursor[1] > 0))
            {
               cursor[0]++; cursor[1]--;
            }
         }
         else if (keyCode == KEY_NUM9)
         {
            if ((cursor[0] < 7) && (cursor[1] < 7))
            {
               cursor[0]++; cursor[1]++;
            }
         }
         else if ((keyCode == KEY_NUM5) || (gameAction == FIRE))
         {
            // Fire either executes a move, when a piece is selected and the cursor is on a
            // highlighted square, or tries to select the piece under the cursor.
            if (pieceSelected == true)
            {
               if (highlight[cursor[0]][cursor[1]] == true)
               {
                  // Execute move.
                  final byte captured = board[cursor[0]][cursor[1]];
                  // The captured byte and the moving piece are kept so a rejected move can be put
                  // back exactly.
                  final byte movedPiece = board[selected[0]][selected[1]];
                  // A pawn's diagonal step onto an empty square is en passant. The passed pawn
                  // leaves before the test, so it neither shields nor attacks the king.
                  final byte passed = (((movedPiece == 'p') || (movedPiece == 'P')) && (captured == 0) &&
                     (selected[1] != cursor[1])) ? board[cursor[0] + 1][cursor[1]] : 0;
                  if (passed != 0) board[cursor[0] + 1][cursor[1]] = 0;
                  // The threats the mover faces are set aside, for a rejected move to restore.
                  final byte[][] threats = attacked; attacked = new byte[8][8];
                  board[cursor[0]][cursor[1]] = movedPiece;
                  board[selected[0]][selected[1]] = 0;
                  // The king tracker must follow the move before the attack test below, or a king
                  // stepping into danger would be tested on its old square.
                  if (movedPiece == 'k')
                  {
                     lowerKing[0] = cursor[0]; lowerKing[1] = cursor[1];
                  }
                  else if (movedPiece == 'K')
                  {
                     upperKing[0] = cursor[0]; upperKing[1] = cursor[1];
                  }
                  // Turn the board into the opponent's frame, because movesFor assumes the side it
                  // evaluates advances toward row 0.
                  for (i = 0; i < 4; i++)
                  {
                     byte[] row;
                     // Swap and mirror rows i and (7 - i).
                     mirrorRow(row = board[i]); mirrorRow(board[i] = board[7-i]); board[7-i] = row;
                  }
                  // Imagine what moves the opponent can make to see if it would threaten any of my kings
                  lowerTurn = !lowerTurn;
                  // With lowerTurn flipped, updateAttacks counts the opponent's reach over the
                  // trial position; lowerTurn is restored at once so the rest of this path still
                  // sees the mover.
                  updateAttacks();
                  lowerTurn = !lowerTurn;
                  // Turn the board back into the mover's frame.
                  for (i = 0; i < 4; i++)
                  {
                     byte[] row;
                     // Swap and mirror rows i and (7 - i).
                     mirrorRow(row = board[i]); mirrorRow(board[i] = board[7-i]); board[7-i] = row;
                  }
                  // attacked was filled in the opponent's frame, so it gets the same
                  // swap-and-reverse to line up with the mover's board and king coordinates.
                  for (i = 0; i < 4; i++)
                  {
                     byte[] attackedRow;
                     mirrorRow(attackedRow = attacked[i]);
                     mirrorRow(attacked[i] = attacked[7-i]);
                     attacked[7-i] = attackedRow;
                  }
                  // Let's see if I'm trying to move as suicidal.
                  boolean suicidal = false;
                  // Each king position is stored in its owner's frame, which is the current frame
                  // for the mover, so the mover's own king is looked up directly.
                  if (lowerTurn == true)
                  {
                     if (attacked[lowerKing[0]][lowerKing[1]] > 0)
                        suicidal = true;
                  }
                  else if (attacked[upperKing[0]][upperKing[1]] > 0)
                     suicidal = true;
                  // A move that leaves the mover's own king attacked is rolled back. The squares,
                  // any passed pawn, the threat counts, the king tracker and the cursor return to
                  // their earlier values, the selection is cleared and labels[6] is shown.
                  if (suicidal == true)
                  {
                     board[selected[0]][selected[1]] = movedPiece;
                     board[cursor[0]][cursor[1]] = captured;
                     if (passed != 0) board[cursor[0] + 1][cursor[1]] = passed;
                     attacked = threats;
                     message = labels[6];
                     pieceSelected = false;
                     candidates = null;
                     if (movedPiece == 'k')
                     {
                        lowerKing[0] = selected[0]; lowerKing[1] = selected[1];
                     }
                     else if (movedPiece == 'K')
                     {
                        upperKing[0] = selected[0]; upperKing[1] = selected[1];
                     }
                     cursor[0] = selected[0]; cursor[1] = selected[1];
                     refreshHighlights();
                     repaint(); return;
                  }
                  else if ((movedPiece == 'p') || (movedPiece == 'P'))
                  {
                     // Pawn outcomes: a two-square advance shows as a row difference of 2 and
                     // records its column. A capture or straight move may promote on row 0.
                     // Anything else is a diagonal move onto an empty square, which here can only
                     // be en passant, so the pawn one row behind the destination is removed.
                     if ((selected[0] - cursor[0]) == 2)
                     {
                        pawnDoubleStepCol = 7 - cursor[1]; // Set double step flag.
                     }
                     else if ((captured != 0) || (selected[1] == cursor[1]))
                     {
                        // A pawn reaching row 0 opens the promotion list and returns before the
                        // turn changes, leaving the pawn on the destination. commandAction then
                        // writes the chosen piece onto the origin square, empties the destination
                        // and replays KEY_NUM5, so the move runs again through the normal turn
                        // change.
                        if (cursor[0] == 0)
                        {
                           // Show promotion menu.
                           ItemListCanvas promote = new ItemListCanvas(labels[7]);
                           applyTheme(promote, Display.getDisplay(midlet));
                           promote.addItem(labels[8]);
                           promote.addItem(labels[9]);
                           promote.addItem(labels[10]);
                           promote.addItem(labels[11]);
                           promote.setSelectedIndex(0);
                           promote.addCommand(new Command(labels[4], Command.SCREEN, 1));
                           promote.setCommandListener(this);
                           Display.getDisplay(midlet).setCurrent(promote);
                           return;
                        }
                        // Any other non-double pawn move clears the en passant column, so it lasts
                        // for one reply only.
                        pawnDoubleStepCol = -1;
                     }
                     else
                     {
                        // En passant.
                        board[cursor[0] + 1][cursor[1]] = 0;
                        pawnDoubleStepCol = -1;
                     }
                  }
                  else pawnDoubleStepCol = -1;
                  // This king update marks the king as moved and moves the rook for castling,
                  // which shows as a two-column king step. Example for the upper-case king on
                  // column 4: a step to 6 sends the rook from 7 to 5, and a step to 2 sends it
                  // from 0 to 3. The lower-case king starts on column 3, so its steps to 5 and 1
                  // place the rook on 4 and 2.
                  if (movedPiece == 'k')
                  {
                     lowerKing[0] = cursor[0]; lowerKing[1] = cursor[1];
                     lowerKingMoved = true;
                     if ((selected[1] - cursor[1]) == 2)
                     {
                        // Castling.
                        board[7][0] = 0; board[7][2] = 'r'; // Rook moves to the right.
                     }
                     else if ((cursor[1] - selected[1]) == 2)
                     {
                        // Castling.
                        board[7][7] = 0; board[7][4] = 'r'; // Rook moves to the left.
                     }
                  }
                  else if (movedPiece == 'K')
                  {
                     upperKing[0] = cursor[0]; upperKing[1] = cursor[1];
                     upperKingMoved = true;
                     if ((selected[1] - cursor[1]) == 2)
                     {
                        // Castling.
                        board[7][0] = 0; board[7][3] = 'R'; // Rook moves to the right.
                     }
                     else if ((cursor[1] - selected[1]) == 2)
                     {
                        // Castling.
                        board[7][7] = 0; board[7][5] = 'R'; // Rook moves to the left.
                     }
                  }
                  // Change turn to other player.
                  updateAttacks();
                  // The updateAttacks call just made runs with the mover still set, counting the
                  // mover's reach in its own frame. After the turn flips and both arrays are
                  // turned, attacked holds the threats the new mover faces.
                  candidates = null;
                  lowerTurn = !lowerTurn;
                  // Switch to the new mover's own cursor, which still holds where that player left
                  // it.
                  cursor = (lowerTurn == true) ? blackCursor : whiteCursor;
                  pieceSelected = false;
                  for (i = 0; i < 4; i++)
                  {
                     byte[] row;
                     // Swap and mirror rows i and (7 - i).
                     mirrorRow(row = board[i]); mirrorRow(board[i] = board[7-i]); board[7-i] = row;
                  }
                  for (i = 0; i < 4; i++)
                  {
                     byte[] attackedRow;
                     mirrorRow(attackedRow = attacked[i]);
                     mirrorRow(attacked[i] = attacked[7-i]);
                     attacked[7-i] = attackedRow;
                  }
                  // Check if I'm checking the other player.
                  if (lowerTurn == true)
                  {
                     // A non-zero count on the new mover's king means check, announced with
                     // labels[6].
                     if (attacked[lowerKing[0]][lowerKing[1]] > 0)
                        message = labels[6];
                  }
                  else if (attacked[upperKing[0]][upperKing[1]] > 0)
                        message = labels[6];
                  // Highlights now mark the new mover's pieces.
                  refreshHighlights();
               }
            }
            else
            {
               // Only the mover's pieces pass the case test; an empty square, which is neither
               // case, is turned away before it. For example, on the upper-case turn lowerTurn is
               // false and isLowerCase of an upper-case piece is false, so the XOR is false and
               // selection proceeds.
               piece = board[cursor[0]][cursor[1]];
               if ((piece == 0) || ((lowerTurn == true) ^ Character.isLowerCase((char) piece))) return;
               selected[0] = cursor[0]; selected[1] = cursor[1];
               // movesFor with includingAttack false gives real moves: pawns step forward and only
               // take diagonals that hold an enemy.
               Vector movesVector = movesFor(piece, cursor[0], cursor[1], false);
               // Castling candidates are added here rather than in movesFor, because they depend
               // on the king-moved flags and the attacked counts.
               if ((piece == 'k') || (piece == 'K'))
               {
                  // i is the king's row. Castling needs the king unmoved and not attacked, every
                  // square between king and rook empty and unattacked, and the rook square
                  // unattacked.
                  i = cursor[0];
                  if ((piece == 'k') && (lowerKingMoved == false))
                  {
                     // Add special king moves.
                     if (attacked[lowerKing[0]][lowerKing[1]] == 0)
                     {
                        // The lower-case king sits on column 3 in its own frame, so it lands two
                        // columns away: on 5 toward the rook on 7, or on 1 toward the rook on 0.
                        if ((board[i][4] == 0) && (attacked[i][4] == 0) &&
                            (board[i][5] == 0) && (attacked[i][5] == 0) &&
                            (board[i][6] == 0) && (attacked[i][6] == 0) &&
                            (board[i][7] == 'r') && (attacked[i][7] == 0))
                        {
                           // Castling.
                           int[] castleMove = new int[] {i, 5}; movesVector.addElement(castleMove);
                        }
                        if ((board[i][2] == 0) && (attacked[i][2] == 0) &&
                            (board[i][1] == 0) && (attacked[i][1] == 0) &&
                            (board[i][0] == 'r') && (attacked[i][0] == 0))
                        {
                           // Castling.
                           int[] castleMove = new int[] {i, 1}; movesVector.addElement(castleMove);
                        }
                     }
                  }
                  else if ((piece == 'K') && (upperKingMoved == false))
                  {
                     // Add special king moves.
                     if (attacked[upperKing[0]][upperKing[1]] == 0)
                     {
                        // The upper-case king on column 4 lands two columns away: on 6 toward the
                        // rook on 7, or on 2 toward the rook on 0.
                        if ((board[i][5] == 0) && (attacked[i][5] == 0) &&
                            (board[i][6] == 0) && (attacked[i][6] == 0) &&
                            (board[i][7] == 'R') && (attacked[i][7] == 0))
                        {
                           // Castling.
                           int[] castleMove = new int[] {i, 6}; movesVector.addElement(castleMove);
                        }
                        if ((board[i][3] == 0) && (attacked[i][3] == 0) &&
                            (board[i][2] == 0) && (attacked[i][2] == 0) &&
                            (board[i][1] == 0) && (attacked[i][1] == 0) &&
                            (board[i][0] == 'R') && (attacked[i][0] == 0))
                        {
                           // Castling.
                           int[] castleMove = new int[] {i, 2}; movesVector.addElement(castleMove);
                        }
                     }
                  }
               }
               // The Vector is copied into a plain array of {row, column} pairs, the form paint,
               // refreshHighlights and serialize use.
               candidates = null;
               if (movesVector.isEmpty() == false)
               {
                  candidates = new int[movesVector.size()][2];
                  for (i = 0; i < candidates.length; i++)
                  {
                     move = (int[]) movesVector.elementAt(i);
                     candidates[i][0] = move[0]; candidates[i][1] = move[1];
                  }
               }
               // A piece without moves is not kept selected; otherwise the cursor goes to the
               // first candidate so one more fire completes the move.
               pieceSelected = true;
               if (candidates == null) pieceSelected = false;
               else
               {
                  cursor[0] = candidates[0][0]; cursor[1] = candidates[0][1];
                  refreshHighlights();
               }
            }
         }
      }
      // Repaints after navigation, deselection, selection or a completed move.
      repaint();
   }

   /**
    * Rebuilds attacked from scratch with the reach of one side: lower-case pieces when lowerTurn
    * is true, upper-case otherwise. It calls movesFor in attack mode, so the board must be in that
    * side's frame for pawn directions to come out right. Several pieces reaching one square add
    * up, so a count of 2 means two attackers.
    */
   private void updateAttacks()
   {
      int i, j, k;
      // Update threatened squares.
      for (i = 0; i < 8; i++)
         for (j = 0; j < 8; j++)
            attacked[i][j] = 0;
      for (i = 0; i < 8; i++)
      {
         for (j = 0; j < 8; j++)
         {
            if (board[i][j] == 0) continue;
            boolean upperCase = !Character.isLowerCase((char) board[i][j]);
            // The XOR of lowerTurn and upperCase is true only for pieces of the side named by
            // lowerTurn; the others are skipped.
            if (((lowerTurn == true) ^ (upperCase)) == false) continue;
            Vector moves = movesFor(board[i][j], i, j, true);
            for (k = 0; k < moves.size(); k++)
            {
               int[] move = (int[]) moves.elementAt(k);
               attacked[move[0]][move[1]]++;
            }
         }
      }
   }

   /**
    * Lists a piece's destinations as int[] {row, column}, taking the board to be in the frame of
    * the piece's side, where pawns advance toward row 0. In attack mode pawn forward steps are
    * left out and empty pawn diagonals are included, since those are the squares a pawn threatens.
    * King moves skip any square with a non-zero attacked count. A byte that is no piece, such as
    * 0, leaves the result null.
    */
   private Vector movesFor(int piece, int row, int col, boolean includingAttack)
   {
      Vector movesVector = null;
      switch (piece)
      {
         case 'p': case 'P':
            {
               final boolean upperCase = Character.isUpperCase((char) piece);
               movesVector = new Vector();
               // One step forward onto an empty square; row > 0 keeps the index in range.
               if ((includingAttack == false) && (row > 0))
               {
                  if (board[row-1][col] == 0)
                  {
                     int[] move = new int[] {row-1, col}; movesVector.addElement(move);
                  }
               }
               // From row 6 a pawn may go to row 4 when rows 5 and 4 of its column are both empty.
               if ((includingAttack == false) && (row == 6) && (board[4][col] == 0) && (board[5][col] == 0))
               {
                  // First move, may move two squares.
                  int[] move = new int[] {4, col}; movesVector.addElement(move);
               }
               // Diagonal attack.
               if ((row > 0) && (col > 0))
               {
                  int checkPiece = board[row-1][col-1];
                  // An enemy on the diagonal is always a destination; an empty diagonal counts
                  // only in attack mode.
                  if (isEnemy(upperCase, checkPiece) == true)
                  {
                     int[] move = new int[] {row-1, col-1}; movesVector.addElement(move);
                  }
                  else if ((includingAttack == true) && (checkPiece == 0))
                  {
                     int[] move = new int[] {row-1, col-1}; movesVector.addElement(move);
                  }
               }
               if ((row > 0) && (col < 7))
               {
                  int checkPiece = board[row-1][col+1];
                  if (isEnemy(upperCase, checkPiece) == true)
                  {
                     int[] move = new int[] {row-1, col+1}; movesVector.addElement(move);
                  }
                  else if ((includingAttack == true) && (checkPiece == 0))
                  {
                     int[] move = new int[] {row-1, col+1}; movesVector.addElement(move);
                  }
               }
               // En passant.
               if ((pawnDoubleStepCol >= 0) && (row == 3))
               {
                  // En passant: a pawn on row 3 beside the column of the pawn that just
                  // double-stepped may move to the square behind that pawn, on row 2. Example: a
                  // pawn on row 3, column 4, with the flag at 5 gets {2, 5}.
                  if (pawnDoubleStepCol == (col-1))
                  {
                     int[] move = new int[] {row-1, col-1}; movesVector.addElement(move);
                  }
                  else if (pawnDoubleStepCol == (col+1))
                  {
                     int[] move = new int[] {row-1, col+1}; movesVector.addElement(move);
                  }
               }
            }
            break;
         case 'r': case 'R':
            {
               final boolean upperCase = Character.isUpperCase((char) piece);
               movesVector = rookMoves(upperCase, row, col);
            }
            break;
         case 'n': case 'N':
            {
               final boolean upperCase = Character.isUpperCase((char) piece);
               movesVector = new Vector();
               // Eight L-shaped jumps, each guarded so the target stays within 0 to 7; addIfOpen
               // keeps a target only if it is empty or holds an enemy.
               if (row >= 1)
               {
                  if (col >= 2) addIfOpen(upperCase, row-1, col-2, movesVector);
                  if (col <= 5) addIfOpen(upperCase, row-1, col+2, movesVector);
               }
               if (row >= 2)
               {
                  if (col >= 1) addIfOpen(upperCase, row-2, col-1, movesVector);
                  if (col <= 6) addIfOpen(upperCase, row-2, col+1, movesVector);
               }
               if (row <= 6)
               {
                  if (col >= 2) addIfOpen(upperCase, row+1, col-2, movesVector);
                  if (col <= 5) addIfOpen(upperCase, row+1, col+2, movesVector);
               }
               if (row <= 5)
               {
                  if (col >= 1) addIfOpen(upperCase, row+2, col-1, movesVector);
                  if (col <= 6) addIfOpen(upperCase, row+2, col+1, movesVector);
               }
            }
            break;
         case 'b': case 'B':
            {
               final boolean upperCase = Character.isUpperCase((char) piece);
               movesVector = bishopMoves(upperCase, row, col);
            }
            break;
         case 'q': case 'Q':
            {
               final boolean upperCase = Character.isUpperCase((char) piece);
               // A queen's moves are the union of the bishop and rook lists; diagonal and straight
               // squares never coincide, so no duplicates arise.
               movesVector = bishopMoves(upperCase, row, col);
               Vector rookMoves = rookMoves(upperCase, row, col);
               for (int i = 0; i < rookMoves.size(); i++)
               {
                  movesVector.addElement(rookMoves.elementAt(i));
               }
            }
            break;
         case 'k': case 'K':
            {
               final boolean upperCase = Character.isUpperCase((char) piece);
               movesVector = new Vector();
               // Up to eight neighbours, each kept only when its index is in range, its attacked
               // count is zero and it is empty or held by an enemy.
               if (row > 0)
               {
                  if ((col > 0) && (attacked[row-1][col-1] == 0))
                  {
                     if ((board[row-1][col-1] == 0) || isEnemy(upperCase, board[row-1][col-1]))
                     {
                        int[] move = new int[] {row-1, col-1}; movesVector.addElement(move);
                     }
                  }
                  if (attacked[row-1][col] == 0)
                  {
                     if ((board[row-1][col] == 0) || isEnemy(upperCase, board[row-1][col]))
                     {
                        int[] move = new int[] {row-1, col}; movesVector.addElement(move);
                     }
                  }
                  if ((col < 7) && (attacked[row-1][col+1] == 0))
                  {
                     if ((board[row-1][col+1] == 0) || isEnemy(upperCase, board[row-1][col+1]))
                     {
                        int[] move = new int[] {row-1, col+1}; movesVector.addElement(move);
                     }
                  }
               }
               if ((col > 0) && (attacked[row][col-1] == 0))
               {
                  if ((board[row][col-1] == 0) || isEnemy(upperCase, board[row][col-1]))
                  {
                     int[] move = new int[] {row, col-1}; movesVector.addElement(move);
                  }
               }
               if ((col < 7) && (attacked[row][col+1] == 0))
               {
                  if ((board[row][col+1] == 0) || isEnemy(upperCase, board[row][col+1]))
                  {
                     int[] move = new int[] {row, col+1}; movesVector.addElement(move);
                  }
               }
               if (row < 7)
               {
                  if ((col > 0) && (attacked[row+1][col-1] == 0))
                  {
                     if ((board[row+1][col-1] == 0) || isEnemy(upperCase, board[row+1][col-1]))
                     {
                        int[] move = new int[] {row+1, col-1}; movesVector.addElement(move);
                     }
                  }
                  if (attacked[row+1][col] == 0)
                  {
                     if ((board[row+1][col] == 0) || isEnemy(upperCase, board[row+1][col]))
                     {
                        int[] move = new int[] {row+1, col}; movesVector.addElement(move);
                     }
                  }
                  if ((col < 7) && (attacked[row+1][col+1] == 0))
                  {
                     if ((board[row+1][col+1] == 0) || isEnemy(upperCase, board[row+1][col+1]))
                     {
                        int[] move = new int[] {row+1, col+1}; movesVector.addElement(move);
                     }
                  }
               }
            }
            break;
      }
      return movesVector;
   }

   // Reverse elements in a byte array.
   private static void mirrorRow(byte[] row)
   {
      // Swaps index i with 7 - i over the first half, so it assumes rows of 8. Together with
      // swapping rows i and 7 - i, this turns the whole board 180 degrees.
      for (int i = 0; i < (row.length/2); i++)
      {
         byte temp = row[i];
         row[i] = row[7 - i];
         row[7 - i] = temp;
      }
   }

   /**
    * Draws either the splash screen or the board with its pieces, the other player's cursor, the
    * active cursor, candidate crosses and any message. Screen positions come from the same centred
    * rectangle that pointerPressed uses.
    */
   protected final void paint(Graphics graphics)
   {
      int col, row;
      int many;
      int dark;
      int srcX, srcY;
      int pieceX, pieceY;
      if (splashImage != null)
      {
         // Splash: white background, centred image, a contact line shrunk from large to medium to
         // small font until it fits the width or the small size is reached, and labels[12] at the
         // bottom.
         graphics.setColor(0xFFFFFF);
         graphics.fillRect(0, 0, getWidth(), getHeight());
         graphics.drawImage(splashImage, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
         graphics.setColor(0x000000);
         final int[] sizes = {Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL};
         int index = 0;
         Font base = graphics.getFont();
         Font font = Font.getFont(base.getFace(), base.getStyle(), sizes[index]);
         String email = "player@mail.example";
         while ((font.stringWidth(email) > getWidth()) && (index < sizes.length - 1))
         {
            index++;
            font = Font.getFont(base.getFace(), base.getStyle(), sizes[index]);
         }
         graphics.setFont(font);
         graphics.drawString(email, getWidth()/2, 0, Graphics.HCENTER | Graphics.TOP);
         // Print continue message.
         graphics.drawString(labels[12],
            getWidth()/2, getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
         // The board is not drawn while the splash image is still set.
         return;
      }
      // Calculate board position.
      many = cellSize << 3;
      final int frameGap = 1;
      // The board side is eight cells plus a 1-pixel gap on each side, centred on the screen.
      // Example: cellSize 28 gives 224 + 2 = 226, so on a 240-pixel-wide screen left is (240 -
      // 226) / 2 = 7.
      many += (frameGap << 1);
      final int left = (getWidth() - many)/2;
      final int top = (getHeight() - many)/2;
      // Clear background.
      graphics.setColor(backgroundColor);
      graphics.fillRect(0, 0, getWidth(), getHeight());
      // Draw frame.
      many -= 1;
      // many is reduced by one because drawRect covers one pixel more than its size; the outline
      // then spans 8 * cellSize + 2 pixels, the full board box.
      graphics.setColor(0xFFFFFF);
      graphics.fillRect(left, top, many, many);
      graphics.setColor(0x000000);
      graphics.drawRect(left, top, many, many);
      // Print pieces.
      for (row = 0; row < 8; row++)
      {
         // With boardFixed false on the lower-case turn, rows and columns are drawn reversed,
         // undoing the turn the array takes after each move, so the upper-case pieces keep the
         // bottom of the screen. Otherwise the array is drawn as stored, with the mover's home
         // rows at the bottom. With many = 8 * cellSize + 1, the reversed formula equals the
         // straight one for row 7 - row.
         if ((boardFixed == true) || (lowerTurn == false)) pieceY = top + (row * cellSize) + frameGap;
         else pieceY = top + many - ((row + 1) * cellSize);
         // dark starts from the row parity and flips for each column, so squares with an odd row +
         // column get a black fill.
         dark = (row & 1);
         for (col = 0; col < 8; col++)
         {
            if ((boardFixed == true) || (lowerTurn == false)) pieceX = left + (col * cellSize) + frameGap;
            else pieceX = left + many - ((col + 1) * cellSize);
            if (dark == 1)
            {
               graphics.setColor(0x000000);
               graphics.fillRect(pieceX, pieceY, cellSize, cellSize);
               graphics.setColor(0xFFFFFF);
            }
            else graphics.setColor(0x000000);
            dark = (dark == 1) ? 0 : 1;
            // Print piece if necesary.
            if (board[row][col] != 0)
            {
               // side is the sprite edge. The sheet is six sprites wide, in the order R, N, B, Q,
               // K, P by column, with upper-case pieces in sprite row 0 and lower-case pieces in
               // sprite row 2.
               srcX = srcY = -1;
               int side = spriteSheet.getWidth()/6;
               switch (board[row][col])
               {
                  case 'K': srcX = side << 2; srcY = 0; break;
                  case 'Q': srcX = side * 3; srcY = 0; break;
                  case 'R': srcX = 0; srcY = 0; break;
                  case 'N': srcX = side; srcY = 0; break;
                  case 'B': srcX = side << 1; srcY = 0; break;
                  case 'P': srcX = side * 5; srcY = 0; break;
                  case 'k': srcX = side << 2; srcY = side << 1; break;
                  case 'q': srcX = side * 3; srcY = side << 1; break;
                  case 'r': srcX = 0; srcY = side << 1; break;
                  case 'n': srcX = side; srcY = side << 1; break;
                  case 'b': srcX = side << 1; srcY = side << 1; break;
                  case 'p': srcX = side * 5; srcY = side << 1; break;
               }
               // Pieces on black-filled squares, those with an odd row + column, take the sprite
               // one row further down the sheet.
               if ((((row&1) == 0) && ((col&1) == 1)) ||
                   (((row&1) == 1) && ((col&1) == 0)))
               {
                  srcY += side;
               }
               // A byte matching no piece leaves srcX and srcY at -1 and is not drawn.
               if ((srcX >= 0) && (srcY >= 0))
               {
                  // The clip is set to one sprite-sized box centred in the cell, and the whole
                  // sheet is drawn shifted so the wanted sprite falls inside it. The clip is then
                  // reset to the full canvas for later drawing. Example: cell 28 and side 20 give
                  // an offset of 4.
                  final int offset = (cellSize - side)/2;
                  graphics.setClip(pieceX+offset, pieceY+offset, side, side);
                  graphics.drawImage(spriteSheet, (pieceX+offset)-srcX, (pieceY+offset)-srcY, Graphics.LEFT | Graphics.TOP);
                  graphics.setClip(0, 0, getWidth(), getHeight());
               }
            }
         }
      }
      // Draw my side cursor selection (kept in the other player's orientation).
      int[] otherCursor;
      // The other player's cursor is stored in that player's frame, which is the current array
      // turned 180 degrees, so its screen position uses the opposite formula to everything else
      // drawn in this pass.
      otherCursor = (lowerTurn == true) ? whiteCursor : blackCursor;
      if ((boardFixed == true) || (lowerTurn == false)) pieceX = left + many - ((otherCursor[1] + 1) * cellSize);
      else pieceX = left + (otherCursor[1] * cellSize) + frameGap;
      if ((boardFixed == true) || (lowerTurn == false)) pieceY = top + many - ((otherCursor[0] + 1) * cellSize);
      else pieceY = top + (otherCursor[0] * cellSize) + frameGap;
      // The outline colour contrasts with the square: white on black-filled squares, black on
      // white ones.
      if ((((otherCursor[0]&1) == 0) && ((otherCursor[1]&1) == 1)) ||
          (((otherCursor[0]&1) == 1) && ((otherCursor[1]&1) == 0)))
         graphics.setColor(0xFFFFFF);
      else graphics.setColor(0x000000);
      graphics.setStrokeStyle(Graphics.DOTTED);
      graphics.drawRect(pieceX+1, pieceY+1, cellSize-3, cellSize-3);
      // Draw cursor.
      graphics.setStrokeStyle(Graphics.SOLID);
      if ((boardFixed == true) || (lowerTurn == false)) pieceX = left + (cursor[1] * cellSize) + frameGap;
      else pieceX = left + many - ((cursor[1] + 1) * cellSize);
      if ((boardFixed == true) || (lowerTurn == false)) pieceY = top + (cursor[0] * cellSize) + frameGap;
      else pieceY = top + many - ((cursor[0] + 1) * cellSize);
      // Touch devices get a box on the cursor square. Key devices get two lines across the
      // cursor's row and two down its column over the whole board, each segment coloured to
      // contrast with the square under it.
      if (hasPointerEvents() == true)
      {
         if ((((cursor[0]&1) == 0) && ((cursor[1]&1) == 1)) ||
             (((cursor[0]&1) == 1) && ((cursor[1]&1) == 0)))
            graphics.setColor(0xFFFFFF);
         else graphics.setColor(0x000000);
         graphics.drawRect(pieceX+1, pieceY+1, cellSize-3, cellSize-3);
      }
      else
      {
         // Draw the cursor's row and column lines across the board.
         for (int i = 0; i < 8; i++)
         {
            int lineX = left + (i * cellSize) + frameGap;
            if ((boardFixed == true) || (lowerTurn == false))
            {
               if ((((cursor[0]&1) == 0) && (i&1) == 1) ||
                   (((cursor[0]&1) == 1) && (i&1) == 0))
                  graphics.setColor(0xFFFFFF);
               else graphics.setColor(0x000000);
            }
            else
            {
               // Reversed drawing puts array row r on screen row 7 - r, whose parity equals that
               // of r + 1, so the colour test uses cursor[0] + 1.
               if (((i&1) == 0) && ((((cursor[0] + 1)&1) == 1)) ||
                   ((i&1) == 1) && ((((cursor[0] + 1)&1) == 0)))
                  graphics.setColor(0xFFFFFF);
               else graphics.setColor(0x000000);
            }
            graphics.drawLine(lineX, pieceY + 1, lineX + cellSize, pieceY + 1);
            graphics.drawLine(lineX, pieceY + cellSize - 2,
               lineX + cellSize, pieceY + cellSize - 2);
            int lineY = top + (i * cellSize) + frameGap;
            if ((boardFixed == true) || (lowerTurn == false))
            {
               if (((i&1) == 0) && ((cursor[1]&1) == 1) ||
                   ((i&1) == 1) && ((cursor[1]&1) == 0))
                  graphics.setColor(0xFFFFFF);
               else graphics.setColor(0x000000);
            }
            else
            {
               // Columns get the same parity shift in the reversed view, using cursor[1] + 1.
               if ((((cursor[1] + 1)&1) == 0) && (i&1) == 1 ||
                   (((cursor[1] + 1)&1) == 1) && (i&1) == 0)
                  graphics.setColor(0xFFFFFF);
               else graphics.setColor(0x000000);
            }
            graphics.drawLine(pieceX + 1, lineY, pieceX + 1, lineY + cellSize);
            graphics.drawLine(pieceX + cellSize - 2, lineY,
               pieceX + cellSize - 2, lineY + cellSize);
         }
      }
      // Draw candidates.
      if (candidates != null)
      {
         // Each candidate gets an X across its square; the stroke is dotted where attacked is
         // non-zero, showing that the opponent reaches that square.
         for (int i = 0; i < candidates.length; i++)
         {
            if ((boardFixed == true) || (lowerTurn == false)) pieceX = left + (candidates[i][1] * cellSize) + frameGap;
            else pieceX = left + many - ((candidates[i][1] + 1) * cellSize);
            if ((boardFixed == true) || (lowerTurn == false)) pieceY = top + (candidates[i][0] * cellSize) + frameGap;
            else pieceY = top + many - ((candidates[i][0] + 1) * cellSize);
            if ((((candidates[i][0]&1) == 0) && ((candidates[i][1]&1) == 1)) ||
                (((candidates[i][0]&1) == 1) && ((candidates[i][1]&1) == 0)))
               graphics.setColor(0xFFFFFF);
            else graphics.setColor(0x000000);
            graphics.setStrokeStyle((attacked[candidates[i][0]][candidates[i][1]] > 0) ? Graphics.DOTTED : Graphics.SOLID);
            graphics.drawLine(pieceX, pieceY, pieceX+cellSize-1, pieceY+cellSize-1);
            graphics.drawLine(pieceX, pieceY+cellSize-1, pieceX+cellSize-1, pieceY);
         }
      }
      // Draw message.
      if (message != null)
      {
         // The message font shrinks from large to small until the text fits the screen width; the
         // text is then drawn in a white, outlined box centred on the screen.
         final int[] sizes = {Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL};
         int index = 0;
         Font base = graphics.getFont();
         Font font = Font.getFont(base.getFace(), base.getStyle(), sizes[index]);
         while (font.stringWidth(message) > getWidth())
         {
            index++;
            font = Font.getFont(base.getFace(), base.getStyle(), sizes[index]);
         }
         graphics.setFont(font);
         final int width = font.stringWidth(message);
         final int height = font.getHeight();
         final int boxLeft = (getWidth() - width)/2;
         final int boxTop = (getHeight() - height)/2;
         graphics.setColor(0xFFFFFF);
         graphics.fillRect(boxLeft, boxTop, width + 1, height + 1);
         graphics.setColor(0x000000);
         graphics.drawRect(boxLeft - 1, boxTop - 1, width + 2, height + 2);
         graphics.drawString(message,
            getWidth()/2, boxTop + 1, Graphics.HCENTER | Graphics.TOP);
      }
   }

   // Mark the cells the cursor may stop on: the candidate moves, or the pieces of the player to move.
   private void refreshHighlights()
   {
      int i, j;
      // Clear all highlights.
      for (i = 0; i < 8; i++)
         for (j = 0; j < 8; j++)
            highlight[i][j] = false;
      // Candidates take priority only while a piece is selected. Otherwise every piece of the side
      // to move is marked; empty squares never are, because byte 0 is neither lower nor upper
      // case.
      if ((pieceSelected == true) && (candidates != null) && (candidates.length>0))
      {
         for (i = 0; i < candidates.length; i++)
            highlight[candidates[i][0]][candidates[i][1]] = true;
      }
      else if (lowerTurn == true)
      {
         for (i = 0; i < 8; i++)
            for (j = 0; j < 8; j++)
               highlight[i][j] = Character.isLowerCase((char) board[i][j]);
      }
      else
      {
         for (i = 0; i < 8; i++)
            for (j = 0; j < 8; j++)
               highlight[i][j] = Character.isUpperCase((char) board[i][j]);
      }
   }

   // True if the piece belongs to the side opposing the given one (true for the upper case side).
   private static boolean isEnemy(boolean upperCase, int piece)
   {
      // Empty squares (0) are neither case, so they never count as enemies; callers test for 0
      // separately when an empty square is also a valid destination.
      return ((upperCase == true) && Character.isLowerCase((char) piece) ||
         (upperCase == false) && Character.isUpperCase((char) piece));
   }

   // Adds the square to opened list if it's empty or has an enemy piece on it.
   private void addIfOpen(boolean upperCase, int i, int j, Vector list)
   {
      // Callers must keep i and j within 0 to 7, as no bounds check happens here.
      if ((board[i][j] == 0) || isEnemy(upperCase, board[i][j]))
      {
         int[] available = new int[] {i, j}; list.addElement(available);
      }
   }

   // Return all the valid moves the rook can take in the given context.
   private Vector rookMoves(boolean upperCase, int row, int col)
   {
      // Each of the four rays is walked outward until the edge or the first occupied square. That
      // square is included only when it holds an enemy, and the ray stops there. Example: a rook
      // on {7, 0} with its own pawn on {6, 0} gets nothing upward.
      Vector moves = new Vector();
      boolean obstructed;
      // Check moves along the column going up.
      obstructed = false;
      for (int i = row-1; (i >= 0) && (obstructed == false); i--)
      {
         if (board[i][col] == 0)
         {
            int[] move = new int[] {i, col}; moves.addElement(move);
         }
         else
         {
            if (isEnemy(upperCase, board[i][col]) == true)
            {
               int[] move = new int[] {i, col}; moves.addElement(move);
            }
            obstructed = true;
         }
      }
      // Check moves along the column going down.
      obstructed = false;
      for (int i = row+1; (i <= 7) && (obstructed == false); i++)
      {
         if (board[i][col] == 0)
         {
            int[] move = new int[] {i, col}; moves.addElement(move);
         }
         else
         {
            if (isEnemy(upperCase, board[i][col]) == true)
            {
               int[] move = new int[] {i, col}; moves.addElement(move);
            }
            obstructed = true;
         }
      }
      // Check moves along the row going left.
      obstructed = false;
      for (int j = col-1; (j >= 0) && (obstructed == false); j--)
      {
         if (board[row][j] == 0)
         {
            int[] move = new int[] {row, j}; moves.addElement(move);
         }
         else
         {
            if (isEnemy(upperCase, board[row][j]) == true)
            {
               int[] move = new int[] {row, j}; moves.addElement(move);
            }
            obstructed = true;
         }
      }
      // Check moves along the row going right.
      obstructed = false;
      for (int j = col+1; (j <= 7) && (obstructed == false); j++)
      {
         if (board[row][j] == 0)
         {
            int[] move = new int[] {row, j}; moves.addElement(move);
         }
         else
         {
            if (isEnemy(upperCase, board[row][j]) == true)
            {
               int[] move = new int[] {row, j}; moves.addElement(move);
            }
            obstructed = true;
         }
      }
      return moves;
   }

   // Return all the valid moves the bishop can take in the given context.
   private Vector bishopMoves(boolean upperCase, int row, int col)
   {
      // Same ray walk as rookMoves along the four diagonals, each loop bounded on both row and
      // column.
      Vector moves = new Vector();
      boolean obstructed;
      // Check diagonal moves going up and left.
      obstructed = false;
      for (int i = row-1, j = col-1; (i >= 0) && (j >= 0) && (obstructed == false); i--, j--)
      {
         if (board[i][j] == 0)
         {
            int[] move = new int[] {i, j}; moves.addElement(move);
         }
         else
         {
            if (isEnemy(upperCase, board[i][j]) == true)
            {
               int[] move = new int[] {i, j}; moves.addElement(move);
            }
            obstructed = true;
         }
      }
      // Check diagonal moves going up and right.
      obstructed = false;
      for (int i = row-1, j = col+1; (i >= 0) && (j <= 7) && (obstructed == false); i--, j++)
      {
         if (board[i][j] == 0)
         {
            int[] move = new int[] {i, j}; moves.addElement(move);
         }
         else
         {
            if (isEnemy(upperCase, board[i][j]) == true)
            {
               int[] move = new int[] {i, j}; moves.addElement(move);
            }
            obstructed = true;
         }
      }
      // Check diagonal moves going down and left.
      obstructed = false;
      for (int i = row+1, j = col-1; (i <= 7) && (j >= 0) && (obstructed == false); i++, j--)
      {
         if (board[i][j] == 0)
         {
            int[] move = new int[] {i, j}; moves.addElement(move);
         }
         else
         {
            if (isEnemy(upperCase, board[i][j]) == true)
            {
               int[] move = new int[] {i, j}; moves.addElement(move);
            }
            obstructed = true;
         }
      }
      // Check diagonal moves going down and right.
      obstructed = false;
      for (int i = row+1, j = col+1; (i <= 7) && (j <= 7) && (obstructed == false); i++, j++)
      {
         if (board[i][j] == 0)
         {
            int[] move = new int[] {i, j}; moves.addElement(move);
         }
         else
         {
            if (isEnemy(upperCase, board[i][j]) == true)
            {
               int[] move = new int[] {i, j}; moves.addElement(move);
            }
            obstructed = true;
         }
      }
      return moves;
   }

   // Select the nearest highlighted cell above the cursor.
   private void jumpCursorUp()
   {
      // 15 exceeds the largest Manhattan distance on the board, 7 + 7 = 14, so any highlighted
      // square beats the starting value.
      final int diameter = 15;
      int shortest = diameter;
      int[] candidate = new int[] {-1, -1};
      // Scans rows above the cursor from nearest outward, keeping the highlighted square with the
      // smallest row plus column distance; ties keep the first one found. Reaching distance 1 ends
      // both loops early, since nothing closer exists. Example: from {6, 4} with highlights on {5,
      // 0} and {4, 4}, distances 5 and 2 pick {4, 4}.
      for (int i = cursor[0] - 1; (i >= 0) && (shortest > 1); i--)
      {
         for (int j = 0; (j < 8) && (shortest > 1); j++)
         {
            if (highlight[i][j] == true)
            {
               int distx = Math.abs(i-cursor[0]);
               int disty = Math.abs(j-cursor[1]);
               if ((distx + disty) < shortest)
               {
                  shortest = distx + disty;
                  candidate[0] = i; candidate[1] = j;
               }
            }
         }
      }
      // With no highlighted square above, the cursor stays where it is.
      if (candidate[0] != -1)
      {
         cursor[0] = candidate[0]; cursor[1] = candidate[1];
      }
   }

   // Select the nearest highlighted cell below the cursor.
   private void jumpCursorDown()
   {
      final int diameter = 15;
      int shortest = diameter;
      int[] candidate = new int[] {-1, -1};
      // Same search as jumpCursorUp over the rows below the cursor, nearest row first.
      for (int i = cursor[0] + 1; (i < 8) && (shortest > 1); i++)
      {
         for (int j = 0; (j < 8) && (shortest > 1); j++)
         {
            if (highlight[i][j] == true)
            {
               int distx = Math.abs(i-cursor[0]);
               int disty = Math.abs(j-cursor[1]);
               if ((distx + disty) < shortest)
               {
                  shortest = distx + disty;
                  candidate[0] = i; candidate[1] = j;
               }
            }
         }
      }
      if (candidate[0] != -1)
      {
         cursor[0] = candidate[0]; cursor[1] = candidate[1];
      }
   }

   // Select the nearest highlighted cell to the right of the cursor.
   private void jumpCursorRight()
   {
      int i, j;
      int shortest;
      int distx, disty;
      final int diameter = 15;
      shortest = diameter;
      int[] candidate = new int[] {-1, -1};
      // Scans columns to the right, nearest first, and rows top to bottom within each column;
      // distance, ties and early exit work as in jumpCursorUp.
      for (j = cursor[1] + 1; (j < 8) && (shortest > 1); j++)
      {
         for (i = 0; (i < 8) && (shortest > 1); i++)
         {
            if (highlight[i][j] == true)
            {
               distx = Math.abs(i-cursor[0]); disty = Math.abs(j-cursor[1]);
               if ((distx + disty) < shortest)
               {
                  shortest = distx + disty;
                  candidate[0] = i; candidate[1] = j;
               }
            }
         }
      }
      if (candidate[0] != -1)
      {
         cursor[0] = candidate[0]; cursor[1] = candidate[1];
      }
   }

   // Select the nearest highlighted cell to the left of the cursor.
   private void jumpCursorLeft()
   {
      int i, j;
      int shortest;
      int distx, disty;
      final int diameter = 15;
      shortest = diameter;
      int[] candidate = new int[] {-1, -1};
      // Scans columns to the left, nearest first, with the same distance rule and early exit as
      // the other jump methods.
      for (j = cursor[1] - 1; (j >= 0) && (shortest > 1); j--)
      {
         for (i = 0; (i < 8) && (shortest > 1); i++)
         {
            if (highlight[i][j] == true)
            {
               distx = Math.abs(i-cursor[0]); disty = Math.abs(j-cursor[1]);
               if ((distx + disty) < shortest)
               {
                  shortest = distx + disty;
                  candidate[0] = i; candidate[1] = j;
               }
            }
         }
      }
      if (candidate[0] != -1)
      {
         cursor[0] = candidate[0]; cursor[1] = candidate[1];
      }
   }

   /**
    * Handles commands from the main menu, the options list, the promotion list and the canvas
    * itself. The main menu is recognised by identity and everything else is routed by command
    * type; SCREEN commands are further split by the list's title.
    */
   public final void commandAction(Command command, Displayable screen)
   {
      if (screen == menu)
      {
         // Cancel on the main menu ends the application.
         if (command.getCommandType() == Command.CANCEL)
         {
            midlet.destroyApp(true); midlet.notifyDestroyed();
         }
         else if ((command.getCommandType() == Command.SCREEN) || (command.getCommandType() == Command.OK))
         {
            switch (menu.getSelectedIndex())
            {
               // Continue shows the game canvas again with its state unchanged.
               case 0:
               {
                  // Continue.
                  Display.getDisplay(midlet).setCurrent(this);
               }
               break;
               case 1:
               {
                  // Options.
                  ItemListCanvas submenu = new ItemListCanvas(labels[1]);
                  applyTheme(submenu, Display.getDisplay(midlet));
                  submenu.setCommandListener(this);
                  // The options entries show their current settings. The SCREEN command returns
                  // here and the list is found by its title labels[1]; BACK reaches the canvas
                  // branch, which shows the main menu.
                  submenu.addCommand(new Command(labels[18], Command.SCREEN, 1));
                  submenu.addCommand(new Command(labels[5], Command.BACK, 1));
                  submenu.addItem(labels[14] + ((boardFixed == true) ?
                     labels[15] : labels[16]));
                  submenu.addItem(labels[17] + ((pieceNav == true) ?
                     labels[15] : labels[16]));
                  Display.getDisplay(midlet).setCurrent(submenu);
               }
               break;
               default:
               {
                  // About.
                  String description =
                  // Touch or keys.
                  (hasPointerEvents() == true ? labels[19] : labels[20]) +
                  labels[21] +
                  // Contact.
                  "player@mail.example";
                  // Prepare description text for paging. The closing space puts the last word
                  // through the width test too.
                  char[] input = (description + " ").toCharArray();
                  // The about text is split into lines no wider than 90 percent of the screen,
                  // measured in the font PagedTextCanvas draws with. Characters collect in word.
                  // At each space or full stop the collected text is measured, and if it is too
                  // wide, everything before its last space becomes a line and the last word
                  // carries over; a single word too wide has no space to break at and stays
                  // whole. A newline ends a line outright.
                  StringBuffer word = new StringBuffer();
                  Vector lines = new Vector();
                  // Example: a 240-pixel-wide screen gives a wrap width of 240 - 24 = 216 pixels.
                  int wrap = getWidth() - (getWidth()/10);
                  int i;
                  for (i = 0; i < input.length; i++)
                  {
                     if ((input[i] == ' ') || (input[i] == '.'))
                     {
                        // Word or sentence ending.
                        String line = word.toString();
                        if ((PagedTextCanvas.font.stringWidth(line) > wrap) && (line.lastIndexOf(' ') >= 0))
                        {
                           lines.addElement(line.substring(0, line.lastIndexOf(' ')));
                           word.setLength(0);
                           word.append(line.substring(line.lastIndexOf(' ') + 1));
                        }
                        // The delimiter is appended after the width test, so it stays with the
                        // text carried forward.
                        word.append(input[i]);
                     }
                     else if (input[i] == '\n')
                     {
                        // Paragraph.
                        lines.addElement(word.toString());
                        word.setLength(0);
                     }
                     else word.append(input[i]);
                  }
                  // Whatever is left after the last wrap becomes the final line.
                  lines.addElement(word.toString());
                  String[] descriptionLines = new String[lines.size()];
                  lines.copyInto(descriptionLines);
                  // Show about text.
                  PagedTextCanvas text = new PagedTextCanvas(this, descriptionLines,
                     labels[22], labels[5]);
                  // The about page follows the device theme colours, as the menus do through
                  // applyTheme.
                  text.backgroundColor = Display.getDisplay(midlet).getColor(Display.COLOR_BACKGROUND);
                  text.textColor = Display.getDisplay(midlet).getColor(Display.COLOR_FOREGROUND);
                  Display.getDisplay(midlet).setCurrent(text);
               }
               break;
            }
         }
      }
      else
      {
         // Commands from the game canvas, the options list and the promotion list.
         switch (command.getCommandType())
         {
            case Command.BACK:
            // Back or cancel from the game or the options list pauses the midlet and shows the
            // main menu.
            case Command.CANCEL:
               {
                  // Return to menu.
                  midlet.pauseApp();
                  Display.getDisplay(midlet).setCurrent(menu);
               }
               break;
            case Command.OK:
               {
                  // Compared by reference with the label string the reset command was created
                  // with; a match rebuilds the starting position, kings, cursors and turn the same
                  // way the constructor does.
                  if (command.getLabel() == labels[13])
                  {
                     // Reset board.
                     board = new byte[][]
                     {
                        {'r','n','b','q','k','b','n','r'},
                        {'p','p','p','p','p','p','p','p'},
                        {0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},
                        {0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},
                        {'P','P','P','P','P','P','P','P'},
                        {'R','N','B','Q','K','B','N','R'}
                     };
                     whiteCursor = new int[] {6, 4}; blackCursor = new int[] {6, 3};
                     upperKing = new int[] {7, 4}; upperKingMoved = false;
                     lowerKing = new int[] {7, 3}; lowerKingMoved = false;
                     cursor = whiteCursor; candidates = null; lowerTurn = false; pieceSelected = false;
                     refreshHighlights();
                     repaint();
                  }
               }
               break;
            case Command.SCREEN:
            {
               // Both lists that reach here send SCREEN commands, and their titles tell them
               // apart.
               ItemListCanvas list = (ItemListCanvas) screen;
               if (list.getTitle().equals(labels[7]))
               {
                  // Select promotion piece.
                  switch (list.getSelectedIndex())
                  {
                     // Promotion: the chosen piece goes on the origin square and the destination
                     // is emptied, giving the position before the pawn moved but with the new
                     // piece. Replaying KEY_NUM5 repeats the move and runs the check test and turn
                     // change, since pieceSelected is still true and the destination is still
                     // highlighted. The cases follow the order labels[8] to labels[11] were added.
                     case 0: board[selected[0]][selected[1]] = (byte) ((lowerTurn == true) ? 'q' : 'Q'); break;
                     case 1: board[selected[0]][selected[1]] = (byte) ((lowerTurn == true) ? 'r' : 'R'); break;
                     case 2: board[selected[0]][selected[1]] = (byte) ((lowerTurn == true) ? 'b' : 'B'); break;
                     case 3: board[selected[0]][selected[1]] = (byte) ((lowerTurn == true) ? 'n' : 'N'); break;
                  }
                  board[cursor[0]][cursor[1]] = 0;
                  keyPressed(KEY_NUM5);
                  // The promotion list was the current screen, so the canvas is shown again.
                  Display.getDisplay(midlet).setCurrent(this);
               }
               else if (list.getTitle().equals(labels[1]))
               {
                  // Options list: both items are removed and rebuilt so the toggled one shows its
                  // new value, and the selection goes back to the toggled item.
                  int toggled = list.getSelectedIndex();
                  while (list.getItemCount()>0)
                     list.removeItem(0);
                  if (toggled == 0)
                  {
                     boardFixed = !boardFixed;
                     list.addItem(labels[14] + ((boardFixed == true) ?
                        labels[15] : labels[16]));
                     list.setSelectedIndex(0);
                  }
                  else list.addItem(labels[14] + ((boardFixed == true) ?
                     labels[15] : labels[16]));
                  if (toggled == 1)
                  {
                     pieceNav = !pieceNav;
                     list.addItem(labels[17] + ((pieceNav == true) ?
                        labels[15] : labels[16]));
                     list.setSelectedIndex(1);
                  }
                  else list.addItem(labels[17] + ((pieceNav == true) ?
                     labels[15] : labels[16]));
               }
            }
            break;
         }
      }
   }

   /**
    * Gives a list screen the device's theme colours for background, text and selection, so every
    * menu matches the system look.
    */
   private static void applyTheme(ItemListCanvas canvas, Display display)
   {
      canvas.setBackgroundColor(display.getColor(Display.COLOR_BACKGROUND));
      canvas.setForegroundColor(display.getColor(Display.COLOR_FOREGROUND));
      canvas.setSelectionColor(display.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND));
      canvas.setSelectedTextColor(display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND));
      canvas.setSelectionBorderColor(display.getColor(Display.COLOR_HIGHLIGHTED_BORDER));
   }

   /**
    * Maps a tap to a board square and replays it as a key: fire on a highlighted square, pound on
    * the selected piece to deselect it, or fire to dismiss a message. A tap on the splash screen
    * acts like a key press.
    */
   protected final void pointerPressed(int x, int y)
   {
      if (splashImage != null)
      {
         keyPressed(KEY_NUM5);
         return;
      }
      // Calculate board position.
      int many = cellSize << 3;
      final int frameGap = 1;
      many += (frameGap << 1);
      // Same geometry as paint, so tap positions line up with the drawn squares.
      final int left = (getWidth() - many)/2;
      final int top = (getHeight() - many)/2;
      if ((y >= top) && (x >= left))
      {
         // Integer division by cellSize gives the square; results of 8 or more, from taps past the
         // board, are ignored.
         int cellX = (x - left)/cellSize;
         int cellY = (y - top)/cellSize;
         if ((cellX < 8) && (cellY < 8))
         {
            // In the reversed view, screen square {r, c} is array square {7 - r, 7 - c}, the same
            // flip paint applies.
            if ((boardFixed == false) && (lowerTurn == true))
            {
               cellX = 7 - cellX; cellY = 7 - cellY;
            }
            // The cursor is moved onto the tapped square first, so keyPressed acts on it.
            if (highlight[cellY][cellX] == true)
            {
               cursor[0] = cellY; cursor[1] = cellX;
               keyPressed(KEY_NUM5);
            }
            else if ((pieceSelected == true) &&
               (selected[0] == cellY) && (selected[1] == cellX))
            {
               keyPressed(KEY_POUND);
            }
            else if (message != null) keyPressed(KEY_NUM5);
         }
      }
   }

   /**
    * Packs the whole game state into bytes with DataOutputStream, in a fixed order that
    * deserialize reads back field for field, so a change to one needs the same change to the
    * other. Board and attacked rows go out as 8 raw bytes each, the candidate count as one byte,
    * and the message as a flag plus a UTF string. Exceptions are swallowed, and data stays null if
    * one happens before the buffer is copied.
    */
   final byte[] serialize()
   {
      ByteArrayOutputStream storage = new ByteArrayOutputStream();
      DataOutputStream saved = new DataOutputStream(storage);
      byte[] data = null;
      try
      {
         saved.writeByte(selected[0]);
         saved.writeByte(selected[1]);
         saved.writeByte(lowerKing[0]);
         saved.writeByte(lowerKing[1]);
         saved.writeBoolean(lowerKingMoved);
         saved.writeBoolean(lowerTurn);
         for (int i = 0; i < 8; i++)
            saved.write(board[i]);
         saved.writeByte(pawnDoubleStepCol);
         saved.writeBoolean(boardFixed);
         saved.writeBoolean(pieceSelected);
         saved.writeBoolean(pieceNav);
         saved.writeByte(blackCursor[0]);
         saved.writeByte(blackCursor[1]);
         saved.writeByte(whiteCursor[0]);
         saved.writeByte(whiteCursor[1]);
         saved.writeByte(cursor[0]);
         saved.writeByte(cursor[1]);
         for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++)
               saved.writeBoolean(highlight[i][j]);
         for (int i = 0; i < 8; i++)
            saved.write(attacked[i]);
         saved.writeByte(upperKing[0]);
         saved.writeByte(upperKing[1]);
         saved.writeBoolean(upperKingMoved);
         if (candidates != null)
         {
            // write(int) stores only the low 8 bits, so the count is a single byte, which
            // deserialize reads back with read().
            saved.write(candidates.length);
            for (int i = 0; i < candidates.length; i++)
            {
               saved.write(candidates[i][0]);
               saved.write(candidates[i][1]);
            }
         }
         else saved.write(0);
         if (message != null)
         {
            saved.writeBoolean(true);
            saved.writeUTF(message);
         }
         else saved.writeBoolean(false);
         // Closing flushes the data stream before the buffer's contents are copied out.
         saved.close();
         storage.close();
         data = storage.toByteArray();
      }
      catch (Exception ex) {}
      return data;
   }

   /**
    * Restores state written by serialize into the arrays the constructor allocated, so the canvas
    * must be constructed first. Null or empty input leaves the game untouched. A read error stops
    * restoring partway, leaving the fields read so far already replaced.
    */
   final void deserialize(byte[] data)
   {
      if ((data == null) || (data.length == 0)) return;
      ByteArrayInputStream storage = new ByteArrayInputStream(data);
      DataInputStream saved = new DataInputStream(storage);
      try
      {
         selected[0] = saved.readByte();
         selected[1] = saved.readByte();
         lowerKing[0] = saved.readByte();
         lowerKing[1] = saved.readByte();
         lowerKingMoved = saved.readBoolean();
         lowerTurn = saved.readBoolean();
         for (int i = 0; i < 8; i++)
            saved.read(board[i]);
         pawnDoubleStepCol = saved.readByte();
         boardFixed = saved.readBoolean();
         pieceSelected = saved.readBoolean();
         pieceNav = saved.readBoolean();
         blackCursor[0] = saved.readByte();
         blackCursor[1] = saved.readByte();
         whiteCursor[0] = saved.readByte();
         whiteCursor[1] = saved.readByte();
         // cursor must point at the mover's array before its two bytes are read; because it
         // aliases blackCursor or whiteCursor, those bytes land in that array, matching what
         // serialize wrote for it.
         cursor = lowerTurn ? blackCursor : whiteCursor;
         cursor[0] = saved.readByte();
         cursor[1] = saved.readByte();
         for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++)
               highlight[i][j] = saved.readBoolean();
         for (int i = 0; i < 8; i++) saved.read(attacked[i]);
         upperKing[0] = saved.readByte();
         upperKing[1] = saved.readByte();
         upperKingMoved = saved.readBoolean();
         int last;
         // A count of zero means serialize found no candidates to write.
         if ((last = saved.read()) > 0)
         { 
            candidates = new int[last][2];
            for (int i = 0; i < candidates.length; i++)
            {
               candidates[i][0] = saved.read();
               candidates[i][1] = saved.read();
            }
         }
         if (saved.readBoolean())
         {
            message = saved.readUTF();
         }
      }
      catch (Exception ex) {}
   }
}
