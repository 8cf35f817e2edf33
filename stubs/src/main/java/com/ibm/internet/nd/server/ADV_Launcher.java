/*
 * Stand-in for the load balancer's part that runs an advisor (host program that can't be had):
 * creates MCL_AppAdvisor<name>, finds whether the host is reachable, opens a socket to host:port,
 * calls ADV_AdvisorInitialize and getLoad once and prints the load (-1 down, 0 up, else a load).
 */
package com.ibm.internet.nd.server;

import com.ibm.internet.nd.metriccollector.ADV_Interface;
import com.ibm.internet.nd.metriccollector.MCL_AppAdvisor;
import com.ibm.internet.nd.metriccollector.MCL_Target;

import java.io.IOException;
import java.net.InetAddress;

public class ADV_Launcher {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: ADV_Launcher <advisor> <host> <port> [timeout seconds, default 5]");
            System.exit(2);
        }
        int timeout = args.length > 3 ? Integer.parseInt(args[3]) : 5;
        System.out.println(args[0] + " " + args[1] + ":" + args[2] + " load="
                + run(args[0], args[1], Integer.parseInt(args[2]), timeout));
    }

    public static int run(String name, String host, int port, int timeoutSec) throws ReflectiveOperationException {
        MCL_AppAdvisor advisor = (MCL_AppAdvisor) Class
                .forName("com.ibm.internet.nd.metriccollector.MCL_AppAdvisor" + name)
                .getDeclaredConstructor().newInstance();
        advisor.open(new MCL_Target(host + ":" + port, reachability(host, timeoutSec)), host, port, timeoutSec);
        try {
            ((ADV_Interface) advisor).ADV_AdvisorInitialize();
            return advisor.getLoad(timeoutSec);
        } finally {
            advisor.close();
        }
    }

    private static int reachability(String host, int timeoutSec) {
        try {
            return InetAddress.getByName(host).isReachable(timeoutSec * 1000)
                    ? MCL_Target.REACHABLE : MCL_Target.UNREACHABLE;
        } catch (IOException e) {
            return MCL_Target.UNREACHABLE;
        }
    }
}
