/*
 * Walks the main menu by number keys, fire and pointer, then fires EXIT and checks that the record
 * store is closed and the emulator no longer holds a context for the MIDlet. Since EXIT ends the
 * application, nothing may use Phone after this test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 2, in a JVM of its own since EXIT ends the application. */
public class MainMenuTest
{
   @Test
   public void menuKeysWrapEntriesOpenByKeyOrTapAndExitEndsTheApplication() throws Exception
   {
      Phone.start();
      // 5 leaves the splash for the menu.
      Phone.key(Canvas.KEY_NUM5);
      final ItemListCanvas menu = (ItemListCanvas) Phone.current();
      assertEquals("Chess 1.0.0\nPlay\nSettings\nHelp\n", Phone.text());

      // 2 on the first entry wraps to the last, and 8 on the last wraps back to the first.
      Phone.key(Canvas.KEY_NUM2);
      assertEquals(2, menu.getSelectedIndex());
      Phone.key(Canvas.KEY_NUM8);
      assertEquals(0, menu.getSelectedIndex());
      Phone.key(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
      assertEquals("Settings", ((ItemListCanvas) Phone.current()).getTitle());
      Phone.command("BACK");
      assertSame(menu, Phone.current());

      // Fire is the SELECT key's game action.
      Phone.key(Canvas.KEY_NUM2, Phone.game.getKeyCode(Canvas.FIRE));
      assertSame(Phone.game, Phone.current());
      Phone.command("BACK");

      // A row is font height tall, from firstItemY down; a press and release on two rows opens
      // nothing.
      final int top = ((Integer) Phone.field(menu, "firstItemY")).intValue();
      final int row = ((Font) Phone.field(menu, "font")).getHeight();
      Phone.run(() ->
      {
         // The press falls inside the third row, Help, and the release falls in the second.
         menu.pointerPressed(10, top + 2 * row + 1);
         menu.pointerReleased(10, top + row + 1);
      });
      assertSame(menu, Phone.current());
      Phone.tap(10, top + 2 * row + 1);
      assertTrue(Phone.current() instanceof PagedTextCanvas);
      Phone.command("BACK");

      // EXIT closes the record store and ends the MIDlet.
      Phone.command("EXIT");
      try
      {
         ((RecordStore) Phone.field(Phone.midlet, "store")).getNumRecords();
         fail("record store still open");
      }
      catch (RecordStoreNotOpenException closed)
      {
      }
      assertNull(MIDletBridge.getMIDletContext(Phone.midlet));
   }
}
