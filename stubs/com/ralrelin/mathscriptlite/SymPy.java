// Stand-in for the app's embedded Python 2 engine with SymPy, a native interpreter that can't be had
// here: each call goes to one long-lived Debian /usr/bin/python3 (python3-sympy), whose interpreter
// state all calls share, and LaTeX images are made by Debian's mimetex.
package com.ralrelin.mathscriptlite;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class SymPy {
    /**
     * Reads "size TAB outpath TAB errpath" and the script, runs it with print going to outpath and the
     * traceback to errpath, and answers with the length of str(__tmpresult__) and its text, or -1.
     */
    private static final String DRIVER = String.join("\n",
            "import sys, os, traceback",
            "g = {'__name__': '__main__'}",
            "def execfile(path, globs=None, locs=None):",
            "    with open(path) as f:",
            "        exec(compile(f.read(), path, 'exec'), g if globs is None else globs, locs)",
            "g['execfile'] = execfile",
            "pipein, pipeout = sys.stdin.buffer, sys.stdout.buffer",
            "while True:",
            "    head = pipein.readline()",
            "    if not head: break",
            "    size, out, err = head.decode().rstrip('\\n').split('\\t')",
            "    src = pipein.read(int(size)).decode()",
            "    sys.stdout = open(out or os.devnull, 'w')",
            "    sys.stderr = open(err, 'w') if err else sys.__stderr__",
            "    g.pop('__tmpresult__', None)",
            "    result = None",
            "    try:",
            "        exec(compile(src, '<script>', 'exec'), g)",
            "        result = g.get('__tmpresult__')",
            "    except BaseException:",
            "        traceback.print_exc()",
            "    sys.stdout.close()",
            "    if err: sys.stderr.close()",
            "    sys.stdout, sys.stderr = sys.__stdout__, sys.__stderr__",
            "    data = str(result).encode()",
            "    pipeout.write(b'-1\\n' if result is None else b'%d\\n' % len(data) + data)",
            "    pipeout.flush()");

    private static Process sPython;

    private static synchronized String run(String script, String outpath, String errpath) {
        try {
            if (sPython == null || !sPython.isAlive()) {
                sPython = new ProcessBuilder("/usr/bin/python3", "-u", "-c", DRIVER)
                        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            }
            byte[] src = script.getBytes(StandardCharsets.UTF_8);
            OutputStream out = sPython.getOutputStream();
            out.write((src.length + "\t" + outpath + "\t" + errpath + "\n").getBytes(StandardCharsets.UTF_8));
            out.write(src);
            out.flush();
            InputStream in = sPython.getInputStream();
            StringBuilder size = new StringBuilder();
            for (int c = in.read(); c != '\n'; c = in.read()) {
                if (c < 0) throw new IOException("Python engine stopped");
                size.append((char) c);
            }
            int n = Integer.parseInt(size.toString());
            if (n < 0) return null;
            byte[] data = new byte[n];
            new DataInputStream(in).readFully(data);
            return new String(data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void runScript(String script) {
        run(script, "", "");
    }

    public static void runScript(String script, String outpath, String errpath) {
        run(script, outpath, errpath);
    }

    /** Runs "__tmpresult__ = str(...)" and gives __tmpresult__, or null when the statement raised. */
    public static String runString(String statement) {
        return run(statement, "", "");
    }

    public static void CreateGifFromEqn(String latex, String gifpath) {
        try {
            new ProcessBuilder("mimetex", "-e", gifpath, latex)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start().waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }
}
