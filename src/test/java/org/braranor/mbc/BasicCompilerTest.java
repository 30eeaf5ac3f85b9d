/*
 * Checks BasicCompiler's translation of numbered BASIC lines into Java by compiling short programs
 * and looking for expected pieces in the output. Each test goes through compile, which sets
 * source, runs compile() and reads output. assertHas matches substrings only, so whatever
 * surrounds a fragment does not matter.
 */
package org.braranor.mbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BasicCompilerTest {
	/**
	 * Returns the output field exactly as compile() leaves it, which may be null (see the last
	 * test).
	 */
	private static String compile(String source) {
		BasicCompiler b = new BasicCompiler();
		b.source = source;
		b.compile();
		return b.output;
	}

	private static void assertHas(String output, String part) {
		assertTrue(part + " not in\n" + output, output.indexOf(part) >= 0);
	}

	@Test
	public void gotosBecomeLoops() {
		assertHas(compile("10 print c\n20 goto 10\n"), "do{print(c);\n}while(true);\n");
		// A backward goto under an if turns into a do-while that loops on that same condition.
		assertHas(compile("10 a=a+1\n20 if a<10 then goto 10\n"), "do{a=a+1;\n}while(a<10);\n");
		assertHas(compile("10 if b=5 then goto 40\n20 b=b+1\n30 goto 10\n40 print b\n"),
			"while(!(b==5)){\nb=b+1;\n}\nprint(b);\n");
	}

	@Test
	public void statementsAndVariables() {
		String out = compile("10 read x$,n%,y\n70 if n%=3 and y<>2 then print \"eq\"\n"
			+ "80 sleep 100;alert \"hi\"\n90 data 1,2,abc,3\n95 dim k$(5)\n110 if n%>1 then c=2\n100 input m%\n");
		assertHas(out, "x$=readstring();n=readint();y=readdouble();\n");
		assertHas(out, "if(n==3 && y!=2){print(\"eq\");}\n");
		assertHas(out, "sleep(100);alert(\"hi\");\n");
		// The expected sequence leaves out the non-numeric item abc.
		assertHas(out, "data(1);data(2);data(3);\n");
		assertHas(out, "k$=new String[5];\n");
		assertHas(out, "if(n>1){c=2;}\n");
		assertHas(out, "m=input(\"\");\n");
		// The declarations follow the suffixes: x$ becomes a String, n% an int, and unsuffixed y
		// and c become doubles.
		assertHas(out, "\nString x$;\n");
		assertHas(out, "\nint n;\n");
		assertHas(out, "\ndouble y;\n");
		assertHas(out, "\ndouble c;\n");
		assertHas(out, "\nString k$[];String k$(int index){return k$[index];}\n");
		// No '%' may remain anywhere, so int names always lose their suffix in the output.
		assertEquals(-1, out.indexOf('%'));
	}

	@Test
	public void conditionOperators() {
		assertHas(compile("10 if score<=1 and a>=2 or b=3 bitor c=4 then print 1\n"),
			"if(score<=1 && a>=2 || b==3 | c==4){print(1);}\n");
		assertHas(compile("10 if not order bitand b then print 1\n"), "if(! order & b){print(1);}\n");
	}

	@Test
	public void lineWithoutNumberLeavesNoOutput() {
		// A single line with no number is enough to make output null.
		assertNull(compile("10 print 1\nprint 2\n"));
	}
}
