import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 1: the splash the host starts on, in English, and in Portuguese for "pt" locales; a device
 * without a locale gets English.
 */
public class SplashTest
{
   @Test
   public void splashShowsContactAndPressAnyKeyInTheLocalesLanguage() throws Exception
   {
      Phone.start();
      assertEquals("player@mail.example\nPress any key\n", Phone.text());

      System.setProperty("microedition.locale", "pt-BR");
      final ChessCanvas portuguese = (ChessCanvas) Phone.field(new ChessMidlet(), "game");
      System.clearProperty("microedition.locale");
      final ChessCanvas none = (ChessCanvas) Phone.field(new ChessMidlet(), "game");
      System.setProperty("microedition.locale", "en-US");
      assertEquals("player@mail.example\nAperte uma tecla\n", Phone.text(portuguese));
      assertEquals("player@mail.example\nPress any key\n", Phone.text(none));
      Phone.run(() -> portuguese.keyPressed(Canvas.KEY_NUM5));
      assertEquals("Chess 1.0.0\nJogar\nConfigurações\nAjuda\n",
         Phone.text((Canvas) Phone.field(portuguese, "menu")));
   }
}
