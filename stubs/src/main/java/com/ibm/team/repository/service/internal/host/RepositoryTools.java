/*
 * Stand-in for the repository server's local administration tool (host program that can't be had):
 * starts the repository held in a store file with the modules' services and plugins, as the tool
 * runs against the database of a stopped server, as the server's administrator, and runs the steps
 * given, in their order:
 * --rename OLD=NEW[,OLD=NEW...]  the server-rename step: hands the URL changes to the registered
 *                                server-rename handler, then prints the URLs that the registered
 *                                rename verification handler lists for checking;
 * --finalizeMigration APP_ID     the migration-finalisation step: the process component's
 *                                migration service (found by name, as this stand-in is built
 *                                before it) finalises the migration of the application;
 * --command CLASS                runs a repository command (a LocalRepositoryCommand class).
 * It exits with the command's return code (0 without one).
 *
 * java ... RepositoryTools [--store FILE] [--rename OLD=NEW] [--finalizeMigration APP_ID] [--command CLASS]
 */
package com.ibm.team.repository.service.internal.host;

import com.ibm.team.jfs.app.util.renameurlprovider.VerificationURL;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.internal.BasicServices;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.mapping.AbstractServerRenameHandler;
import com.ibm.team.repository.service.rename.verification.IRenameVerificationURLHandler;
import com.ibm.team.repotools.commands.local.LocalRepositoryCommand;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RepositoryTools {

    private static final String MIGRATION_SERVICE = "com.ibm.team.process.internal.common.service.IProcessMigrationService";

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        if (!options.containsKey("command") && !options.containsKey("rename") && !options.containsKey("finalizeMigration")) {
            throw new IllegalArgumentException("Usage: [--store FILE] [--rename OLD=NEW] [--finalizeMigration APP_ID] [--command CLASS]");
        }
        new ServerLauncher().startRepository(TeamServiceContext.SERVER_USER_ID, Collections.singleton("JazzAdmins"), options.get("store"));
        int code = 0;
        for (Map.Entry<String, String> option : options.entrySet()) {
            if (option.getKey().equals("rename")) {
                TeamServiceRegistry.INSTANCE.getService(AbstractServerRenameHandler.class).handleRenameEvent(BasicServices.JPIMappingService.renames(option.getValue()));
                for (VerificationURL url : TeamServiceRegistry.INSTANCE.getService(IRenameVerificationURLHandler.class).gatherVerificationURLs()) {
                    System.out.println("Verify " + url.getUrl() + " (" + url.getCategory() + ": " + url.getLabel() + ")");
                }
            } else if (option.getKey().equals("finalizeMigration")) {
                Class<?> migration = Class.forName(MIGRATION_SERVICE);
                migration.getMethod("finalizeApplicationMigration", String.class).invoke(TeamServiceRegistry.INSTANCE.getService(migration), option.getValue());
            } else if (option.getKey().equals("command")) {
                code = ((LocalRepositoryCommand) Class.forName(option.getValue()).getDeclaredConstructor().newInstance()).run();
            }
        }
        System.exit(code);
    }
}
