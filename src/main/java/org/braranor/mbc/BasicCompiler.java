/*
 * Translates numbered BASIC source into the Java text of a class MBClass that extends MBLib.
 * compile() normalizes each line, splits off its line number, then walks the lines in order and
 * hands each pending one to compileStatement, which dispatches to the if, goto, for, data,
 * assignment and expression translators. The goto, while and do translators reach ahead or back
 * through the shared lines, compiled and pending arrays, write other lines' text and clear their
 * pending flag so the main pass skips them. Variables found along the way collect in a map that
 * becomes field declarations, and a final text cleanup turns everything into output.
 */
package org.braranor.mbc;

import java.util.Enumeration;
import java.util.Hashtable;

public final class BasicCompiler {
	/**
	 * Raw program text, one numbered BASIC line per newline; it must be set before compile().
	 */
	public String source;
	/**
	 * Each source line, trimmed and lowercased outside quotes, with its leading number removed by
	 * compile().
	 */
	private String lines[];
	/**
	 * Java text for each line, at the same index as lines; joined into main() in index order.
	 */
	private String compiled[];
	/**
	 * BASIC line number at each index, used by findLine to turn goto targets into indices.
	 */
	private int lineNumbers[];
	/**
	 * True while the main pass in compile() still has to translate the line.
	 */
	private boolean pending[];
	/**
	 * Maps each field declaration text to its Java type: a plain name, or for dim arrays the array
	 * name plus an accessor method.
	 */
	private Hashtable variables = new Hashtable();
	/**
	 * Generated Java source; stays null when compile() throws.
	 */
	public String output;
	
	private static void debug(String t)
	{
		System.out.println("debug: "+t);
	}

	/**
	 * Linear search from index 0; returns the index of the first line carrying this number, or -1
	 * if none does.
	 */
	private int findLine(int line)
	{
		for (int n=0; n<lineNumbers.length; n++) {
			if (lineNumbers[n]==line)
				return n;
		}
		return -1;
	}
	
