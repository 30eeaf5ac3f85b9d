/*
 * Runs the mbc MIDlet in MicroEmulator's headless host and drives it by calling its command
 * listener directly. It checks the TextBox before and after Compile in three cases: the sample
 * program, a line without a number, and a long data line.
 */
package org.braranor.mbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, through its own MIDlet class loader, and
 * presses Compile.
 */
public class MbcTest {
	@Test
	public void startsWithSampleAndCompilesIt() throws Exception {
		Headless.main(new String[] {"org.braranor.mbc.mbc"});
		MIDlet midlet = null;
		// Polls up to 100 times at 100 ms each, about ten seconds, until a MIDlet is running and
		// its display shows a screen.
		for (int n = 0; n < 100 && ((midlet = MIDletBridge.getCurrentMIDlet()) == null
				|| Display.getDisplay(midlet).getCurrent() == null); n++)
			Thread.sleep(100);
		TextBox box = (TextBox) Display.getDisplay(midlet).getCurrent();
		assertTrue(box.getString().startsWith("10for i%=0 to 20\n10dim test%(i%)\n"));
		assertTrue(box.getString().endsWith("60 next i%\n"));

		Command compile = new Command("Compile", Command.OK, 0);
		((CommandListener) midlet).commandAction(compile, box);
		String java = box.getString();
		assertTrue(java.startsWith("public class MBClass extends MBLib\n{\n"));
		assertTrue(java.indexOf("int test[];int test(int index){return test[index];}\n") >= 0);
		assertTrue(java.endsWith("public void main()\n{\nfor(int i=0;i<=20;i+=1)\n{\ntest=new int[i];\n"
			+ "print(\"test\"+i);\ntest[i]=select(new String[]{\"test\",\"first\",\"second\"});\n"
			+ "for(int j=3;j<=i;j+=2)\n{\nj=input(\"a\");\n}\n}\n}\n}"));

		box.setString("10 print 1\nprint 2\n");
		((CommandListener) midlet).commandAction(compile, box);
		// When compiling fails, the source text stays in the box and an Alert becomes the current
		// screen.
		assertEquals("10 print 1\nprint 2\n", box.getString());
		assertTrue(Display.getDisplay(midlet).getCurrent() instanceof Alert);

		StringBuffer data = new StringBuffer("10 data 1");
		// This builds 1001 data items. If each one becomes data(1); as in BasicCompilerTest, that
		// is 1001 × 8 = 8008 characters, which is just over the 8000 checked below.
		for (int n = 0; n < 1000; n++)
			data.append(",1");
		box.setString(data.toString());
		((CommandListener) midlet).commandAction(compile, box);
		assertTrue(box.getString().length() > 8000);
	}
}
