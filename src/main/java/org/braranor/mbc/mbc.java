package org.braranor.mbc;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Edits BASIC source in a text box. The Compile command replaces the text with the generated Java.
 */
public class mbc extends MIDlet implements CommandListener {
	/**
	 * Starts with a 4096-character capacity. setString throws when text exceeds the maximum size,
	 * so the box grows to fit a longer output.
	 */
	private TextBox inputBox = new TextBox("title", "10for i%=0 to 20\n"+
		"10dim test%(i%)\n"+
		"20 print \"test\"+i%\n"+
		"25test%(i%)=select(\"test\",\"first\",\"second\")\n"+
		"30for j%=3 to i% step 2\n"+
		"40input \"a\",j%\n"+
		"50 next j%\n"+
		"60 next i%\n",4096, TextField.ANY);
	
	public void startApp() {
		Display.getDisplay(this).setCurrent(inputBox);
		inputBox.setCommandListener(this);
		inputBox.addCommand(new Command("Compile", Command.OK, 0));
		
	}
	
	public void pauseApp() {}
	
	public void destroyApp(boolean unconditional) {}
	
	public void commandAction(Command c, Displayable s) {
		// Each command uses a fresh compiler. A failed compile leaves output null: the box keeps
		// the source and an alert tells of the failure.
		BasicCompiler b = new BasicCompiler();
		b.source=inputBox.getString();
		b.compile();
		System.out.println("------------------------------");
		System.out.println(b.output);
		if (b.output==null) {
			Display.getDisplay(this).setCurrent(new Alert("Compile", "Compile failed", null, AlertType.ERROR), inputBox);
			return;
		}
		inputBox.setMaxSize(Math.max(inputBox.getMaxSize(), b.output.length()));
		inputBox.setString(b.output);
	}
}
