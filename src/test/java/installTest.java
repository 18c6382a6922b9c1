/*
 * Tests the install launcher end to end by starting it in a child JVM from java.home, with its
 * output and error merged into one string, then checking the exit code, that text and what is left
 * in the temp directory given as -DKashmir. Class directories come either from the build under
 * target or from pack run in this JVM on a compiled install.class. Each run gets a fresh work
 * directory from the TemporaryFolder rule, and runInstall sets workDirectory and output for the
 * assertions that follow it.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs install as a user would: java from java.home in a fresh working directory, with -DKashmir
 * at a fresh temp directory.
 */
public class installTest	{
	@Rule
	public TemporaryFolder	folder = new TemporaryFolder();

	/**
	 * Set by runInstall on each call, so only the latest run's directory and output can be
	 * checked.
	 */
	private File	workDirectory;
	private File	tempDirectory;
	private String	output;

	/**
	 * Returns the child's exit code; debug is passed as -DFormosan and classDirectory becomes the
	 * whole class path.
	 */
	private int runInstall(File classDirectory, String kashmir, boolean debug) throws Exception	{
		workDirectory = folder.newFolder();
		String	java = System.getProperty("java.home")+File.separator+"bin"+File.separator+"java";
		ProcessBuilder	builder = new ProcessBuilder(java, "-DKashmir="+kashmir, "-DFormosan="+debug, "-cp", classDirectory.getAbsolutePath(), "install");
		Process	process = builder.directory(workDirectory).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so the child cannot stall on a full pipe
		// while this thread waits for it to exit.
		output = new String(readAll(process.getInputStream()), "UTF-8");
		return process.waitFor();
	}

	private static byte[] readAll(InputStream inputStream) throws Exception	{
		ByteArrayOutputStream	bytes = new ByteArrayOutputStream();
		byte[]	byteArray = new byte[8192];
		int	byteCount;
		// Copies until read returns -1 at end of stream.
		while ((byteCount = inputStream.read(byteArray))!=-1)
			bytes.write(byteArray, 0, byteCount);
		inputStream.close();
		return bytes.toByteArray();
	}

	private File writeFile(String name, byte[] bytes) throws Exception	{
		File	file = new File(folder.getRoot(), name);
		FileOutputStream	fileOutputStream = new FileOutputStream(file);
		fileOutputStream.write(bytes);
		fileOutputStream.close();
		return file;
	}

	@Test
	public void runsTheInstallerAndCleansUp() throws Exception	{
		tempDirectory = folder.newFolder();
		int	returnCode = runInstall(new File("target/install"), tempDirectory.getPath(), false);
		assertEquals(output, 0, returnCode);
		assertTrue(output, output.contains("installer.jar "+new File("target/installer.jar").length()+" bytes"));
		// Without debug, install must leave the temp directory empty and no install.class in its
		// working directory.
		assertEquals(0, tempDirectory.list().length);
		assertFalse(new File(workDirectory, "install.class").exists());
	}

	@Test
	public void debugTracesAndKeepsTheFiles() throws Exception	{
		tempDirectory = folder.newFolder();
		int	returnCode = runInstall(new File("target/install"), tempDirectory.getPath(), true);
		assertEquals(output, 0, returnCode);
		assertTrue(output, output.contains("extract installer.jar"));
		assertTrue(output, output.contains("process rc : 0"));
		assertTrue(new File(tempDirectory, "installer.jar").exists());
	}

	@Test
	public void missingTempDirectoryFails() throws Exception	{
		int	returnCode = runInstall(new File("target/install"), new File(folder.getRoot(), "missing").getPath(), false);
		// The exit code is checked as 254, the low eight bits of -2 that the message reports.
		assertEquals(output, 254, returnCode);
		assertTrue(output, output.contains("install failed (-2)"));
	}

	@Test
	public void classWithInvokeDynamicConstantsRuns() throws Exception	{
		File	compiled = folder.newFolder();
		File	classDirectory = folder.newFolder();
		// Release 11 compiles string concatenation to method handle and invokedynamic constants.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "11", "-nowarn", "-d", compiled.getPath(), "src/main/java/install.java"));
		// Arguments are input class, output class, then the files to append.
		pack.main(new String[] { new File(compiled, "install.class").getPath(), new File(classDirectory, "install.class").getPath(), "target/installer.jar" });

		tempDirectory = folder.newFolder();
		int	returnCode = runInstall(classDirectory, tempDirectory.getPath(), false);
		assertEquals(output, 0, returnCode);
		assertTrue(output, output.contains("installer.jar "+new File("target/installer.jar").length()+" bytes"));
	}

	@Test
	public void packedGroupsComeOutByteForByte() throws Exception	{
		// 150000 bytes split into data attributes of 64000, 64000 and 22000 bytes, so this file
		// spans more than one attribute.
		byte[]	big = new byte[150000];
		new Random(1).nextBytes(big);
		byte[][]	contents = { "small text\n".getBytes("UTF-8"), big, "third\n".getBytes("UTF-8") };
		String[]	names = { "a.txt", "b.bin", "c.txt" };
		for (int i=0;i<names.length;i++)
			writeFile(names[i], contents[i]);

		File	classDirectory = folder.newFolder();
		String	packed = new File(classDirectory, "install.class").getPath();
		pack.main(new String[] { "target/classes/install.class", packed, new File(folder.getRoot(), "a.txt").getPath(), new File(folder.getRoot(), "b.bin").getPath() });
		// Input and output are the same path; this works because pack reads the whole class before
		// it opens the output, and it appends a second group after the first.
		pack.main(new String[] { packed, packed, new File(folder.getRoot(), "c.txt").getPath() });

		tempDirectory = folder.newFolder();
		int	returnCode = runInstall(classDirectory, tempDirectory.getPath(), true);
		// Debug keeps the extracted files, so each can be compared with what was packed.
		assertEquals(output, 1, returnCode);
		for (int i=0;i<names.length;i++)
			assertArrayEquals(names[i], contents[i], readAll(new FileInputStream(new File(tempDirectory, names[i]))));
	}
}
