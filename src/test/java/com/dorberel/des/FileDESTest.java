/*
 * JUnit 4 tests of FileDES.excuteDES with path and stream input, encryption and decryption, block
 * padding and the -1 failure code. Fixtures go under a TemporaryFolder through write, except one
 * test that uses the working folder and deletes its files afterwards. cipherFile reuses the fixed
 * CIPHER bytes as ciphertext input, so decryption tests do not depend on encryption.
 */
package com.dorberel.des;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HexFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileDESTest {
	//12345678 用密钥 12345678 加密，末尾补整块 88888888
	private static final String CIPHER = "96d0028878d58c892e40a454f2f19b74";
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	private String write(String name, byte[] data) throws IOException {
		// Joins with a slash and creates parent folders, so nested names work as fixtures.
		String path = tmp.getRoot().getPath() + "/" + name;
		Files.createDirectories(Paths.get(path).getParent());
		Files.write(Paths.get(path), data);
		return path;
	}
	
	private String read(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)));
	}
	
	private String cipherFile() throws IOException {
		// Writes the 16 CIPHER bytes, the whole-block ciphertext, for the decryption tests.
		return write("c.des", HexFormat.of().parseHex(CIPHER));
	}
	
	@Test
	public void encryptByPathPadsWholeBlock() throws IOException {
		String src = write("p.txt", "12345678".getBytes());
		// The out folder does not exist yet, so excuteDES must create it.
		String dest = tmp.getRoot().getPath() + "/out/c.des";
		assertEquals(0, new FileDES().excuteDES(src, dest, "12345678", true));
		assertArrayEquals(HexFormat.of().parseHex(CIPHER), Files.readAllBytes(Paths.get(dest)));
	}
	
	@Test
	public void decryptByPathStripsPaddingWithExtension() throws IOException {
		String dest = tmp.getRoot().getPath() + "/p.txt";
		assertEquals(0, new FileDES().excuteDES(cipherFile(), dest, "12345678", false));
		assertEquals("12345678", read(dest));
	}
	
	@Test
	public void encryptFromStreamPadsLastBlock() throws IOException {
		String src = write("p.txt", "abc".getBytes());
		String enc = tmp.getRoot().getPath() + "/p.des";
		assertEquals(0, new FileDES().excuteDES(new FileInputStream(src), enc, "k", true));
		// Three bytes are padded up to one 8-byte block.
		assertEquals(8, Files.size(Paths.get(enc)));
		String plain = tmp.getRoot().getPath() + "/plain";
		assertEquals(0, new FileDES().excuteDES(enc, plain, "k", false));
		// Five pad bytes are each the digit 5, and a destination name without an extension keeps
		// them.
		assertEquals("abc55555", read(plain));
		//流已读过文件头时，按剩余字节补齐
		FileInputStream in = new FileInputStream(write("h.txt", "HDRabcdefgh".getBytes()));
		in.skip(3);
		assertEquals(0, new FileDES().excuteDES(in, enc, "k", true));
		// After skip(3), eight bytes remain, a full block, so a whole pad block follows: 16 bytes.
		assertEquals(16, Files.size(Paths.get(enc)));
	}
	
	@Test
	public void bareNamesUseWorkingFolder() throws IOException {
		// Bare names resolve against the working folder, and the finally block removes both files
		// even on failure.
		try {
			Files.write(Paths.get("FileDESTest.txt"), "abc".getBytes());
			assertEquals(0, new FileDES().excuteDES("FileDESTest.txt", "FileDESTest.des", "k", true));
			// Decrypting back onto a name with an extension strips the padding, leaving abc.
			assertEquals(0, new FileDES().excuteDES(new FileInputStream("FileDESTest.des"), "FileDESTest.txt", "k", false));
			assertEquals("abc", read("FileDESTest.txt"));
		} finally {
			Files.deleteIfExists(Paths.get("FileDESTest.txt"));
			Files.deleteIfExists(Paths.get("FileDESTest.des"));
		}
	}
	
	@Test
	public void decryptFromStreamStripsPadding() throws IOException {
		String dest = tmp.getRoot().getPath() + "/p.txt";
		assertEquals(0, new FileDES().excuteDES(new FileInputStream(cipherFile()), dest, "12345678", false));
		assertEquals("12345678", read(dest));
	}
	
	@Test
	public void decryptWithoutExtensionKeepsPaddingInDottedFolder() throws IOException {
		// The dot in the parent folder's name must not count as an extension, so the padding
		// stays.
		String dest = tmp.getRoot().getPath() + "/backup.2026/plain";
		assertEquals(0, new FileDES().excuteDES(cipherFile(), dest, "12345678", false));
		assertEquals("1234567888888888", read(dest));
	}
	
	@Test
	public void failuresReturnMinusOne() throws IOException {
		String root = tmp.getRoot().getPath();
		FileDES des = new FileDES();
		// Fails when the source folder is missing, then when the source file is missing.
		assertEquals(-1, des.excuteDES(root + "/none/p.txt", root + "/c.des", "k", true));
		assertEquals(-1, des.excuteDES(root + "/p.txt", root + "/c.des", "k", true));
		// Fails with the wrong key, then with ciphertext of three bytes, not a whole block.
		assertEquals(-1, des.excuteDES(cipherFile(), root + "/p.txt", "87654321", false));
		assertEquals(-1, des.excuteDES(write("t.des", "abc".getBytes()), root + "/p.txt", "k", false));
		String src = write("p.txt", "abc".getBytes());
		// A destination that resolves to the source is refused, and the source is left unchanged.
		assertEquals(-1, des.excuteDES(src, root + "/./p.txt", "k", true));
		assertEquals("abc", read(src));
	}
}
