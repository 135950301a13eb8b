/*
 * Builds a table of interface texts in Portuguese or English from the device locale, hands it with
 * the MIDlet to the game canvas, and restores any saved game state from a record store. startApp
 * puts the canvas on screen only when nothing is displayed yet. pauseApp writes the canvas's
 * serialized bytes back to the same record, and destroyApp closes the store. Every store failure
 * is swallowed, so when opening fails store stays null and the game runs without saving.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class ChessMidlet extends MIDlet
{
	private ChessCanvas game;
	private RecordStore store;

	public ChessMidlet()
	{
	    String [] texts;
	    String locale = System.getProperty("microedition.locale");
	    
	    // Portuguese locales get Portuguese texts; every other locale, or none, falls back to
	    // English.
	    if(locale != null && locale.startsWith("pt"))
        {
            // Both arrays hold 23 entries in the same order, so a given index names the same text
            // in either language.
            texts = new String []
            {
		        "Jogar",
			    "Configurações",
			    "Ajuda",
			    "SAIR",
			    "SELEC.",
			    "VOLTAR",
			    "Xeque",
			    "Promoção",
			    "Rainha",
			    "Torre",
			    "Bispo",
			    "Cavalo",
			    "Aperte uma tecla",
			    "NOVO",
			    "Girar tabuleiro? ",
			    "Sim",
			    "Não",
			    "Seleção rápida? ",
			    "MUDAR",
			    "Para desmarcar uma peça toque a mesma peça novamente.",
			    "Para desmarcar uma peça pressione #.\n" +
			    "2 é cima, 4 é esquerda, 8 é baixo, 6 é direita e 5 marca.\n" +
			    "1, 3, 7 e 9 move a seleção em diagonais.\n",
			    "\nSe quiser fazer comentários sobre esse jogo contate o desenvolvedor: ",
			    "PRóX."
		    };
		}
		else
	    {
	        texts = new String []
            {
	            "Play",
		        "Settings",
		        "Help",
		        "EXIT",
		        "SELECT",
		        "BACK",
		        "Check",
		        "Promotion",
		        "Queen",
			    "Tower",
			    "Bishop",
			    "Horse",
		        "Press any key",
		        "NEW",
		        "Flip board? ",
		        "Yes",
		        "No",
			    "Scan mode? ",
			    "CHANGE",
			    "To unselect a piece press the same piece again.\n",
			    "To unselect a piece press #.\n" +
			    "2 is up, 4 is left, 8 is down, 6 is right and 5 selects.\n" +
			    "1, 3, 7 and 9 move the selection at diagonals.\n",
			    "\nIf you have any comments about this game contact the developer: ",
			    "NEXT"
            };
	    }
	    
		// The canvas is created before the store is opened, so it exists even when opening or
		// reading the store fails.
		game = new ChessCanvas(this, texts);
		try
		{
			// The saved state is kept as the first record of the store
			store = RecordStore.openRecordStore("S", true);
			// A fresh store gives its first added record the ID 1, which is why record 1 is read
			// here and overwritten in pauseApp.
			if(store.getNumRecords() > 0)
				game.deserialize(store.getRecord(1));
		}
		catch(Exception exception)
		{
	    }
	}

	protected void startApp()
	{
		// The current displayable is null only before anything has been shown, so on a resume
		// after pauseApp whatever screen was showing is kept.
		if(Display.getDisplay(this).getCurrent() == null)
			Display.getDisplay(this).setCurrent(game);
    }
  
	protected void pauseApp()
	{
		if(store != null)
		{
		  	byte [] record = game.serialize();
		  
		    // A null or empty result writes nothing and leaves the previously saved record as it
		    // was.
		    if(record != null && record.length > 0)
	            try
	            {
		       		// The first save adds the record; later saves overwrite record 1 in place.
		       		if(store.getNumRecords() == 0)
		       			store.addRecord(record, 0, record.length);
		       		else
		       			store.setRecord(1, record, 0, record.length);
		       	}
		       	catch(Exception exception)
		    	{
	            }
		}
	}
  
	protected void destroyApp(boolean unconditional)
	{
	    if(store != null)
            try
            {
                // A failure to close is ignored, since the MIDlet is ending anyway.
                store.closeRecordStore();
            }
            catch(Exception exception)
            {
            }
    }
}
