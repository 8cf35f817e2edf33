/*
 * Stand-in for the mail server the repository server sends through (a server that can't be had):
 * a plain SMTP listener on 127.0.0.1 that accepts every message and writes it, as received, to a
 * file <n>.eml in a folder. Point the mailer at it with the settings
 * com.ibm.team.repository.mail.smtp.host=127.0.0.1 and ...smtp.port=<its port>.
 *
 * java ... MailSink --port N --folder DIR
 */
package com.ibm.team.repository.service.internal.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MailSink implements Runnable {

    private final ServerSocket socket;
    private final Path folder;
    private int count;

    public MailSink(int port, Path folder) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.folder = Files.createDirectories(folder);
        Thread thread = new Thread(this, "mail sink");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        MailSink sink = new MailSink(Integer.parseInt(args[1]), Paths.get(args[3]));
        System.out.println("Mail sink on 127.0.0.1:" + sink.getPort() + " writing to " + sink.folder);
        Thread.currentThread().join();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void run() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                receive(new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)),
                        new PrintWriter(new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8), true));
            } catch (IOException e) {
                // the client went away, or the sink was closed
            }
        }
    }

    private void receive(BufferedReader in, PrintWriter out) throws IOException {
        out.print("220 127.0.0.1 mail sink\r\n");
        out.flush();
        String line;
        while ((line = in.readLine()) != null) {
            String command = line.length() < 4 ? line.toUpperCase() : line.substring(0, 4).toUpperCase();
            if (command.equals("QUIT")) {
                out.print("221 bye\r\n");
                out.flush();
                return;
            }
            if (command.equals("DATA")) {
                out.print("354 end with .\r\n");
                out.flush();
                Path file;
                synchronized (this) {
                    file = folder.resolve(++count + ".eml");
                }
                try (Writer mail = Files.newBufferedWriter(file.resolveSibling(file.getFileName() + ".part"), StandardCharsets.UTF_8)) {
                    while ((line = in.readLine()) != null && !line.equals(".")) {
                        mail.write((line.startsWith("..") ? line.substring(1) : line) + "\n");
                    }
                }
                Files.move(file.resolveSibling(file.getFileName() + ".part"), file);
            }
            // Every command other than QUIT and DATA gets 250 here, even an unknown one. A
            // standard SMTP server answers an unrecognised command with an error reply.
            out.print(command.equals("DATA") ? "250 stored\r\n" : "250 ok\r\n");
            out.flush();
        }
    }

    public void close() throws IOException {
        socket.close();
    }
}
