/*
 * Encrypts or decrypts a file in 8-byte blocks with the Des class and writes the result to a
 * destination file. The public excuteDES methods first call analyzePath, which sets the shared
 * srcFile and destFile fields, so it must run before crypt or pkcs_de. crypt pulls each block
 * through replenish, which pads the last block during encryption. When decrypting to a name with
 * an extension, output first goes to a temporary "nb" file, and pkcs_de copies it into destFile
 * without the padding. Every method returns 0 on success and -1 on failure.
 */
package com.dorberel.des;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileDES {
	/**
	 * Set by analyzePath; destFile is also the final output that pkcs_de writes to after
	 * decryption.
	 */
	private File srcFile;
	private File destFile;
	/**
	 * Recreated from the given key on every crypt call.
	 */
	private Des des;	
	
	//分析文件操作路径
	private int analyzePath(String srcFileName, String destFileName) {
		String dirName = "";
		File dir = null;
		// The directory is everything before the last "/", or "." when there is none. Only "/" is
		// treated as a separator, so a path that uses "\" is checked against the current
		// directory.
		int pos = srcFileName.lastIndexOf("/");
		dirName = pos == -1 ? "." : srcFileName.substring(0, pos);
		dir = new File(dirName);
		//判断源文件外路径是否存，不存则不创建
		if(!dir.exists()) {
			System.err.println(dirName + " is not exist");
			
			return -1;
		} else {
			if(!dir.isDirectory()) {
				System.err.println(dirName + " is not a directory");
				
				return -1;
			} else {
				//生成源文件操作对象
				srcFile = new File(srcFileName);			
			}
		}		
		//判断源文件是否存在
		if(!srcFile.exists()) {
			System.err.println(srcFileName.substring(Math.max(pos, 0)) + " is not exist");
			
			return -1;
		}
		// Unlike the source directory, a missing destination directory is created rather than
		// rejected.
		pos = destFileName.lastIndexOf("/");
		dirName = pos == -1 ? "." : destFileName.substring(0, pos);
		dir = new File(dirName);
		//判断目的文件外路径是否存，不存则创建
		if(!dir.exists()) {			
			if(!dir.mkdirs()) {
				System.out.println("can not creat directory:" + dirName);
				
				return -1;
			}
			//生成目的文件操作对象
			destFile = new File(destFileName);
		} else {
			if(!dir.isDirectory()) {
				System.err.println(dirName + " is not a directory");
				
				return -1;
			} else {
				//生成目的文件操作对象
				destFile = new File(destFileName);
				// Normalized absolute paths make "./a.txt" and "a.txt" compare equal. Without this
				// check, the delete below would remove the source file. It runs only when the
				// directory already existed, because a new directory cannot hold the source.
				if(destFile.getAbsoluteFile().toPath().normalize().equals(srcFile.getAbsoluteFile().toPath().normalize())) {
					System.err.println(destFileName + " is the source file");
					
					return -1;
				}
				if(destFile.exists()) {
					destFile.delete();
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Same destination handling as the two-argument version, for callers that supply an open
	 * source stream. srcFile is left unchanged and no same-file check is made.
	 */
	private int analyzePath(String destFileName) {
		String dirName = "";
		File dir = null;
		int pos = destFileName.lastIndexOf("/");
		dirName = pos == -1 ? "." : destFileName.substring(0, pos);
		dir = new File(dirName);
		//判断目的文件外路径是否存，不存则创建
		if(!dir.exists()) {			
			if(!dir.mkdirs()) {
				System.out.println("can not creat directory:" + dirName);
				
				return -1;
			}
			//生成目的文件操作对象
			destFile = new File(destFileName);
		} else {
			if(!dir.isDirectory()) {
				System.err.println(dirName + " is not a directory");
				
				return -1;
			} else {
				//生成目的文件操作对象
				destFile = new File(destFileName);
				if(destFile.exists()) {
					destFile.delete();
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Fills buf from position 0 with the next block. In encrypt mode, -1 marks the final, padded
	 * block. In decrypt mode, -1 means nothing was left to read.
	 */
	private int replenish(FileChannel channel, ByteBuffer buf, boolean mode){
		try {
			long byteLeft;
			long chnSize = channel.size();
			long position = channel.position();
			byteLeft = chnSize - position;
			if(mode){			
				// When the remaining length is an exact multiple of 8 and nothing is left, a whole
				// block of '8' is produced. Encrypted output therefore always ends in a padding
				// block, and its last byte is always a count from 1 to 8.
				if(byteLeft % 8 == 0){
					if(byteLeft == 0){
						buf.position(0);
						buf.put("88888888".getBytes());
						return -1;
					}else {
						buf.position(0);
						return channel.read(buf);
					}
				}else{ 
					buf.position(0);
					channel.read(buf);
					//末尾不足8字节时，用缺少的字节数作为填充字符补齐
					if(byteLeft < 8){
						switch((int)byteLeft){
						case 7:
							buf.put("1".getBytes());
							return -1;
						case 6:
							buf.put("22".getBytes());
							return -1;
						case 5:
							buf.put("333".getBytes());
							return -1;
						case 4:
							buf.put("4444".getBytes());
							return -1;
						case 3:
							buf.put("55555".getBytes());
							return -1;
						case 2:
							buf.put("666666".getBytes());
							return -1;
						case 1:
							buf.put("7777777".getBytes());
							return -1;
						default:
							return -1;
						}
					}
					// More than 8 bytes remain and the length is not a multiple of 8, so one full
					// block is read and 0 keeps the loop going.
					return 0;
				}
			}else{
				// -1 comes only after all data is consumed, so crypt makes one extra call that
				// reads nothing and then stops.
				if(byteLeft == 0){
					return -1;
				}else {
					buf.position(0);
					return channel.read(buf);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}
		
	//将源文件加密并输出到目的文件
	private int crypt(FileInputStream inFile, FileOutputStream outFile, 
						String key, boolean mode) {
		
		des = new Des(key);		
		
		FileChannel inChannel = inFile.getChannel();
		FileChannel outChannel = outFile.getChannel();
		
		ByteBuffer inBuf = ByteBuffer.allocate(8);
		ByteBuffer outBuf = ByteBuffer.allocate(8);	
		
		String srcStr, destStr;		
		
		try {
			int over = 0; //channel is over
			do{
				over = replenish(inChannel, inBuf, mode);
				// flip limits the buffer to the bytes just placed; the 8 bytes are read as 4
				// big-endian UTF-16 chars for Des.
				srcStr = inBuf.flip().asCharBuffer().toString();
				///////////////////////////////////////////////////////////////				 
				// ENC or DEC
				if (mode) {
					destStr = des.enc(srcStr, srcStr.length());
				} else {
					// In decryption, -1 means this call read nothing, so the loop breaks before
					// writing a block.
					if(over == -1){
						break;
					}else{
						destStr = des.dec(srcStr, srcStr.length());
					}					
				}
				///////////////////////////////////////////////////////////////
				inBuf.clear();
				outBuf.clear();
				// Four chars fill the 8-byte buffer exactly. Any other length sets the limit to 2
				// bytes per char, so only that many bytes are written.
				if (destStr.length() == 4) {
					for (int i = 0; i < 4; i++) {
						outBuf.putChar(destStr.charAt(i));
					}
					outBuf.flip();
				} else {
					outBuf.position(0);
					outBuf.limit(2 * destStr.length());
					for (int i = 0; i < destStr.length(); i++) {
						outBuf.putChar(destStr.charAt(i));
					}
					outBuf.flip();
				}
				outChannel.write(outBuf);			
			}while(over != -1);
		} catch (IOException | IllegalStateException e) {
			e.printStackTrace(System.err);
			return -1;
		} finally {
			// Both channels are closed whether the loop finished or failed; callers still close
			// their streams afterwards.
			inBuf.clear();
			outBuf.clear();
			try {
				if (inChannel != null)
					inChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (outChannel != null)
					outChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	//解密后，去除数据包
	private int pkcs_de(String destFileName){
		FileInputStream inFile = null;
		FileChannel inChannel = null;
		FileOutputStream outFile  = null;
		FileChannel outChannel = null;
		File f = new File(destFileName);
		try {
			inFile = new FileInputStream(destFileName);
			outFile = new FileOutputStream(destFile);
			inChannel = inFile.getChannel();
			outChannel = outFile.getChannel();
			ByteBuffer buf = ByteBuffer.allocate(1);		
			// The last byte holds the padding count. For example, a 24-byte file ending in '8'
			// yields its first 16 bytes. An empty file or a non-digit last byte throws, which the
			// catch below turns into -1.
			inChannel.position(inChannel.size() - 1);
			inChannel.read(buf);
			buf.flip();
			int count = Integer.valueOf(String.valueOf((char)buf.get()));
			inChannel.transferTo(0, inChannel.size() - count, outChannel);			
		} catch (Exception e) {
			if(f.exists()){
				f.delete();
			}
			e.printStackTrace(System.err);
			return -1;
		} finally{
			try {
				if(inChannel != null)
					inChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if(outChannel != null)
					outChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if(inFile != null)
					inFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if(outFile != null)
					outFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			//删除
			if(f.exists()){
				f.delete();
			}
		}
		return 0;
	}

	/**
	 * Inserts "nb" before the extension, so "out/a.txt" becomes "out/anb.txt". "-1" signals no
	 * extension, including names whose only dot is in a directory part, such as "v1.2/file".
	 */
	private String otherOutName(String destFileName) {
		int pos = destFileName.lastIndexOf(".");
		if(pos == -1 || pos < destFileName.lastIndexOf("/")){
			return "-1";
		}
		return destFileName.substring(0, pos) + "nb" + destFileName.substring(pos);
	}
	
	public int excuteDES(String srcFileName, String destFileName, String key, boolean mode) {
		
		if (analyzePath(srcFileName, destFileName) == 0) {
			FileInputStream inFile = null;
			FileOutputStream outFile = null;
			try {
				inFile = new FileInputStream(srcFile);
				if(mode){
					outFile = new FileOutputStream(destFile);
					return crypt(inFile, outFile, key, mode);
				}else{
					// Decrypted data goes to the temporary name so pkcs_de can trim the padding
					// into destFile. Without an extension, decryption writes straight to destFile
					// and the padding bytes remain.
					String otherOutFileName = otherOutName(destFileName);
					//如果文件没有扩展名就用选定文件输出
					if("-1".equals(otherOutFileName)){
						outFile = new FileOutputStream(destFile);
						return crypt(inFile, outFile, key, mode);
					}else{
						outFile = new FileOutputStream(otherOutFileName);
						if(crypt(inFile, outFile, key, mode) != 0){
							return -1;
						}
						return pkcs_de(otherOutFileName);
					}
				}
				
			} catch (FileNotFoundException e) {
				e.printStackTrace(System.err);
			} finally {
				try {
					if (inFile != null)
						inFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (outFile != null)
						outFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}
		}
		return -1; // wrong
	}

	/**
	 * Same flow as the path-based version, but it reads from the given stream, whose channel crypt
	 * closes when it finishes.
	 */
	public int excuteDES(FileInputStream inFile, String destFileName, String key, boolean mode) {
		if (analyzePath(destFileName) == 0) {
			FileOutputStream outFile = null;
			try {
				if(mode){
					outFile = new FileOutputStream(destFile);
					return crypt(inFile, outFile, key, mode);
				}else{
					String otherOutFileName = otherOutName(destFileName);
					//如果文件没有扩展名就用选定文件输出
					if("-1".equals(otherOutFileName)){
						outFile = new FileOutputStream(destFile);
						return crypt(inFile, outFile, key, mode);
					}else{
						outFile = new FileOutputStream(otherOutFileName);
						if(crypt(inFile, outFile, key, mode) != 0){
							return -1;
						}
						return pkcs_de(otherOutFileName);
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace(System.err);
			} finally {
				try {
					if (outFile != null)
						outFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}
		}
		return -1; // wrong
	}
}
