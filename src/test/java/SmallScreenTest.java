import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Scanner;

import org.junit.Test;

/**
 * Jobs 1 and 9 on a phone with a 96 by 96 pixel screen, the smallest the game sizes its images
 * for, where even the small font is too wide for the contact line.
 */
public class SmallScreenTest
{
   @Test
   public void splashAndHelpShowOnASmallScreen() throws Exception
   {
      // The emulator's own phone with a smaller screen, written beside it so its images are found.
      final String device = new Scanner(Phone.class.getResourceAsStream(
         "/org/microemu/device/default/device.xml"), "UTF-8").useDelimiter("\\A").next();
      final File small = new File(Phone.class.getResource("/").getPath(),
         "org/microemu/device/default/small.xml");
      small.getParentFile().mkdirs();
      FileOutputStream out = new FileOutputStream(small);
      out.write(device.replaceAll("<(width|height)>(176|220)</", "<$1>96</").getBytes("UTF-8"));
      out.close();
      Phone.start("org/microemu/device/default/small.xml");
      assertEquals(96, Phone.game.getWidth());
      assertEquals("player@mail.example\nPress any key\n", Phone.text());

      Phone.showBoard();
      Phone.open(2);
      StringBuffer help = new StringBuffer(Phone.text());
      while (Phone.find("NEXT") != null)
      {
         Phone.command("NEXT");
         help.append(Phone.text());
      }
      assertEquals("To unselect a piece press the same piece again. If you have any comments"
         + " about this game contact the developer: player@mail.example",
         help.toString().replace('\n', ' ').replaceAll(" +", " ").trim());
   }
}
