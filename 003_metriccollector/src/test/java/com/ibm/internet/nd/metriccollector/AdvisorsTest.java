/*
 * Runs each named advisor through ADV_Launcher against a ProtocolServer that plays one scripted
 * conversation. The tests check the load the advisor returns and, through the server's asserts,
 * the bytes it sends. In these tests 0 means up, -1 means down, and pop3 and imap can report a
 * load from the greeting. A closed port, and a server that never speaks, both count as down.
 */
package com.ibm.internet.nd.metriccollector;

import static com.ibm.internet.nd.metriccollector.ProtocolServer.readN;
import static com.ibm.internet.nd.metriccollector.ProtocolServer.readUntil;
import static com.ibm.internet.nd.metriccollector.ProtocolServer.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.internet.nd.server.ADV_Launcher;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Each advisor run the way the load balancer runs it: through the launcher against a server on 127.0.0.1. */
class AdvisorsTest {

    /**
     * Leaving the try closes the server, which waits for the dialog and rethrows its failures. A
     * wrong request therefore fails the test even when the load is right.
     */
    private static int probe(String advisor, ProtocolServer.Dialog dialog) throws Exception {
        int load;
        try (ProtocolServer server = new ProtocolServer(dialog)) {
            load = ADV_Launcher.run(advisor, "127.0.0.1", server.port(), 2);
        }
        return load;
    }

    /** Greeting, then the advisor's quit command answered, then the server hangs up. */
    private static ProtocolServer.Dialog greetQuit(String greeting, String quit, String bye) {
        return (in, out) -> {
            write(out, greeting);
            // readUntil drops the newline, so quit\r means the advisor ended its line with CRLF.
            assertEquals(quit, readUntil(in, '\n'));
            write(out, bye);
        };
    }

    private static void readToEnd(InputStream in) throws Exception {
        in.readAllBytes();
    }

    @Test
    void smtpNntpTelnetWlmAnswerZeroWhenTheServerTalks() throws Exception {
        assertEquals(0, probe("smtp", greetQuit("220 localhost ESMTP\r\n", "quit\r", "221 bye\r\n")));
        assertEquals(0, probe("nntp", greetQuit("200 localhost news ready\r\n", "quit\r", "205 bye\r\n")));
        // The server sends a fixed byte sequence and a login prompt, then just reads until the
        // advisor hangs up.
        assertEquals(0, probe("telnet", (in, out) -> {
            out.write(new byte[] {(byte) 0xFF, (byte) 0xFD, 0x18});
            write(out, "login: ");
            readToEnd(in);
        }));
        assertEquals(0, probe("wlm", (in, out) -> {
            // The advisor speaks first here, so the server waits for its SYST line before
            // answering.
            assertEquals("SYST", readUntil(in, '\n'));
            write(out, "215 UNIX Type: L8\r\n");
        }));
    }

    @Test
    void pop3AndImapReturnTheLoadOfTheGreeting() throws Exception {
        assertEquals(250, probe("pop3", greetQuit("+OK load=[250] POP3 ready\r\n", "quit\r", "+OK bye\r\n")));
        assertEquals(10, probe("imap",
                greetQuit("* OK load=[3] IMAP4rev1 ready\r\n", "1 logout\r", "* BYE\r\n1 OK LOGOUT completed\r\n")));
    }

    @Test
    void pop3LoadIsCappedAndABadOrMissingLoadMeansUp() throws Exception {
        // A load of 20000 comes back as 10000, and a non-numeric or malformed bracket gives 0.
        assertEquals(10000, probe("pop3", greetQuit("+OK load=[20000]\r\n", "quit\r", "+OK\r\n")));
        assertEquals(0, probe("pop3", greetQuit("+OK load=[busy]\r\n", "quit\r", "+OK\r\n")));
        assertEquals(0, probe("pop3", greetQuit("+OK ] load=[12\r\n", "quit\r", "+OK\r\n")));
    }

    @Test
    void rexecSendsItsRequestAndAnyAnswerMeansUp() throws Exception {
        assertEquals(0, probe("rexec", (in, out) -> {
            // The request is four fields, each ended by a zero byte; the first is empty.
            String[] fields = {readUntil(in, 0), readUntil(in, 0), readUntil(in, 0), readUntil(in, 0)};
            assertEquals("[, ibmlb, nd98pw, date]", Arrays.toString(fields));
            write(out, "\0Sat Dec 12 23:00:00 UTC 2026\n");
        }));
    }

    @Test
    void ldapBindsAnonymouslyThenAbandonsAndUnbinds() throws Exception {
        assertEquals(0, probe("ldap", (in, out) -> {
            byte[] head = readN(in, 2);
            // The second header byte is taken as the length of the first message.
            byte[] bind = readN(in, head[1]);
            assertEquals(0x30, head[0]);
            assertEquals(0x60, bind[3]); // BindRequest
            out.write(new byte[] {0x30, 0x0C, 0x02, 0x01, 0x01, 0x61, 0x07, 0x0A, 0x01, 0x00, 0x04, 0x00, 0x04, 0x00});
            out.flush();
            byte[] rest = in.readAllBytes();
            assertEquals(0x50, rest[5]); // AbandonRequest
            // The first remaining message spans 2 + rest[1] bytes, so this index is byte 5 of the
            // message after it.
            assertEquals(0x42, rest[2 + rest[1] + 5]); // UnbindRequest
        }));
    }

    @Test
    void sslSendsAClientHelloAndAnAlertStillMeansUp() throws Exception {
        assertEquals(0, probe("ssl", (in, out) -> {
            byte[] head = readN(in, 2);
            // The low 7 bits of the first byte and all of the second form the length. For example,
            // 0x80 0x2E gives 46.
            int length = ((head[0] & 0x7F) << 8) | (head[1] & 0xFF);
            byte[] hello = readN(in, length);
            assertEquals(0x80, head[0] & 0x80);
            assertEquals(1, hello[0]); // CLIENT-HELLO
            assertArrayEquals(new byte[] {0x03, 0x00}, Arrays.copyOfRange(hello, 1, 3));
            out.write(new byte[] {0x15, 0x03, 0x00, 0x00, 0x02, 0x02, 0x28}); // handshake_failure alert
            out.flush();
        }));
    }

    @Test
    void pingFollowsTheReachabilityOfTheHost() throws Exception {
        // A reachable host gives 10 even though nothing listens on the port.
        assertEquals(10, ADV_Launcher.run("ping", "127.0.0.1", closedPort(), 2));
        // Names under the .invalid domain never resolve.
        assertEquals(-1, ADV_Launcher.run("ping", "no-such-host.invalid", 7, 2));
    }

    @Test
    void aClosedPortOrASilentServerMeansDown() throws Exception {
        int port = closedPort();
        for (String advisor : new String[] {"imap", "ldap", "nntp", "pop3", "rexec", "smtp", "ssl", "telnet", "wlm"}) {
            assertEquals(-1, ADV_Launcher.run(advisor, "127.0.0.1", port, 2), advisor);
        }
        // A server that only reads and never greets makes smtp report down.
        assertEquals(-1, probe("smtp", (in, out) -> readToEnd(in)));
    }

    /**
     * Binds an ephemeral port and closes it, leaving a port number that nothing should be
     * listening on.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
