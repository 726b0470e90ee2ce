/*
 * Starts external commands and turns their output into report messages on an XmlValidationFilter.
 * readFirstLine serves version probes, run executes the validator, pipeOutput forwards each
 * non-empty line with a given type, and buildCommand makes the argument arrays.
 */
package com.valronor.vtool.pythonvalidator;

import com.valronor.vtool.XmlValidationFilter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

class PythonProcess {

    private XmlValidationFilter writer;
    /**
     * Set by PythonHtmlValidator when only python3 was found; it then picks python3 as the
     * interpreter name.
     */
    Boolean python3Found = Boolean.FALSE;

    PythonProcess(XmlValidationFilter myWriter) {
        writer = myWriter;
    }

    /**
     * Returns the first line of standard output without waiting for the process to end; null when
     * the command cannot start or prints nothing there.
     */
    public static String readFirstLine(String[] commandLine) {
        try {
            final Process process = Runtime.getRuntime().exec(commandLine);
            final BufferedReader info = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return info.readLine();
        } catch (IOException ex) {
            Logger.getLogger(PythonProcess.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    public final void run(String[] args) {
        try {
            // report the subprocess's error output, then its standard output
            final Process process = Runtime.getRuntime().exec(args);
            // All error-stream lines are reported, typed "error", before any standard-output line,
            // typed "info". Standard output is read on its own thread meanwhile.
            final FutureTask<byte[]> output = new FutureTask<>(() -> process.getInputStream().readAllBytes());
            // Reading standard output on another thread keeps the child from stalling on a full
            // pipe while the error stream is drained here; get waits until all of it is read.
            new Thread(output).start();
            pipeOutput("error", process.getErrorStream());
            pipeOutput("info", new ByteArrayInputStream(output.get()));
        } catch (InterruptedException | ExecutionException ex) {
            // Failures are only logged; lines already reported stay in the output.
            Logger.getLogger(PythonProcess.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(PythonProcess.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SAXException ex) {
            Logger.getLogger(PythonProcess.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void pipeOutput(String type, InputStream stream) throws IOException, SAXException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String line = reader.readLine();
        while (line != null) {
            // Empty lines are dropped; every other line goes to reportMessage with the fixed
            // source led-html-parser and the given type.
            if (!line.equals("")) {
                writer.reportMessage(line, "led-html-parser", "", type);
            }
            line = reader.readLine();
        }
    }

    /**
     * Each value is its own argument, so paths with spaces need no quoting.
     */
    public static String[] buildCommand(String type, String fileName, String runFile) {
        return new String[]{type, fileName, runFile};
    }

    public static String[] buildCommand(String type, String commandName) {
        return new String[]{type, commandName};
    }
}
