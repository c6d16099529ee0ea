/*
 * Stand-in for the ORDS command line: 'ords COMMAND [--settings FILE] ...' runs the @Provides CommandProvider whose
 * @Command name is COMMAND on the arguments after it. The provider is built through its @Inject constructor with the
 * command-line log (also its 'commandlinelog' Log, writing to the error output), the system state over the given input
 * and output, the configuration context (the settings file, when given), and the settings ORDS knows: the keys of the
 * default standin.properties.
 */
package standin;

import jakarta.inject.Inject;

import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import oracle.dbtools.cmdline.CommandLineLog;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeReflections;

public final class Commands {

    private Commands() {
    }

    /** Runs the command named by args[0]; returns its exit status. Errors are written to err. */
    public static int run(List<String> args, InputStream in, PrintStream out, PrintStream err) throws Exception {
        List<String> rest = new ArrayList<>(args.subList(1, args.size()));
        String settings = Ords.option(rest, "--settings");
        Properties defaults = new Properties();
        try (InputStream known = Ords.class.getResourceAsStream("/standin.properties")) {
            defaults.load(known);
        }
        Map<String, ConfigurationSetting> known = new TreeMap<>();
        defaults.stringPropertyNames().forEach(name -> known.put(name, new ConfigurationSetting() { }));
        CommandLineLog log = new CommandLineLog(err);
        Map<Class<?>, Object> injectables = Map.of(Log.class, log, CommandLineLog.class, log,
            SystemState.class, new SystemState(in, out),
            ConfigurationContext.class, new ConfigurationContext(settings == null ? null : Path.of(settings)),
            TypeReflections.class, new TypeReflections(Map.of(ConfigurationSetting.class, known)));
        for (Class<?> type : Dispatcher.providers()) {
            Command command = type.getAnnotation(Command.class);
            if (command != null && command.name().equals(args.get(0))) {
                try {
                    return ((CommandProvider) build(type, injectables)).execute(rest);
                } catch (Exception e) {
                    err.println("Error: " + e.getMessage());
                    return 1;
                } finally {
                    out.flush();
                }
            }
        }
        err.println("unknown command: " + args.get(0));
        return 2;
    }

    private static Object build(Class<?> type, Map<Class<?>, Object> injectables) throws ReflectiveOperationException {
        for (Constructor<?> ctor : type.getDeclaredConstructors()) {
            if (ctor.isAnnotationPresent(Inject.class)) {
                ctor.setAccessible(true);
                return ctor.newInstance(Arrays.stream(ctor.getParameterTypes()).map(injectables::get).toArray());
            }
        }
        return type.getDeclaredConstructor().newInstance();
    }
}
