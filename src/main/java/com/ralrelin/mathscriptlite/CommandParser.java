/*
 * Rewrites script text so that evaluated lines print their results. IncludePrintStatements walks
 * the lines and keeps each one, wraps it in eqprint, or adds a "#< name" line after an assignment.
 * Those marker lines use the form that ExpandInputCommand turns into eqprint('expr', expr) calls.
 * replaceAllWords is a literal repeat-until-gone substitution.
 */
package com.ralrelin.mathscriptlite;

import java.util.StringTokenizer;

public class CommandParser {
	
	static final String COMENT_MARKER = "#";
	static final String PRINT_MARKER = "#<";
	/**
	 * The first character of this and the next two markers ends a print expression in
	 * ExpandInputCommand.
	 */
	static final String COMMAND_MARKER = ";";
	static final String LINE_MARKER = "\n";
	static final String NULL_MARKER = "\0";
	
	// Expands every "#< expr" into "eqprint('expr', expr)"
	static String ExpandInputCommand(String in){
		int limpos = 0;
		String expanded = "";
		// The whole input is trimmed even when it holds no marker, and empty input returns "".
		String rest = in.trim();
		limpos = rest.indexOf(PRINT_MARKER);
		while(true){
			if( limpos >= 0 ){
				expanded = expanded + rest.substring(0, limpos);
				rest = rest.substring(limpos + PRINT_MARKER.length()).trim();
				int maxlen = rest.length();
				// With no terminator the expression runs to the end of the text. For example,
				// "a=1\n#< a+b; c" becomes "a=1\neqprint('a+b', a+b); c".
				for(limpos = 0; limpos < maxlen; limpos = limpos + 1 ){
					char ch = rest.charAt(limpos);
					if( ch == COMMAND_MARKER.charAt(0) || ch == LINE_MARKER.charAt(0) || ch == NULL_MARKER.charAt(0)){
						break;
					}
				}
				String cmd = rest.substring(0, limpos);
				expanded = expanded + "eqprint('"+cmd+"', " + cmd + ")";
				rest = rest.substring(limpos);
			}
			limpos = rest.indexOf(PRINT_MARKER);
			if( limpos < 0 )
				break;
		}
		return expanded + rest;
	}
	
	/**
	 * Matching is literal, not regex, and restarts from the beginning after each swap, so
	 * replacing "aa" with "a" in "aaaa" yields "a".
	 */
	static String replaceAllWords(String original, String find, String replacement) {
		int index = -1;
		while(true){
			index = original.indexOf(find);
			if( index >= 0 ){
				String partBefore = original.substring(0, index);
				String partAfter  = original.substring(index + find.length());
				original = partBefore + replacement + partAfter;
			}
			else
				break;
		}
		return original;
	}
	
	public static String IncludePrintStatements(String cmd, boolean helpmode){  
		String res = "";
	    // The tokenizer skips empty tokens, so blank lines are dropped and every emitted line ends
	    // in "\n".
	    final StringTokenizer tokenizer = new StringTokenizer(cmd, "\n");
	    String pcmd, trimmedcmd;
	    
	    while ( tokenizer.hasMoreElements() ) {
	      pcmd = tokenizer.nextToken();
	      trimmedcmd = pcmd.trim();
	      // Lines of only white space, such as a lone '\r', are left out like empty ones.
	      if( trimmedcmd.length() == 0 )
	    	  continue;
	      // Indentation is rebuilt as spaces, one for each character trimmed from either end, so
	      // "\tx" becomes " x".
	      int nspc = pcmd.length() - trimmedcmd.length();
	      String leadspace = "";
	      for(int j = 0; j < nspc; j++ )
	    	  leadspace = leadspace + " ";
	      
	      // Stripping spaces lets "x = 3" and "x=3" take the same path.
	      trimmedcmd = trimmedcmd.replaceAll(" ", "");
	  	  
	      // Lines with keywords, comments or existing prints are kept unchanged
	      if( trimmedcmd.indexOf("import") >= 0 || trimmedcmd.indexOf("return") >= 0 ||
	    	  trimmedcmd.indexOf("and") >= 0 || trimmedcmd.indexOf("from") >= 0 ||
	    	  trimmedcmd.indexOf("not") >= 0 || trimmedcmd.indexOf("global") >= 0 ||
	    	  trimmedcmd.indexOf("or") >= 0 || trimmedcmd.indexOf("var") >= 0 ||
	    	  trimmedcmd.indexOf("with") >= 0 || trimmedcmd.indexOf("yield") >= 0 ||
	    	  trimmedcmd.indexOf("break") >= 0 || trimmedcmd.indexOf("continue") >= 0 ||
	    	  trimmedcmd.indexOf("raise ") >= 0 || trimmedcmd.indexOf('#') == 0 ||
	    	  pcmd.indexOf("print") >= 0 || pcmd.indexOf("#<") >= 0  ){
	    	  // The checks are substring tests on space-free text, so a name like "color" or
	    	  // "notes" also keeps its line unchanged.
	    	  res = res + pcmd + "\n";
	      }
	      else{
	    	  // Lines ending in ':' are block headers and pass through as they are.
	    	  if( trimmedcmd.charAt(trimmedcmd.length()-1) == ':')
	    		  res = res + pcmd + "\n";
		      else if( trimmedcmd.indexOf('=') < 0 || 
			           (trimmedcmd.indexOf('(') >= 0 && trimmedcmd.indexOf('=') > trimmedcmd.indexOf('(')) ){
		    	  // Reached when there is no '=' or the first '=' follows a '(', as in f(x=1).
		    	  // Help mode echoes the line with quotes turned to \", stores it in ans, then
		    	  // prints ans through a marker.
		    	  if( helpmode ){
					  res = res + leadspace + "print('>>> " + trimmedcmd.replaceAll("\"", "\\\"").replaceAll("'", "\\\"") + "')\n";
					  res = res + leadspace + "ans = " + pcmd.trim() + "\n";
					  res = res + leadspace + "#< ans\n";
					  continue;
				  }
		    	  else{
			          res = res + leadspace + "eqprint(" + pcmd.trim() + ")\n";
		    	  }
		      }
		      else{
		    	  if( helpmode ){
					  res = res + pcmd + "\n";
					  continue;
				  }
		    	  else{
		    		  // For "x<<=1" the text before '=' is "x<<", whose final '<' follows another
		    		  // '<', so it counts as an assignment and the printed name is "x".
		    		  int eqind = trimmedcmd.indexOf('=');
		    		  // A trailing '=', as in "x=", keeps the line unchanged.
		    		  if( trimmedcmd.length() < eqind + 2 ){
				          res = res + pcmd + "\n";
		    		  }
		    		  else if( trimmedcmd.charAt(eqind + 1) != '=' && !trimmedcmd.substring(0, eqind).matches(".*(?<![<>])[<>!]") ){
		    			  // Assignment: keep the line and print the assigned variable
		    			  res = res + pcmd + "\n";
		    			  // For "x = 3" or "x += 3" the line is kept and "#< x" follows. "==", "<=",
		    			  // ">=" and "!=" comparisons fall through to eqprint instead.
		    			  String var = trimmedcmd.substring(0, eqind).replaceAll("[-+*/%&|^<>@]+$", "");
			    		  res = res + leadspace + "#< " + var  + "\n";
			         }
		    		  else
			    		  res = res + leadspace + "eqprint(" + pcmd.trim() + ")\n";
		    	  }
		         
		      }
	      }
	    }
	    return res;
	}
	
}
