/*
 * Stand-in for the repository server's local administration tool (host program that can't be had):
 * runs one repository command (a LocalRepositoryCommand class) against the repository held in a
 * store file, as the tool runs against the database of a stopped server, and exits with the
 * command's return code.
 *
 * java ... RepositoryTools --command CLASS [--store FILE]
 */
package com.ibm.team.repository.service.internal.host;

import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repotools.commands.local.LocalRepositoryCommand;

import java.util.LinkedHashMap;
import java.util.Map;

public class RepositoryTools {

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        if (options.get("command") == null) {
            throw new IllegalArgumentException("Usage: --command CLASS [--store FILE]");
        }
        TeamServiceRegistry.INSTANCE.start(new String[0]);
        if (options.get("store") != null) {
            new StoreLoader().load(options.get("store"));
        }
        LocalRepositoryCommand command = (LocalRepositoryCommand) Class.forName(options.get("command")).getDeclaredConstructor().newInstance();
        System.exit(command.run());
    }
}
