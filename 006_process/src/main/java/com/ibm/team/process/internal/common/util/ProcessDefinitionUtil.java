package com.ibm.team.process.internal.common.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The files of an exported process definition: a directory with "name.txt", "processId.txt",
 * "summary.txt", "contentURL.txt", "version.txt", "components.txt", "attachments.txt" and an
 * "attachments" folder, packed into a zip.
 */
public class ProcessDefinitionUtil {

	private ProcessDefinitionUtil() {
	}

	/** A file or directory under a parent; directories are created, files are created empty if new. */
	public static File createFile(File parent, String name, boolean isDirectory) throws IOException {
		File file = new File(parent, name);
		if (isDirectory) {
			if (!file.isDirectory() && !file.mkdirs()) {
				throw new IOException(NLS.bind("Cannot create the directory {0}", file)); //$NON-NLS-1$
			}
		} else {
			// The parent directories are made first; an existing file keeps its content, since
			// createNewFile does nothing when the file exists.
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
		return file;
	}

	/** The child of a directory with the name, or null when there is none. */
	public static File getChild(File directory, String name) {
		File child = new File(directory, name);
		return child.exists() ? child : null;
	}

	public static void writeStringToFile(File directory, String name, String content) throws IOException {
		// Replaces any earlier content; the text is written as UTF-8, as createStringFromFile
		// reads it.
		Files.write(new File(directory, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	public static void appendStringToFile(File directory, String name, String content) throws IOException {
		Files.write(new File(directory, name).toPath(), content.getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/** The text of a file in a directory, or null when the file does not exist. */
	public static String createStringFromFile(File directory, String name) throws IOException {
		File file = new File(directory, name);
		if (!file.isFile()) {
			return null;
		}
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** The process id an exported definition directory names. */
	public static String getProcessId(File directory) throws IOException {
		String id = createStringFromFile(directory, "processId.txt"); //$NON-NLS-1$
		// Trimmed so that a trailing newline in the file is not part of the id.
		return id == null ? null : id.trim();
	}

	/** The name an exported definition directory names; TeamRepositoryException when it names none. */
	public static String getName(File directory) throws IOException, TeamRepositoryException {
		String name = createStringFromFile(directory, "name.txt"); //$NON-NLS-1$
		if (name == null) {
			throw new TeamRepositoryException("No name.txt in " + directory); //$NON-NLS-1$
		}
		return name.trim();
	}

	/** Packs a directory into the archive, under its own name as the archive's one root folder. */
	public static File createZip(File baseDirectory, File archive) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
			// Entry names start with the directory's own name, e.g. "export/name.txt" for a
			// directory "export".
			addToZip(out, baseDirectory, baseDirectory.getName() + "/"); //$NON-NLS-1$
		}
		return archive;
	}

	private static void addToZip(ZipOutputStream out, File directory, String prefix) throws IOException {
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String path = prefix + file.getName();
			if (file.isDirectory()) {
				// Directories get their own entries, ending in "/", so that empty ones survive the
				// round trip.
				out.putNextEntry(new ZipEntry(path + "/")); //$NON-NLS-1$
				out.closeEntry();
				addToZip(out, file, path + "/"); //$NON-NLS-1$
			} else {
				out.putNextEntry(new ZipEntry(path));
				try (InputStream in = new FileInputStream(file)) {
					copy(in, out);
				}
				out.closeEntry();
			}
		}
	}

	/**
	 * Unpacks an archive into a directory; with a filter, only the files it accepts. Entries that
	 * would land outside the directory are refused.
	 */
	public static void unzip(File archive, File targetDirectory, FileFilter filter, IProgressMonitor monitor) throws IOException {
		// The trailing separator keeps a sibling such as "target2" from passing the prefix test
		// for "target".
		String root = targetDirectory.getCanonicalPath() + File.separator;
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(archive))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				File file = new File(targetDirectory, entry.getName());
				// Checked before anything is written, and for directory entries too.
				if (!file.getCanonicalPath().startsWith(root)) {
					throw new IOException(NLS.bind("The archive entry {0} lies outside the target directory", entry.getName())); //$NON-NLS-1$
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else if (filter == null || filter.accept(file)) {
					file.getParentFile().mkdirs();
					try (OutputStream out = new FileOutputStream(file)) {
						copy(in, out);
					}
				}
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		// read returns -1 only at the end of the stream.
		for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
	}

	/** Deletes a file, or a directory with all it holds. */
	public static void delete(File file) {
		// listFiles gives null for a plain file, so only directories recurse; children go first
		// because a directory must be empty to be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** Fails unless an exported version is the current one. */
	public static void assertVersionMatch(String exportedVersion, String currentVersion) throws TeamRepositoryException {
		// Two nulls match; a null on one side only fails; otherwise both are trimmed, so " 6.0"
		// with a trailing newline matches "6.0".
		if (exportedVersion == null ? currentVersion != null : !exportedVersion.trim().equals(currentVersion == null ? null : currentVersion.trim())) {
			throw new ProcessDataValidationException(NLS.bind("The process definition was exported at version {0}, this server is at version {1}", exportedVersion, currentVersion)); //$NON-NLS-1$
		}
	}

	/** The process version of an application version: its first two parts ("6.0.6" gives "6.0"). */
	public static String computeApplicationVersion(String applicationVersion) {
		if (applicationVersion == null) {
			return null;
		}
		String[] parts = applicationVersion.trim().split("\\."); //$NON-NLS-1$
		// A version with one part is returned as it is: "7" gives "7".
		return parts.length < 2 ? parts[0] : parts[0] + "." + parts[1]; //$NON-NLS-1$
	}
}
