/*
 * Pins down how CommandParser rewrites editor text for the engine: #< markers become eqprint
 * calls, plain scripts gain prints, and substrings are replaced.
 */
package com.ralrelin.mathscriptlite;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommandParserTest {
    @Test
    public void expandInputCommandTurnsEachMarkerIntoEqprint() {
        assertEquals("a=1;eqprint('a+1', a+1)", CommandParser.ExpandInputCommand("a=1;#< a+1"));
        // Surrounding spaces are trimmed, the space after #< is optional, and a marker's
        // expression ends at a semicolon or a newline.
        assertEquals("eqprint('x', x)\neqprint('y', y);z=1", CommandParser.ExpandInputCommand(" #< x\n#<y;z=1 "));
    }

    @Test
    public void includePrintStatementsByKindOfLine() {
        // Assignments, += included, keep their line and gain a #< marker for the name. Bare
        // expressions, comparisons and calls with keyword arguments are wrapped in eqprint,
        // keeping their indent. Import lines and an assignment with no right side stay as they
        // are. Blank lines are dropped, even those holding only whitespace or \r.
        assertEquals("x = 3\n#< x\n", CommandParser.IncludePrintStatements("x = 3", false));
        assertEquals("  eqprint(x+1)\n", CommandParser.IncludePrintStatements("  x+1", false));
        assertEquals("eqprint(x==1)\n", CommandParser.IncludePrintStatements("x==1", false));
        assertEquals("eqprint(f(x=1))\n", CommandParser.IncludePrintStatements("f(x=1)", false));
        assertEquals("if x>1:\n    y=2\n    #< y\n", CommandParser.IncludePrintStatements("if x>1:\n\n    y=2", false));
        assertEquals("import os\nx=\n", CommandParser.IncludePrintStatements("import os\nx=", false));
        assertEquals("a=1\n#< a\neqprint(b)\n", CommandParser.IncludePrintStatements("a=1\n  \n\r\nb", false));
        assertEquals("x += 1\n#< x\n", CommandParser.IncludePrintStatements("x += 1", false));
        assertEquals("eqprint(x <= 1)\n", CommandParser.IncludePrintStatements("x <= 1", false));
        assertEquals("eqprint(x!=1)\n", CommandParser.IncludePrintStatements("x!=1", false));
    }

    @Test
    public void includePrintStatementsInHelpMode() {
        // In help mode an expression is echoed as a >>> prompt, with its single quotes turned
        // double inside the print; it is then assigned to ans and marked. An assignment stays
        // unchanged.
        assertEquals("print('>>> sin(\"a\")')\nans = sin('a')\n#< ans\n",
                CommandParser.IncludePrintStatements("sin('a')", true));
        assertEquals("a = 1\n", CommandParser.IncludePrintStatements("a = 1", true));
    }

    @Test
    public void replaceAllWordsReplacesEveryOccurrence() {
        assertEquals("aYbY", CommandParser.replaceAllWords("aXbX", "X", "Y"));
        // The backslash is matched as plain text.
        assertEquals("\\sin x", CommandParser.replaceAllWords("\\operatorname\\sin x", "\\operatorname", ""));
    }
}
