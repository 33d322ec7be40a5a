package com.velralio.device.log.sysman;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;

/**
 * Entry point of the system manager: the update is deployed (or rolled back) while the context
 * starts, in SystemManagerService's @PostConstruct, then the program ends.
 */
@SpringBootApplication
public class MainApplication {

    private static CommandLineArgs commandLineArgs;

    public static void main(String[] args) {
        commandLineArgs = new CommandLineArgs(args);

        // No web server, and no program arguments are passed to Spring; only the first argument is
        // kept.
        new SpringApplicationBuilder(MainApplication.class)
                .headless(true)
                .web(WebApplicationType.NONE)
                .run(new String[0]);
    }

    public static CommandLineArgs getCommandLineArgs() {
        return commandLineArgs;
    }

    public static class CommandLineArgs {
        // データを保持するトップフォルダ(第1引数)
        private final String dataTopDirectory;

        public CommandLineArgs(String[] args) {
            // Null or empty args leave the folder null.
            dataTopDirectory = (args != null && args.length > 0) ? args[0] : null;
        }

        public String getDataTopDirectory() {
            return dataTopDirectory;
        }
    }
}
