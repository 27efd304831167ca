package com.valronix.extractor.java.args;

import com.valronix.extractor.java.JavaExtractor;
import com.valronix.util.data.StringUtil;
import com.valronix.util.exception.Exceptions;
import com.valronix.util.exception.ResourceError;
import com.valronix.util.exception.UserError;
import com.valronix.util.files.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.tools.javac.main.CommandLine;

import org.slf4j.Logger;

/**
 * An instance of this class collects all command line arguments for the Java extractor,
 * including options for javac. This class also acts as a parser for the java extractor's
 * and javac's command line options.
 */
public class JavaExtractorArgs {
    /** List of output directories */
    public final List<File> outputDirs = new ArrayList<File>(); // can be empty!
    /** List of other (non-filename) options */
    public final List<String> otherOptions = new ArrayList<String>();

    /** The list of other (non-filename) options */
    public List<String> otherOptions() { return otherOptions; }

    /** The list of output directories */
    public List<File> outputDirs() { return outputDirs; }

    /**
     * Indicates whether an empty sourcepath was given.
    */
    public boolean emptySourcepath = false;

    private static final Pattern lombokImportPattern = Pattern.compile("(?s).*import[\\s]+lombok\\..*");

    /**
     * Parse the command line options and return a JavaExtractorArgs object containing
     * the result.
     */
    public static JavaExtractorArgs parse(List<String> unexpandedCommandLine, Logger log) {
    	JavaExtractorArgs result = new JavaExtractorArgs();

    	// manually-run javac: try to figure the destination directory and class path which are part
        // of the command line only
        String srcDestDir = null;
        String srcPath = null;
        String clsPath = null;
        String destDir = null;
        boolean lombokDetected = false;

        // Filename arguments prefixed with an @ are read and this command line processing is applied to it.
        String[] commandLine = expandFiles(unexpandedCommandLine);

        // Manual command line parsing.
        // We mainly care about the output directories (-d and -s) and everything that
        // is not a filename that cannot be passed to JavaCompiler.getTask().
        for (int pos = 0; pos < commandLine.length; pos++) {
            String arg = commandLine[pos];

            // Standard Options
            if (arg.startsWith("-g")) {
                // skip
            } else if (arg.equals("-nowarn")) {
            } else if (arg.equals("-verbose")) {
            } else if (arg.equals("-deprecation")) {

            } else if (arg.startsWith("--class-path=")) {
                result.otherOptions.add(arg);
                clsPath = arg.substring("--class-path=".length());
            } else if (arg.equals("--class-path") || arg.equals("-classpath") || arg.equals("-cp")) {
                pos += 1;
                if (pos < commandLine.length) {
                    String opt = commandLine[pos];
                    result.otherOptions.add(arg);
                    result.otherOptions.add(opt);
                    clsPath = opt;
                }
            } else if (arg.startsWith("--source-path=")) {
                result.otherOptions.add(arg);
                srcPath = arg.substring("--source-path=".length());
                result.emptySourcepath = (srcPath != null && srcPath.isEmpty());
            } else if (arg.equals("--source-path") || arg.equals("-sourcepath")) {
                pos += 1;
                if (pos < commandLine.length) {
                    String opt = commandLine[pos];
                    result.otherOptions.add(arg);
                    result.otherOptions.add(opt);
                    srcPath = opt;
                    result.emptySourcepath = (srcPath != null && srcPath.isEmpty());
                }

            } else if (arg.startsWith("--boot-class-path=")) {
                result.otherOptions.add(arg);

            } else if (arg.equals("--boot-class-path") || arg.equals("-bootclasspath") ||
                    arg.equals("-extdirs") || arg.equals("-endorseddirs")) {
                pos += 1;
                if (pos < commandLine.length) {
                    String opt = commandLine[pos];
                    result.otherOptions.add(arg);
                    result.otherOptions.add(opt);
                }
            } else if (arg.startsWith("--processor-module-path=") || arg.startsWith("--processor-path=")) {
                result.otherOptions.add(arg);
            } else if (arg.startsWith("--processor") || arg.startsWith("-processor")) {
                pos += 1;
                if (pos < commandLine.length) {
                    String opt = commandLine[pos];
                    result.otherOptions.add(arg);
                    result.otherOptions.add(opt);
                }
            } else if (arg.startsWith("-proc")) {
                result.otherOptions.add(arg);
            } else if (arg.equals("-parameters")) {

            } else if (arg.equals("-d")) {
                pos += 1;
                if (pos < commandLine.length) {
                    String opt = commandLine[pos];
                    result.outputDirs.add(new File(opt));
                    result.otherOptions.add(arg);
                    result.otherOptions.add(opt);
                    destDir = opt;
                }
            } else if (arg.equals("-s")) {
                pos += 1;
                if (pos < commandLine.length) {
                    String opt = commandLine[pos];
                    result.outputDirs.add(new File(opt));
                    // NB Unlike -d, not added to other options;
                    //    instead we will add to -sourcepath below.
                    srcDestDir = opt;
                }
            } else if (arg.equals("-h")) {
                pos += 1; // skip the argument

            } else if (arg.startsWith("-implicit:")) {
                result.otherOptions.add(arg);

            } else if (arg.startsWith("-encoding")) {
                pos += 1;
                if (pos < commandLine.length) {
                    String opt = commandLine[pos];
                    result.otherOptions.add(arg);
                    result.otherOptions.add(opt);
                }

            } else if (arg.startsWith("--source=") || arg.startsWith("--target=")) {
                result.otherOptions.add(arg);
            } else if (arg.equals("-source") ||
                    arg.equals("-target") ||
                    arg.equals("--source") ||
                    arg.equals("--target")) {
                pos += 1;
                if (pos < commandLine.length) {
                    String opt = commandLine[pos];
                    result.otherOptions.add(arg);
                    result.otherOptions.add(opt);
                }

            } else if (arg.startsWith("--add-modules=")) {
                result.otherOptions.add(arg);
            } else if (arg.equals("--add-modules")) {
                pos += 1;
                if (pos < commandLine.length) {
                    String opt = commandLine[pos];
                    result.otherOptions.add(arg);
                    result.otherOptions.add(opt);
                }

            } else if (arg.startsWith("--limit-modules=")) {
                result.otherOptions.add(arg);
            } else if (arg.equals("--limit-modules")) {
                pos += 1;
                if (pos < commandLine.length) {
                    String opt = commandLine[pos];
                    result.otherOptions.add(arg);
                    result.otherOptions.add(opt);
                }

            } else if (arg.startsWith("--module=")) {
                result.otherOptions.add(arg);
            } else if (arg.equals("--module") || arg.equals("-m")) {
                pos += 1;
                if (pos < commandLine.length) {
                    String opt = commandLine[pos];
                    result.otherOptions.add(arg);
                    result.otherOptions.add(opt);
                }

            } else if (arg.startsWith("--module-path=")) {
                result.otherOptions.add(arg);
            } else if (arg.equals("--module-path") || arg.equals("-p")) {
                pos += 1;
                if (pos < commandLine.length) {
                    String opt = commandLine[pos];
                    result.otherOptions.add(arg);
                    result.otherOptions.add(opt);
                }

            } else if (arg.startsWith("--module-source-path=")) {
                result.otherOptions.add(arg);
            } else if (arg.equals("--module-source-path")) {
                pos += 1;
                if (pos < commandLine.length) {
                    String opt = commandLine[pos];
                    result.otherOptions.add(arg);
                    result.otherOptions.add(opt);
                }
            } else if (arg.startsWith("--module-version=")) {
                result.otherOptions.add(arg);
            } else if (arg.equals("--module-version")) {
                pos += 1;
                if (pos < commandLine.length) {
                    String opt = commandLine[pos];
                    result.otherOptions.add(arg);
                    result.otherOptions.add(opt);
                }
            } else if (arg.startsWith("--release=")) {
                result.otherOptions.add(arg);
            } else if (arg.equals("--release")) {
                pos += 1;
                if (pos < commandLine.length) {
                    String opt = commandLine[pos];
                    result.otherOptions.add(arg);
                    result.otherOptions.add(opt);
                }
            } else if (arg.startsWith("--system=")) {
                result.otherOptions.add(arg);
            } else if (arg.equals("--system")) {
                pos += 1;
                if (pos < commandLine.length) {
                    String opt = commandLine[pos];
                    result.otherOptions.add(arg);
                    result.otherOptions.add(opt);
                }
            } else if (arg.startsWith("--upgrade-module-path=")) {
                result.otherOptions.add(arg);
            } else if (arg.equals("--upgrade-module-path")) {
                pos += 1;
                if (pos < commandLine.length) {
                    String opt = commandLine[pos];
                    result.otherOptions.add(arg);
                    result.otherOptions.add(opt);
                }

            } else if (arg.startsWith("--add-exports=")) {
                result.otherOptions.add(arg);
            } else if (arg.equals("--add-exports")) {
                pos += 1;
                if (pos < commandLine.length) {
                    String opt = commandLine[pos];
                    result.otherOptions.add(arg);
                    result.otherOptions.add(opt);
                }
            } else if (arg.startsWith("--add-reads=")) {
                result.otherOptions.add(arg);
            } else if (arg.equals("--add-reads")) {
                pos += 1;
                if (pos < commandLine.length) {
                    String opt = commandLine[pos];
                    result.otherOptions.add(arg);
                    result.otherOptions.add(opt);
                }

            } else if (arg.startsWith("--default-module-for-created-files=")) {
                result.otherOptions.add(arg);
            } else if (arg.equals("--default-module-for-created-files")) {
                pos += 1;
                if (pos < commandLine.length) {
                    String opt = commandLine[pos];
                    result.otherOptions.add(arg);
                    result.otherOptions.add(opt);
                }

            } else if (arg.startsWith("--doclint-format=")) {
                result.otherOptions.add(arg);
            } else if (arg.equals("--doclint-format")) {
                pos += 1;
                if (pos < commandLine.length) {
                    String opt = commandLine[pos];
                    result.otherOptions.add(arg);
                    result.otherOptions.add(opt);
                }

            } else if (arg.startsWith("--patch-module=")) {
                result.otherOptions.add(arg);
            } else if (arg.equals("--patch-module")) {
                pos += 1;
                if (pos < commandLine.length) {
                    String opt = commandLine[pos];
                    result.otherOptions.add(arg);
                    result.otherOptions.add(opt);
                }

            } else if (arg.equals("--enable-preview")) {
                result.otherOptions.add(arg);

            } else if (arg.equals("-profile")) {
                pos += 1; // skip the argument
            } else if (arg.equals("-version")) {
            } else if (arg.startsWith("--help")) {
            } else if (arg.equals("-help")) {
            } else if (arg.equals("-moreinfo")) {
            } else if (arg.equals("-prompt")) {
            } else if (arg.equals("-doe")) {
            } else if (arg.equals("-warnunchecked")) {
            } else if (arg.startsWith("-A")) {
            } else if (arg.startsWith("-J")) {

                // Extra Options (not including standard options)
            } else if (arg.equals("-Xmaxerrs")) {
                pos += 1; // skip the argument
            } else if (arg.equals("-Xmaxwarns")) {
                pos += 1; // skip the argument

            } else if (arg.startsWith("-X")) {
                result.otherOptions.add(arg);

            } else if (arg.startsWith("-W")) {
                // skip
            } else if (arg.startsWith("-D")) {
                result.otherOptions.add(arg);
            } else if (arg.startsWith("-O")) {
                // skip

            } else if (arg.startsWith("-")) {
                // unknown javac parameter
                throw new UserError("Unknown javac parameter: " + arg);
            } else if (arg.trim().length() > 0) {
                if (detectLombok(arg)) {
                    lombokDetected = true;
                    log.warn(JavaExtractor.LOG_ID, "Skipping Lombok-ed source file: " + arg);
                } else {
                    // filename
                    result.otherOptions.add(arg);
                }
            }
        }
        // note: the source path and class path have already been added to otherOptions.
        if (srcDestDir != null) {
            result.otherOptions.add("-sourcepath");
            if (srcPath != null) {
                result.otherOptions.add(StringUtil.glue(File.pathSeparator, srcPath, srcDestDir));
                log.warn(JavaExtractor.LOG_ID, "Appending source destination directory " + srcDestDir + " to sourcepath");
            } else {
                result.otherOptions.add(srcDestDir);
                log.warn(JavaExtractor.LOG_ID, "Setting sourcepath to source destination directory " + srcDestDir);
            }
        }
        if (lombokDetected) {
            if (destDir != null) {
                result.otherOptions.add("-classpath");
                if (clsPath != null) {
                    result.otherOptions.add(StringUtil.glue(File.pathSeparator, clsPath, destDir));
                    log.warn(JavaExtractor.LOG_ID, "Appending destination directory " + destDir + " to classpath");
                } else {
                    result.otherOptions.add(destDir);
                    log.warn(JavaExtractor.LOG_ID, "Setting classpath to destination directory " + destDir);
                }
            }
            result.otherOptions.add("-Xprefer:newer");
        }
        return result;
    }

    private static boolean detectLombok(String filename) {
        File f = new File(filename);
        if (f.isFile()) {
            try {
                String content = FileUtil.readText(f);
                content = content.replaceAll("import[\\s]+lombok\\.NonNull;", "");
                Matcher m = lombokImportPattern.matcher(content);
                return m.matches();
            } catch (IOException e) {
                Exceptions.ignore(e, "Ignore errors during Lombok detection.");
                return false;
            }
        } else {
            return false;
        }
    }

    private static String[] expandFiles(List<String> commandLine)
    {
        try {
            return CommandLine.parse(commandLine).toArray(new String[commandLine.size()]);
        } catch (IOException e) {
            throw new ResourceError("Failed to process javac command line.", e);
        }
    }
}
