package com.ibm.autopd.utils.sharedelements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/**
 * Both FTP clients upload a file to an FTP server on 127.0.0.1. Both clients connect
 * to the standard port 21, so the server listens there.
 */
public class FtpClientsTest {
	static FakeFtpServer server;
	static UnixFakeFileSystem fs;
	static final byte[] DATA = "collected data\u0000\u00ff".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);

	@BeforeAll
	static void startServer() {
		server = new FakeFtpServer();
		server.setServerControlPort(21);
		server.addUserAccount(new UserAccount("user", "secret", "/home"));
		fs = new UnixFakeFileSystem();
		fs.add(new DirectoryEntry("/home/existing"));
		server.setFileSystem(fs);
		server.start();
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	static byte[] uploaded(String path) throws Exception {
		for (int i = 0; i < 50 && !fs.exists(path); i++)
			Thread.sleep(100);
		try (InputStream in = ((FileEntry) fs.getEntry(path)).createInputStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	void apacheClientCreatesTheRemoteDirectoryAndUploads(@TempDir Path dir) throws Exception {
		Path local = dir.resolve("collection.zip");
		Files.write(local, DATA);
		ApacheFTPClient client = new ApacheFTPClient();
		client.openServer("127.0.0.1");
		client.login("user", "secret");
		client.rcd("incoming");
		client.binary();
		client.put(local.toString(), "collection.zip");
		client.list();
		Exception e = assertThrows(Exception.class, () -> client.put(dir.resolve("missing.zip").toString(), "x"));
		assertTrue(e.getMessage().endsWith("missing.zip: local file not found"));
		client.closeServer();
		assertEquals(new String(DATA, "ISO-8859-1"), new String(uploaded("/home/incoming/collection.zip"), "ISO-8859-1"));
	}

	@Test
	void jdkClientUploadsAndCloses(@TempDir Path dir) throws Exception {
		Path local = dir.resolve("collection.zip");
		Files.write(local, DATA);
		AutoPDFTPV2 client = new AutoPDFTPV2();
		client.openServer("127.0.0.1");
		client.login("user", "secret");
		client.rcd("existing");
		client.binary();
		client.put(local.toString(), "upload.zip");
		assertEquals(new String(DATA, "ISO-8859-1"), new String(uploaded("/home/existing/upload.zip"), "ISO-8859-1"));

		AutoPDFTPV2 refused = new AutoPDFTPV2();
		refused.openServer("127.0.0.1");
		assertThrows(Exception.class, () -> refused.login("user", "wrong"));
		refused.closeServer();
	}
}