	/**
	 * Any exception in the passes below is caught and printed, which leaves output unset.
	 */
	public final void compile()
	{

		try {
			lines = StringUtil.split(this.source,"\n");
			compiled = new String[lines.length];
			lineNumbers = new int[lines.length];
			pending = new boolean[lines.length];
			for (int n=0;n<lines.length;n++) {
				// Lowercasing makes keyword matching case-insensitive. It lowercases names too, but
				// not string literals.
				StringBuffer t = new StringBuffer(lines[n].trim());
				boolean quoted = false;
				for (int j=0;j<t.length();j++) {
					if (t.charAt(j)=='"') quoted=!quoted;
					else if (!quoted) t.setCharAt(j, Character.toLowerCase(t.charAt(j)));
				}
				lines[n] =  t.toString();
				pending[n]=true;
				compiled[n]="";
			}
			for (int n=0; n<lineNumbers.length; n++)
			{
				lineNumbers[n] = 0;
				StringBuffer d = new StringBuffer();
				char c;
				// Every line must begin with digits: an empty line fails at charAt(0), and a line
				// made only of digits fails when j reaches its length.
				for (int j=0;StringUtil.isDigit(c=lines[n].charAt(j));j++) d.append(c);
					// With no digits parseInt("") throws and aborts the compile. For
					// "25test%(i%)=..." this gives 25, and the rest becomes "test%(i%)=..." after
					// trimming.
					lineNumbers[n] = Integer.parseInt(d.toString());
				lines[n] = lines[n].substring(d.length()).trim();
			}
			
			// Lines already emitted by a loop translator have pending false and are skipped here.
			for (int n=0;n<lines.length;n++) {
				if (pending[n])	{
					System.out.print("main:");
					compiled[n] = compileStatement(lines[n], n);
				}
				
			}
			StringBuffer out = new StringBuffer();
			out.append("public class MBClass extends MBLib\n{\n");
			// Each map entry becomes a field line written as type then key; an array key already
			// carries its own ';' and accessor, giving e.g. "int test[];int test(int
			// index){...};".
			Enumeration names = variables.keys();
			while (names.hasMoreElements())
			{
				Object name = names.nextElement();
				out.append(variables.get(name)+" "+name+";\n");
			}
			out.append("public void main()\n{\n");
			// Each line's text gets a ';' appended, so empty or block-closing entries produce
			// ";;", "{;" or "};", which the replacements below collapse.
			for (int n=0;n<compiled.length;n++)
				out.append(compiled[n]+";\n");
				// Runs once, after the loop, closing main() and the class.
				out.append("}\n}");
			
	    StringUtil.replace(out, "\n\n", "\n");
			StringUtil.replace(out, ";;", ";");
			StringUtil.replace(out, "{;", "{");
			StringUtil.replace(out, "};", "}");
			// Int variables are stored without their '%', so each "name%" left in the text is
			// rewritten to the bare name, e.g. "j<=i%" becomes "j<=i".
			names = variables.keys();
			while (names.hasMoreElements()) {
				String name = names.nextElement().toString();
				String subst = name;
				if (variables.get(name).equals("int")) subst=name+"%";
				StringUtil.replace(out, subst, name);
			}
			output=out.toString();
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Tests are prefix matches in a fixed order, so if, goto, for, data and next take precedence
	 * over the '=' check that marks an assignment; any other text is compiled as one or more
	 * expressions.
	 */
	private String compileStatement(String line, int position)
	{
		debug("Compile stmt '"+line+"' "+position);
		if (line.startsWith("if")) { 
			return compileIf(line, position);
		}
		if (line.startsWith("goto")) { 
			// Skips "goto " (5 characters) and maps the target number to its index.
			int d = findLine(Integer.parseInt(line.substring(5).trim()));
			debug("Compile goto '"+line+"' "+position+" "+d);
			// A backward jump reopens the target line's text with "do{" and closes an endless loop
			// here, so "10 print x" and "20 goto 10" give "do{print(x)" and "}while(true)". A
			// forward jump emits nothing, and a jump to itself loops forever.
			if (d<position) {
				compiled[d]="do{"+compileStatement(lines[d], d);
				pending[d]=false;
				return "}while(true)";
			} else if (d>position) {
				return "";
			}
			return "while(true);";
		}
		else if (line.startsWith("for")) {
			return compileFor(line, position);
		} else if (line.startsWith("data")) {
			return compileData(line);
		} else if (line.startsWith("next")) {
			return "\n}";
		} else if (line.indexOf('=')>0) {
			int p;
			String name = (line.substring(0,line.indexOf('=')).trim());
			String array = "";
			// Array element: "test%(i%)" becomes "test[i%]", dropping the '%' from the array name
			// only; the index keeps its '%' until the final rewrite in compile().
			if ((p=name.indexOf('('))>0)
			{
			    String index = name.substring(p+1,name.lastIndexOf(')'));
			    name = ((name.substring(0,p).endsWith("%"))?(name.substring(0,p-1)):(name.substring(0,p)))+"["+index+"]";
			    System.out.println("Compile assign to array '"+line+"' name='"+name+"'");     
			} else name = declareVariable(name);
			String expr = line.substring(line.indexOf('=')+1).trim();
			System.out.println("Compile assign '"+line+"' expression='"+expr+"'");	
			return name+"="+compileExpression(expr);
		}
		else {
			// Several ';'-separated statements are compiled and joined with ';' between them.
			String b[] = StringUtil.split(line,";");
			StringBuffer sb = new StringBuffer();
			for (int j=0;j<b.length; j++)
				sb.append((j>0?";":"")+compileExpression(b[j]));
			pending[position]=false;
			return sb.toString();
		} 
	}
	
	/**
	 * Keyword forms become calls of the same name; unmatched text is returned unchanged, so
	 * arithmetic passes through as Java.
	 */
	private String compileExpression(String e)
	{
		System.out.println("Compile expression '"+e+"'");
		if (e.startsWith("input ")) { 
			// "input a%" has no comma and no prompt, so the prompt is an empty string.
			int comma = e.indexOf(',');
			String expr = comma<0?"\"\"":e.substring(6, comma).trim();
			String name = declareVariable(e.substring(comma<0?6:comma+1).trim());
			return name+"=input("+expr+")";
		} else if (e.startsWith("print ")) {
			String expr = e.substring(6).trim();
			return ("print("+expr+")");
		} else if (e.startsWith("sleep ")) {
			String expr = e.substring(6).trim();
			return ("sleep("+expr+")");
		} else if (e.startsWith("rem ")) {
			String expr = e.substring(4).trim();
			// Becomes a line comment, and the ';' that compile() appends lands inside it.
			return ("//"+expr);
		} else if (e.startsWith("deg")) {
			return ("deg()");
		} else if (e.startsWith("rad")) {
			return ("rad()");
		} else if (e.startsWith("pop")) {
			return ("");	
		} else if (e.startsWith("stop") || e.startsWith("end") || e.startsWith("bye")) {
			return ("stop()");
		} else if (e.startsWith("dim ")) {
			int p1 = e.indexOf('(');
			int p2 = e.lastIndexOf(')');
			String name = e.substring(4, p1).trim();
			String type = "double";
			String index = e.substring(p1+1,p2).trim();
			if (name.endsWith("$")) {
				type="String";
      } else if (name.endsWith("%")) {
      	type="int";
      	name = name.substring(0, name.length()-1);
      }
			// The map key carries a field name plus an accessor. "dim test%(n)" yields "int
			// test[];int test(int index){return test[index];}".
			String declaration = name+"[];"+type+" "+name+"(int index){return "+name+"[index];}";
			System.out.println("AddArray: '"+declaration+"' of type "+type+" with length '"+index+"'");
			if (!variables.contains(declaration)) variables.put(declaration, type);
			name = e.substring(4, p1).trim();
			type = "double";
			if (name.endsWith("$")) {
				type="String";
			} else if (name.endsWith("%")) {
				type="int";
				name = name.substring(0, name.length()-1);
			}
			// For "dim test%(i%)" this returns "test=new int[i%]".
			return (name + "=new "+type+"["+index+"]");
		} else if (e.startsWith("read ")) {
			// Each name gets its own typed read call and a trailing ';', so "read a$,n%" gives
			// "a$=readstring();n=readint();".
			String b[] = StringUtil.split(e.substring(5).trim(),",");
			StringBuffer sb = new StringBuffer();
			for (int j=0;j<b.length; j++)
			{
				String name = declareVariable(b[j]);
				if (b[j].endsWith("$")) sb.append(name+"=readstring();");
				else if (b[j].endsWith("%")) sb.append(name+"=readint();");
				else sb.append(name+"=readdouble();");
			}
			return sb.toString();
		} else if (e.startsWith("select")) {
			// The text between the first '(' and the last ')' becomes an array literal:
			// select("x","y") gives select(new String[]{"x","y"}).
			String options = e.substring(e.indexOf('(')+1,e.lastIndexOf(')')).trim();
			return "select(new String[]{"+options+"})"; 
		} else if (e.startsWith("alert ")) {
			String expr = e.substring(6).trim();
			return ("alert("+expr+")");
		} else if (e.startsWith("menuadd ")) {
			String expr = e.substring(8).trim();
			return ("menuadd("+expr+")");
		} else if (e.startsWith("menuremove ")) {
			String expr = e.substring(11).trim();
			return ("menuremove("+expr+")");
		} else {
			return e;
		}
	}
	
	/**
	 * Takes the Java name and type from the suffix: "a$" stays "a$" as a String, "n%" becomes "n"
	 * as an int, and any other name is a double. Returns the name to use in generated code.
	 */
	private String declareVariable(String v)
	{
		String type = "double";
		String name = v;
		if (name.endsWith("$")) {
			type="String";
		} else if (name.endsWith("%")) {
			type="int";
			name = name.substring(0, name.length()-1);
		}
		System.out.println("AddVar: '"+name+"' of type "+type);
		if (!variables.contains(name)) variables.put(name, type);
		return name; 
	}
	
	/**
	 * Skips "data " and keeps only the comma-separated values whose first character is a digit, so
	 * "data 1,2,x" gives "data(1);data(2);".
	 */
	private static String compileData(String data)
	{
		String b[] = StringUtil.split(data.substring(5).trim(),",");
		StringBuffer sb = new StringBuffer();
		for (int j=0;j<b.length; j++)
		{
			String value = b[j].trim();
			if (!StringUtil.isDigit(value.charAt(0))) continue;
			sb.append("data("+value+");");
		}
		return sb.toString();
	
	}
	
	private String compileIf(String line, int position){
		debug("Compile if '"+line+"' "+position);
		String condition, stmt;
		// In "if c then s", condition starts after "if " and s starts after "then ".
		int then = line.indexOf("then")-1;
		// For "if a=1 then goto 10", then is 6, so the condition is "a=1" and stmt is "goto 10"; a
		// line without "then" makes substring throw.
		condition = line.substring(3,then).trim();
		stmt = line.substring(then+5).trim();
		if (stmt.startsWith("goto"))
		{
			int arg = Integer.parseInt(stmt.substring(5).trim());
			// A backward target becomes a do-while loop. A forward target becomes a while loop
			// only when the line just before it is exactly "goto" plus this line's number;
			// otherwise the raw BASIC text is returned.
			if (arg < lineNumbers[position])
				return compileDo(condition, position, findLine(arg));
			else if (arg > lineNumbers[position]) {
				if (lines[findLine(arg)-1].equals("goto "+lineNumbers[position])) return compileWhile(condition, position, findLine(arg));
				else return line;
			} else return line;
			
		} else {
			debug("Compile if stmt '"+condition+"' '"+stmt+"'");
			// Any other statement after then is compiled inline into an if block, so "if x>1 then
			// print x" gives "if(x>1){print(x);}".
			return "if"+toCondition(condition, false)+"{"+compileStatement(stmt, position)+";}";
		}
	}
	
	/**
	 * position is the if line, target the line it jumps to. Line target-1, the back-jump, turns
	 * into "}". The loop runs while the condition is false.
	 */
	private String compileWhile(String condition, int position, int target){
		debug("Compile while '"+condition+"' "+position+" "+target);
		String c=toCondition(condition, true);
		compiled[target-1]="}";
		pending[target-1]=false;
		for (int k=position+1;k<target-1;k++)
		{
			System.out.print("while:");
			compiled[k]=compileStatement(lines[k], k);
			pending[k]=false;
		}
		return "while"+c+"{";
	}
	
	/**
	 * position is the if line, target the earlier line it jumps back to. The loop repeats while the
	 * condition holds.
	 */
	private String compileDo(String condition, int position, int target){
		debug("Compile do '"+condition+"' "+position+" "+target);
		// The target line's own text opens the body, so "10 i=i+1" and "20 if i<5 then goto 10"
		// give "do{i=i+1" and "}while(i<5)".
		String c=compileStatement(lines[target], target);
		String e=toCondition(condition, false);
		compiled[target]="do{"+c;
		pending[target]=false;
    for (int k=target+1;k<position;k++)
    {
        System.out.print("do:");
    	compiled[k]=compileStatement(lines[k], k);
    	pending[k]=false;	
    }
		return "}while"+e;
	}

	private String compileFor(String line, int position)
	{
		debug("Compile for '"+line+"' "+position);
		String init, end, step ="1";
		// For "for j%=3 to i% step 2", var is "j", init "3", end "i%" and step "2"; without step,
		// step stays "1".
		int to = line.indexOf("to");
		int s = line.indexOf("step");
		int e = line.indexOf('=');
		String var = declareVariable(line.substring(4,e).trim());
		init = line.substring(e+1, to).trim();
		if (s<0) end = line.substring(to+3).trim();
		else {
			end = line.substring(to+3, s).trim();
			step = line.substring(s+5).trim();
		}
		// Body lines are compiled here but keep pending set, so the main pass compiles them again.
		// The matching next line is left for that pass, which turns it into "}".
		position++;
		// compile the loop body up to the matching "next"
		while (true) {
			System.out.print("for:");
			debug("'next "+var+"'\nfor:");
			// Without a matching "next var" the index runs past the last line, and the exception
			// aborts compile().
			if (lines[position].startsWith("next "+var)) break;
			compiled[position]=compileStatement(lines[position], position);
			position++;
		}
		
		// The header declares the counter as an int and loops while it is at most end.
		return "for(int "+var+"="+init+";"+var+"<="+end+";"+var+"+="+step+")\n{";
		
	}
	
	/**
	 * Each '=' that is not part of "<=" or ">=" becomes "==". "not", "and" and "or" are replaced
	 * only as whole words, so names such as "score" and the bit operators keep them. negate gives
	 * "(!(...))" for while loops.
	 */
	private static String toCondition(String e, boolean negate)
	{
		StringBuffer out = new StringBuffer(e);
		// "a=1 and b<=2" gives "(a==1 && b<=2)".
		int pos = out.toString().indexOf("=");
		while (pos>=0) {
			// An '=' preceded by '<' or '>' belongs to "<=" or ">="; any other '=' is doubled, and
			// pos skips the inserted character.
			if (pos==0 || "<>".indexOf(out.charAt(pos-1))<0) {
				out.delete(pos, pos+"=".length());
				out.insert(pos, "==");
				pos++;
			}
			pos = out.toString().indexOf("=", pos+1);
		}			
		// This runs after the '=' pass so that the "!=" it produces is not turned into "!==".
		StringUtil.replace(out, "<>", "!=");
		StringUtil.replaceWord(out, "not", "!");
		StringUtil.replaceWord(out, "and", "&&");
		StringUtil.replaceWord(out, "or", "||");
		StringUtil.replace(out, "bitxor", "^");
		StringUtil.replace(out, "bitor", "|");
		StringUtil.replace(out, "bitand", "&");
		if (!negate) return "("+out.toString()+")";
		else return "(!("+out.toString()+"))";
		    	
	}
	
}
