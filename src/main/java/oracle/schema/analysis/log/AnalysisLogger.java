package oracle.schema.analysis.log;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.schema.analysis.util.GlobalEnv;

/**
 * Named logger that prints to standard output when console logging is on. Otherwise it writes to
 * one shared java.util.logging Logger.
 */
public class AnalysisLogger
{

  private static final Map<String, AnalysisLogger> LOG_MAP;
  private String loggerName;
  private static boolean consoleLog;

  static
  {
    // In SimpleFormatter terms this prints date, time, level, source, message and any throwable,
    // each record on its own line.
    GlobalEnv.put("java.util.logging.SimpleFormatter.format", "%1$tF %1$tT %4$s %2$s %5$s%6$s%n");
    LOG_MAP = new HashMap();
  }

  public AnalysisLogger(String loggerName)
  {
    this.loggerName = loggerName;
    // consoleLog is static, so every new logger re-reads CONSOLE_LOG and the latest value applies
    // to all loggers. It defaults to true.
    AnalysisLogger.consoleLog = GlobalEnv.getBoolean(CONSOLE_LOG, true);
  }

  /**
   * This method returns autocube version
   * 
   * @return autocube version
   */
  public static String getVersion()
  {
    String retVal = "com.oracle.analysis.analysiscore.version = ";
    Properties prop = new Properties();
    try
    {
      prop.load(AnalysisLogger.class.getResourceAsStream("/project.properties"));
      // A missing key makes the result end with "null".
      retVal += prop.getProperty("com.oracle.analysis.analysiscore.version");
    }
    catch (IOException e)
    {
      retVal += "Could not read jar version: " + e.getMessage();
    }
    return retVal;
  }

  public static AnalysisLogger createLogger(Class className)
  {
    return createLogger(className.getName());
  }

  /**
   * Loggers are cached by name, so the same name always returns the same instance.
   */
  public static AnalysisLogger createLogger(String className)
  {
    if (LOG_MAP.containsKey(className))
    {
      return LOG_MAP.get(className);
    }
    AnalysisLogger cubeLog = new AnalysisLogger(className);
    LOG_MAP.put(className, cubeLog);
    return cubeLog;
  }

  public void error(String msg)
  {
    // The four level methods map to SEVERE, FINE, FINER and WARNING. At the default INFO level,
    // only error and warn appear when console logging is off.
    logError(new StringBuilder().append("[").append(getCurrentTime()).append("][ERR][").append(this.loggerName)
        .append("] ").append(msg).toString());
  }

  public void info(String msg)
  {
    logInfo(new StringBuilder().append("[").append(getCurrentTime()).append("][INFO][").append(this.loggerName)
        .append("] ").append(msg).toString());
  }

  public void debug(String msg)
  {
    logDebug(new StringBuilder().append("[").append(getCurrentTime()).append("][DEBUG][").append(this.loggerName)
        .append("] ").append(msg).toString());
  }

  public void warn(String msg)
  {
    logWarn(new StringBuilder().append("[").append(getCurrentTime()).append("][WARNING][").append(this.loggerName)
        .append("] ").append(msg).toString());
  }

  private static String getCurrentTime()
  {
    return new Date(System.currentTimeMillis()).toString();
  }

  /**
   * Returns msg unchanged and logs it at debug level with the logger name in front.
   */
  public String getMessage(String msg)
  {
    log(new StringBuilder().append("[").append(this.loggerName).append("] ").append(msg).toString());
    return msg;
  }

  public String getFormattedMessage(String msg, Object[] arguments)
  {
    String pattern = getMessage(msg);
    // The raw pattern is logged before formatting. MessageFormat treats braces as placeholders and
    // single quotes as escapes.
    return MessageFormat.format(pattern, arguments);
  }
  
  private static final String CONSOLE_LOG = "CONSOLE_LOG";
  /**
   * Created after the static block, so the format has already been put into GlobalEnv by then.
   */
  private static final Logger LOGGER = Logger.getLogger(AnalysisLogger.class.getName());

  /**
   * This logs the available string message
   *
   * @param message
   */
  public static void log(String message)
  {
    logDebug(message);
  }
  /**
   * This logs the warning string message
   *
   * @param message
   */
  public static void logWarn(String message)
  {
    if (consoleLog)
    {
      System.out.println(message);
    }
    else
    {
      LOGGER.log(Level.WARNING, message);
    }
  }

  /**
   * This logs the error string message
   *
   * @param message
   */
  public static void logError(String message)
  {
    // With console logging on, errors go to standard output, not standard error.
    if (consoleLog)
    {
      System.out.println(message);
    }
    else
    {
      LOGGER.log(Level.SEVERE, message);
    }
  }

  /**
   * This logs the debug string message
   *
   * @param message
   */
  public static void logDebug(String message)
  {
    if (consoleLog)
    {
      System.out.println(message);
    }
    else
    {
      LOGGER.log(Level.FINER, message);
    }
  }

  /**
   * This logs the information string message
   *
   * @param message
   */
  public static void logInfo(String message)
  {
    if (consoleLog)
    {
      System.out.println(message);
    }
    else
    {
      LOGGER.log(Level.FINE, message);
    }
  }

  /**
   * Prints an empty line on stdio when console logging is on; otherwise logs an empty debug message.
   */
  public static void log()
  {
    if (consoleLog)
    {
      System.out.println();
    }
    else
    {
      log("");
    }
  }

  /**
   * Prints the message on stdio without a line terminator when console logging is on; otherwise logs it as a
   * debug message.
   *
   * @param message
   *          message to be dumped
   */
  public static void logNoLF(String message)
  {
    if (consoleLog)
    {
      System.out.print(message);
    }
    else
    {
      // Off the console, each call becomes its own record, so pieces printed without a line break
      // show up as separate lines.
      log(message);
    }
  }

}
